/*
 * Checks the radar report that links a test file to the code it calls, and the parsers beneath it.
 * The main case stores a finished attempt with line and branch coverage for Cart.kt. It then
 * builds reports for the test file, the source file, a path outside the folder and a changed
 * source, showing that coverage applies only while the stored hash matches the file. The other
 * cases parse snippets in several languages and list the branch points and assertions that start
 * within a line range.
 */
package app.coverage

import com.altatix.sourceparser.Language
import com.altatix.testindexer.IndexedTests
import com.altatix.unittests.UnitTestAttempt
import com.altatix.unittests.UnitTestProfile
import com.altatix.unittests.coverage.BranchCount
import com.altatix.unittests.coverage.FileCoverage
import com.altatix.unittests.radar.BranchPoint
import com.altatix.unittests.radar.BranchStatus
import com.altatix.unittests.radar.TestCaseRadarReport
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import stubs.SourceSymbolIndex
import stubs.StandInTraceSource

class RadarReportTest {
    @TempDir lateinit var tmp: Path

    /**
     * Reduces branch points to 'line kind status' strings for compact comparison.
     */
    private fun points(list: List<BranchPoint>) = list.map { "${it.line} ${it.kind} ${it.status}" }

    @Test
    fun `reports a test file's tests and targets with branch coverage from the attempt`() = runBlocking<Unit> {
        val cart = "src/main/kotlin/shop/Cart.kt"
        // The last entry resolves into a sibling of p, so a real file exists at the outside path
        // the report must still refuse.
        val folder = project(
            Files.createDirectories(tmp.resolve("p")),
            cart to """
                package shop

                class Cart(private val limit: Int) {
                    private val items = mutableListOf<Int>()

                    fun add(price: Int) {
                        if (price < 0) throw IllegalArgumentException("negative")
                        if (items.size >= limit) {
                            return
                        }
                        require(price < 1000)
                        items += price
                    }

                    fun total(): Int {
                        var sum = 0
                        for (p in items) sum += p
                        return if (sum > 100) sum - 10 else sum
                    }
                }
            """,
            "src/test/kotlin/shop/CartTest.kt" to """
                package shop

                class CartTest {
                    @Test
                    fun `adds up`() {
                        val cart = Cart(3)
                        cart.add(5)
                        assertEquals(5, cart.total())
                        assertTrue(cart.total() > 0)
                    }
                }
            """,
            "../outside/CartTest.kt" to "class CartTest",
        )
        val data = tmp.resolve("data")
        val id = "00000000-0000-0000-0000-000000000001"
        val coverage = FileCoverage(
            cart,
            hits = mapOf(7 to 1L, 8 to 1L, 12 to 1L, 16 to 1L, 17 to 2L),
            branches = mapOf(7 to BranchCount(1, 2), 18 to BranchCount(0, 2)),
            sourceHash = CoverageEnricher.sha256Hex(Files.readAllBytes(folder.resolve(cart))),
        )
        // Saving the attempt straight into the data folder gives the report a finished attempt to
        // draw coverage from without running anything.
        RunStore(data).saveAttempt(
            UnitTestAttempt(id, folder.toString(), UnitTestProfile("u", listOf("mvn")), 1, "mvn", "passed", 2, coverage = listOf(coverage)),
        )
        // Unlike newRunner, target resolution goes through SourceSymbolIndex over the listed
        // files, which is what maps the test's calls onto Cart targets.
        val runner = UnitTestRunner(
            ::listFiles, { data }, ProcessExecutor(), WorkTracker(), { _, _ -> IndexedTests("", null, emptyList()) },
            StandInTraceSource(data.resolve("traces")), SourceSymbolIndex(::listFiles)::resolve, { _, profile -> profile },
        )

        val report = runner.buildRadarReport(folder, "src/test/kotlin/shop/CartTest.kt")
        assertTrue(report.parsed)
        assertEquals(id, report.coverageAttemptId)
        val test = report.tests.single()
        assertEquals("adds up 4-10", "${test.name} ${test.startLine}-${test.endLine}")
        assertEquals(listOf("8 assertEquals", "9 assertTrue"), test.assertions.map { "${it.line} ${it.kind}" })
        assertEquals(listOf("Cart 6:20", "add 7:14", "total 8:30", "total 9:25"), test.calls.map { "${it.callee} ${it.line}:${it.column}" })
        val add = listOf("7 THROW PARTIAL", "7 GUARD PARTIAL", "8 BRANCH HIT", "11 GUARD UNMEASURED")
        val total = listOf("17 LOOP HIT", "18 BRANCH MISSED")
        assertEquals(
            listOf(
                "Cart 3-20 class Cart(private val limit: Int) ${add + total}",
                "Cart.add 6-13 fun add(price: Int) $add",
                "Cart.total 15-19 fun total(): Int $total",
            ),
            report.targets.map { "${it.qualified} ${it.startLine}-${it.endLine} ${it.signature} ${points(it.branches)}" },
        )
        // The test's call target keys list the report's targets in the same order.
        assertEquals(test.callTargetKeys, report.targets.map { it.key })

        // A source file that is not a test: its branch points over the whole file, not parsed.
        val source = runner.buildRadarReport(folder, cart)
        // A source file is not parsed for tests, yet still reports branch points over the whole
        // file and the stored coverage for it.
        assertFalse(source.parsed)
        assertEquals(add + total, points(source.testFileBranches))
        assertEquals(coverage, source.testFileCoverage)
        // A path outside the folder gives an empty report.
        val outside = "../outside/CartTest.kt"
        // Only the path is kept; every other field is empty or false.
        assertEquals(TestCaseRadarReport(outside, "", false, emptyList(), emptyList()), runner.buildRadarReport(folder, outside))

        // Coverage of another version of the class measures nothing.
        Files.writeString(folder.resolve(cart), Files.readString(folder.resolve(cart)) + "// changed\n")
        val stale = runner.buildRadarReport(folder, "src/test/kotlin/shop/CartTest.kt")
        assertEquals(null, stale.coverageAttemptId)
        // With no matching attempt, no target is measured and every branch point reads UNMEASURED,
        // even on lines with stored hits.
        assertTrue(stale.targets.all { !it.measured && it.branches.all { b -> b.status == BranchStatus.UNMEASURED } })
    }

    /**
     * Parses the trimmed snippet and lists branch points from line from to line to as
     * 'line-endLine kind label'; the defaults cover any snippet here.
     */
    private fun branches(language: Language, text: String, from: Int = 1, to: Int = 99) =
        BranchPointAnalyzer().findBranchPoints(TreeParser.parse(language.id, text.trimIndent()), from, to)
            .map { "${it.line}-${it.endLine} ${it.kind} ${it.label}" }

    @Test
    fun `branch points name loops, handlers, throws, branches and guards`() {
        val kotlin = """
            fun f(x: Int?): Int {
                require(x != null)
                val y = x ?: 0
                if (y < 0) return 0
                if (y > 5) { return 1 } else if (y > 3) { return 2 }
                try { g() } catch (e: Exception) { }
                while (true) { break }
                return when (y) { 1 -> 2; else -> y.coerceIn(0, 9) }
            }
        """
        assertEquals(
            listOf(
                "2-2 GUARD Precondition guard (require)", "3-3 BRANCH Null / fallback branch", "4-4 GUARD Early-exit guard",
                "5-5 BRANCH Conditional branch", "6-6 CATCH Error handler", "7-7 LOOP Loop boundary",
                "8-8 BRANCH Multi-way branch", "8-8 GUARD Bounds / clamp guard (coerceIn)",
            ),
            branches(Language.KOTLIN, kotlin),
        )
        val python = """
            def f(x):
                if x < 0:
                    raise ValueError()
                elif x > 1:
                    return 1
                for i in range(3):
                    pass
                try:
                    g()
                except Exception:
                    pass
                return 1 if x else 2
        """
        assertEquals(
            listOf(
                "2-5 GUARD Guard throwing error", "3-3 THROW Throws / raises error", "4-5 BRANCH Else-if branch",
                "6-7 LOOP Loop boundary", "10-11 CATCH Error handler", "12-12 BRANCH Conditional branch",
            ),
            branches(Language.PYTHON, python),
        )
        val go = """
            package p
            func f() error {
                err := g()
                if err != nil {
                    return err
                }
                if x {
                    panic("boom")
                }
                select {}
                defer func() { recover() }()
                return nil
            }
        """
        assertEquals(
            listOf(
                "4-6 GUARD Error guard (if err != nil)", "7-9 BRANCH Conditional branch", "8-8 GUARD Precondition guard (panic)",
                "10-10 BRANCH Channel select branch", "11-11 CATCH Panic recovery (recover)",
            ),
            branches(Language.GO, go),
        )
    }

    @Test
    fun `branch points are those starting inside the range`() {
        val java = """
            class A {
                int f(int x) {
                    if (x < 0) return 0;
                    if (x > 10) {
                        throw new IllegalStateException();
                    } else if (x > 5) {
                        return 1;
                    }
                    for (int i : xs) {}
                    return x > 3 ? 1 : 2;
                }
            }
        """
        assertEquals(
            listOf(
                "4-8 GUARD Guard throwing error", "5-5 THROW Throws / raises error", "6-8 BRANCH Conditional branch", "9-9 LOOP Loop boundary",
            ),
            branches(Language.JAVA, java, 4, 9),
        )
    }

    /**
     * Extracts the snippet's calls and passes them, the tree and the source lines to the finder,
     * keeping assertions in the range as 'line kind'.
     */
    private fun assertions(language: Language, text: String, from: Int = 1, to: Int = 99): List<String> {
        val source = text.trimIndent()
        val file = TreeParser.parse(language.id, source)
        return DefaultAssertionFinder().findAssertions(language, file, SourceReader.extractCalls(language, file), source.lines(), from, to)
            .map { "${it.line} ${it.kind}" }
    }

    @Test
    fun `assertions are assert statements, macros, infix matchers and assertion calls`() {
        val kotlin = """
            fun t() {
                assertEquals(1, x)
                x shouldBe 3
                Assert.assertTrue(y)
                println(x); require(x)
                assertTrue(z)
            }
        """
        assertEquals(listOf("2 assertEquals", "3 shouldBe", "4 Assert.assertTrue", "5 require"), assertions(Language.KOTLIN, kotlin, 2, 5))
        val python = "def test_a():\n    assert x == 1\n    self.assertEqual(1, x)\n    pytest.raises(ValueError)\n    print(x)"
        // self.assertEqual reads assertEqual and pytest.raises reads raises; print does not count.
        assertEquals(listOf("2 assert", "3 assertEqual", "4 raises"), assertions(Language.PYTHON, python))
        val rust = "fn t() {\n    assert_eq!(1, x);\n    debug_assert!(x);\n    matches!(x, Some(_));\n    println!(\"x\");\n}"
        // Macros keep their !, matches! counts, and println! does not.
        assertEquals(listOf("2 assert_eq!", "3 debug_assert!", "4 matches!"), assertions(Language.RUST, rust))
        val go = """
            package p
            func TestA(t *testing.T) {
                t.Errorf("x")
                t.Log("x"); t.Run("a", nil)
                require.NoError(t, err)
                assert.Equal(t, 1, x)
            }
        """
        // t.Errorf counts with its receiver dropped while t.Log and t.Run do not; package helpers
        // such as require.NoError keep their prefix.
        assertEquals(listOf("3 Errorf", "5 require.NoError", "6 assert.Equal"), assertions(Language.GO, go))
        val js = """
            const m = require("m");
            test("a", () => {
              expect(x).toBe(1);
              assert.equal(x, 1);
              t.is(x, 1); foo(x);
            });
        """
        // The top-level require call is not an assertion; expect, assert.equal and t.is count, the
        // last read as is, and foo does not.
        assertEquals(listOf("3 expect", "4 assert.equal", "5 is"), assertions(Language.JAVASCRIPT, js))
    }
}
