/*
 * Checks test discovery and call extraction on small sources. The tests helper detects the
 * language from the path or the shebang and parses through SourceReader inside SafeRunner.call. It
 * renders each DeclaredTest that ElementSupport.declaredTests returns as its kind, owner path and
 * 1-based line range, so the cases compare plain strings.
 */
package app.coverage

import com.altatix.sourceparser.Language
import com.altatix.testindexer.DeclaredTest
import com.altatix.testindexer.TestKind
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ElementSupportTest {

    /** Parses as TestDeclarations does and lists the tests as "kind owners/name first-last". */
    private fun tests(path: String, text: String): List<String> {
        // bin/check has no extension, so its shebang line picks Python; !! fails the test when no
        // language is detected.
        val language = Language.detect(path) { text.lineSequence().first() }!!
        var found = emptyList<DeclaredTest>()
        SafeRunner.call {
            // found is set only inside the callback, so it stays empty if the callback never runs.
            SourceReader.parse(path, language, text) { given, file -> found = ElementSupport.declaredTests(given, file) }
        }
        return found.map { "${it.kind} ${(it.owners + it.name).joinToString("/")} ${it.first}-${it.last}" }
    }

    @Test
    fun `JUnit and Kotlin test methods make their classes suites`() {
        val java = """
            package a.b;
            class WidgetTest {
                @Test
                void builds() {}
                void helper() {}
                @Nested class Inner { @org.junit.jupiter.params.ParameterizedTest(name = "x") void p(int a) {} }
                static class Plain { void notATest() {} }
            }
        """.trimIndent()
        assertEquals(
            listOf("SUITE WidgetTest 2-8", "TEST WidgetTest/builds 3-4", "SUITE WidgetTest/Inner 6-6", "TEST WidgetTest/Inner/p 6-6"),
            tests("src/WidgetTest.java", java),
        )
        val kotlin = "package a.b\n\nclass WidgetTest {\n    @Test fun `builds it`() {}\n}\n"
        // The backticks are dropped from the reported name.
        assertEquals(listOf("SUITE WidgetTest 3-5", "TEST WidgetTest/builds it 4-4"), tests("WidgetTest.kt", kotlin))
        val outline = SourceReader.parse("WidgetTest.kt", Language.KOTLIN, kotlin) { _, _ -> }
        // parse also returns an outline, whose pkg comes from the package header.
        assertEquals("a.b", outline.pkg)
    }

    @Test
    fun `pytest functions and classes and unittest cases`() {
        val python = """
            #!/usr/bin/env python3
            class TestThing:
                @mark.slow
                def test_a(self): pass
                def helper(self): pass
            class Cases(unittest.TestCase):
                def testB(self): pass
            class Helper:
                def test_not(self): pass
            def test_c(): pass
        """.trimIndent()
        assertEquals(
            listOf("SUITE TestThing 2-5", "TEST TestThing/test_a 4-4", "SUITE Cases 6-7", "TEST Cases/testB 7-7", "TEST test_c 10-10"),
            tests("bin/check", python),
        )
    }

    @Test
    fun `go tests own their t Run subtests`() {
        val go = """
            package widget
            func TestAdd(t *testing.T) {
                t.Run("small case", func(t *testing.T) {
                    t.Run("inner", func(t *testing.T) {})
                })
            }
            func Testlower(t *testing.T) {}
            func TestHelper(x int) {}
        """.trimIndent()
        // t.Run names nest under their parent, and the space in "small case" becomes an
        // underscore. Testlower and TestHelper(x int) are not tests, and TestAdd stays a TEST even
        // though it has subtests.
        assertEquals(
            listOf("TEST TestAdd 2-6", "TEST TestAdd/small_case 3-5", "TEST TestAdd/small_case/inner 4-4"),
            tests("widget_test.go", go),
        )
    }

    @Test
    fun `rust test attributes inside modules`() {
        val rust = """
            fn plain() {}
            #[cfg(test)]
            mod tests {
                #[test]
                fn adds() {}
                #[tokio::test]
                // slow
                async fn waits() {}
                fn helper() {}
                mod empty { fn x() {} }
            }
        """.trimIndent()
        assertEquals(
            listOf("SUITE tests 3-11", "TEST tests/adds 5-5", "TEST tests/waits 8-8"),
            tests("src/net/http.rs", rust),
        )
    }

    @Test
    fun `describe it and test blocks in scripts`() {
        val ts = """
            describe("Widget", () => {
              it.only("adds", () => {});
              describe(`nested`, () => { test("works", async () => {}); });
              helper("not a test", () => {});
            });
            test(`with ${'$'}{x}`, () => {});
        """.trimIndent()
        assertEquals(
            listOf("SUITE Widget 1-5", "TEST Widget/adds 2-2", "SUITE Widget/nested 3-3", "TEST Widget/nested/works 3-3"),
            tests("widget.test.tsx", ts),
        )
    }

    @Test
    fun `calls tell constructors receivers and receiver types`() {
        // Each call prints as receiver.name:constructs:receiverType@nameLine:nameColumn.
        fun calls(language: Language, text: String) =
            SourceReader.extractCalls(language, TreeParser.parse(language.id, text))
                .map { "${it.receiver}.${it.name}:${it.constructs}:${it.receiverType}@${it.nameLine}:${it.nameColumn}" }

        // new a.Widget<T>() reports a plain Widget at column 36, where the name starts after "new
        // a.". w's type comes from its var initializer.
        assertEquals(
            listOf("null.Widget:true:null@1:36", "w.run:false:Widget@2:3", "List.of:false:null@2:12"),
            calls(Language.JAVA, "class A { void f() { var w = new a.Widget<T>();\nw.run(List.of()); } }"),
        )
        // Outer.Inner() keeps Outer as its receiver and still counts as a construction.
        assertEquals(
            listOf("null.Widget:true:null@1:9", "null.build:false:null@1:19", "w.run:false:Widget@2:3", "Outer.Inner:true:null@2:16"),
            calls(Language.KOTLIN, "val w = Widget(); build()\nw.run(); Outer.Inner()"),
        )
        // &Widget{} counts as a construction, placed at the W in column 18.
        assertEquals(
            listOf("null.Widget:true:null@2:18", "w.Add:false:Widget@2:34"),
            calls(Language.GO, "package p\nfunc f() { w := &Widget{}; _ = w.Add(1) }"),
        )
        // Columns count characters, not UTF-8 bytes: é and the emoji take 3 columns, not 6.
        assertEquals(listOf("self.w.go:false:Widget@2:19"), calls(Language.PYTHON, "self.w = Widget()\nx = \"é😀\"; self.w.go()").drop(1))
        // TreeParser rejects the yaml grammar id, even though Language lists YAML.
        assertFailsWith<IllegalArgumentException> { TreeParser.parse(Language.YAML.id, "a: 1") }
    }
}
