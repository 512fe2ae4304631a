/*
 * Checks the health findings drawn from a folder. These are possible duplicate files, assertions
 * on a constant true, sleeps with a literal duration, and cases that both passed and failed across
 * stored attempts. TestHealthScanner.scanFiles makes the file checks over a given list of paths,
 * and OutcomeChanges.findMixedOutcomes reads the attempt history. listHealthFindings on a runner
 * returns both kinds together for a folder with saved attempts.
 */
package app.coverage

import com.altatix.unittests.OutcomeChanges
import com.altatix.unittests.UnitTestAttempt
import com.altatix.unittests.UnitTestProfile
import com.altatix.unittests.report.CaseStatus
import com.altatix.unittests.report.TestCase
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class TestHealthTest {
    @TempDir lateinit var tmp: Path

    private val profile = UnitTestProfile("maven", listOf("mvn", "test"))

    private fun attempt(n: Int, status: String, case: CaseStatus, revision: String? = "abc1", selected: List<String> = emptyList()) =
        UnitTestAttempt(
            "00000000-0000-0000-0000-00000000000$n", "p", profile, n.toLong(), "mvn test", status, n + 1L,
            cases = listOf(TestCase("WidgetTest", "waits", case, file = "src/test/java/WidgetTest.java", line = 2, selector = "WidgetTest#waits")),
            revision = revision, selected = selected,
        )

    /** Scans [files] of a folder made for it, in the order given, as "kind file:line". */
    private fun scan(vararg files: Pair<String, String>): List<String> {
        // toRealPath resolves any link in the temporary path, so the scanner reports names
        // relative to the real root.
        val root = project(Files.createDirectories(tmp.resolve("s")), *files).toRealPath()
        return TestHealthScanner().scanFiles(root, files.map { it.first }).map { "${it.kind} ${it.file}:${it.line}" }
    }

    @Test
    fun `lists duplicates, constant assertions, sleeps and mixed outcomes of a folder`() = runBlocking<Unit> {
        val java = """
            class WidgetTest {
                @Test void waits() throws Exception {
                    assertTrue(true);
                    Thread.sleep(100);
                }
            }
        """
        // Two identical test files give one duplicate and two copies of each line finding. The
        // main source also asserts true, yet no finding is expected from it.
        val folder = project(
            Files.createDirectories(tmp.resolve("p")),
            "src/test/java/WidgetTest.java" to java,
            "src/test/java/CopyTest.java" to java,
            "src/main/java/Main.java" to "class Main { void f() { assertTrue(true); } }",
        )
        val data = tmp.resolve("data")
        // Two attempts on revision "abc1" with no selection, one passed and one failed, are enough
        // for a mixed outcome.
        RunStore(data).saveAttempt(attempt(1, "passed", CaseStatus.PASSED))
        RunStore(data).saveAttempt(attempt(2, "failed", CaseStatus.FAILED))
        val findings = newRunner(data).listHealthFindings(folder)

        val duplicate = findings.single { it.kind == "Possible duplicate" }
        // Which copy is cited and which one is named in the summary is not pinned here, so both
        // are compared as a set.
        assertEquals(setOf("src/test/java/WidgetTest.java", "src/test/java/CopyTest.java"), setOf(duplicate.file, duplicate.summary))
        // Lines count from the class line as 1. The mixed outcome takes its file and line from the
        // stored case and names the failing attempt before the passing one.
        assertEquals(
            setOf(
                "Constant assertion src/test/java/WidgetTest.java:3 assertTrue(true);",
                "Timing dependency src/test/java/WidgetTest.java:4 Thread.sleep(100);",
                "Constant assertion src/test/java/CopyTest.java:3 assertTrue(true);",
                "Timing dependency src/test/java/CopyTest.java:4 Thread.sleep(100);",
                "Mixed outcomes src/test/java/WidgetTest.java:2 WidgetTest#waits failed in " +
                    "00000000-0000-0000-0000-000000000002 and passed in 00000000-0000-0000-0000-000000000001",
            ),
            (findings - duplicate).map { "${it.kind} ${it.file}:${it.line} ${it.summary}" }.toSet(),
        )
    }

    @Test
    fun `constant assertions are true literals in assert calls, statements and macros`() {
        // Only a literal true in an assert-style call counts, and each line gives at most one
        // finding, so the two calls sharing one Kotlin line give one entry. assertTrue(ok),
        // assertEquals(true, true), assertFalse(true), Python's lowercase true, assert!(x),
        // expect(true).toBe(false) and other(true) give none. Python's parenthesized True and
        // Rust's forms with a message still count.
        assertEquals(
            listOf(
                "Constant assertion ATest.java:2", "Constant assertion ATest.java:3",
                "Constant assertion BTest.kt:2", "Constant assertion BTest.kt:3",
                "Constant assertion test_c.py:2", "Constant assertion test_c.py:3", "Constant assertion test_c.py:4",
                "Constant assertion tests/d.rs:2", "Constant assertion tests/d.rs:3",
                "Constant assertion e.test.js:2", "Constant assertion e.test.js:3",
            ),
            scan(
                "ATest.java" to """
                    class ATest { void a() {
                        assertTrue(true);
                        Assert.assertTrue(true);
                        assertTrue(ok); assertEquals(true, true); assertFalse(true);
                    } }
                """,
                "BTest.kt" to "fun a() {\n    assertTrue(true); assertTrue(true)\n    assert(true)\n    assertTrue(x)\n}",
                "test_c.py" to "def test_c():\n    assert True\n    assert True, \"why\"\n    assert (True)\n    assert true\n    assert x",
                "tests/d.rs" to "fn d() {\n    assert!(true);\n    debug_assert!(true);\n    assert!(true, \"m\");\n    assert!(x);\n}",
                "e.test.js" to """
                    test("e", () => {
                      expect(true).toBe(true);
                      expect(true).toEqual(true);
                      expect(x).toBe(true); expect(true).toBe(false); other(true).toBe(true);
                    });
                """,
            ),
        )
    }

    @Test
    fun `timing dependencies are sleeps with a number from a timing namespace`() {
        // Thread.sleep(100), time.sleep(2), Python's bare sleep(0.5), asyncio.sleep(1),
        // time.Sleep(2 * time.Second) and Task.Delay(100) count. obj.sleep, clock.Sleep,
        // other.Delay, Thread.wait, delay(5) and a variable such as timeout, delay or d do not.
        assertEquals(
            listOf(
                "Timing dependency ATest.java:2",
                "Timing dependency test_b.py:1", "Timing dependency test_b.py:2", "Timing dependency test_b.py:3",
                "Timing dependency c_test.go:3",
                "Timing dependency DTest.kt:1",
                "Timing dependency ETest.cs:1",
            ),
            scan(
                "ATest.java" to """
                    class ATest { void a() {
                        Thread.sleep(100);
                        obj.sleep(1); sleep(timeout); Thread.sleep(delay); Thread.wait(1);
                    } }
                """,
                "test_b.py" to "time.sleep(2)\nsleep(0.5)\nasyncio.sleep(1)\nobj.sleep(1); time.sleep(timeout)",
                "c_test.go" to "package c\nfunc TestC(t *testing.T) {\n    time.Sleep(2 * time.Second)\n    time.Sleep(d); clock.Sleep(1)\n}",
                "DTest.kt" to "fun d() { Thread.sleep(100) }\nfun e() { obj.sleep(1); delay(5) }",
                "ETest.cs" to "class E { async void F() { await Task.Delay(100); } }\nclass G { async void H() { await other.Delay(100); } }",
            ),
        )
    }

    @Test
    fun `duplicates cite the first copy, skipping empty, binary and outside files`() {
        // "../out_test.py" is written beside the root, so it can be named in the list but lies
        // outside it.
        val root = project(
            Files.createDirectories(tmp.resolve("s")),
            "b_test.py" to "x = 1", "a_test.py" to "x = 1", "c_test.py" to "x = 1", "../out_test.py" to "x = 1",
        ).toRealPath()
        // Empty files match one another by content, yet must not be reported as duplicates.
        for (name in listOf("e1", "e2")) Files.write(root.resolve(name), ByteArray(0))
        // Files holding a zero byte count as binary and are left out of the comparison.
        for (name in listOf("z1", "z2")) Files.write(root.resolve(name), byteArrayOf(1, 0, 2))
        val findings = TestHealthScanner().scanFiles(root, listOf("b_test.py", "a_test.py", "../out_test.py", "c_test.py", "e1", "e2", "z1", "z2"))
        assertEquals(
            listOf("a_test.py:1 b_test.py", "c_test.py:1 b_test.py"),
            findings.map { "${it.file}:${it.line} ${it.summary}" },
        )
        // A root reached through a link finds the same files.
        val link = Files.createSymbolicLink(tmp.resolve("link"), root)
        assertEquals(findings, TestHealthScanner().scanFiles(link, listOf("b_test.py", "a_test.py", "../out_test.py", "c_test.py")))
    }

    @Test
    fun `mixed outcomes need a failure and a pass of one case with one revision and selection`() {
        // Only attempts 1 and 2 qualify. Attempts 3 and 4 differ in selection, 5 has no revision,
        // 6 was canceled and 7 skipped the case, so no pair on r2 has both a finished pass and a
        // failure.
        val findings = OutcomeChanges.findMixedOutcomes(
            listOf(
                attempt(1, "passed", CaseStatus.PASSED, revision = "r1"),
                attempt(2, "failed", CaseStatus.FAILED, revision = "r1"),
                // Another revision, another selection, no revision, or a run that did not finish.
                attempt(3, "failed", CaseStatus.FAILED, revision = "r2"),
                attempt(4, "passed", CaseStatus.PASSED, revision = "r2", selected = listOf("WidgetTest#waits")),
                attempt(5, "passed", CaseStatus.PASSED, revision = null),
                attempt(6, "canceled", CaseStatus.PASSED, revision = "r2"),
                attempt(7, "passed", CaseStatus.SKIPPED, revision = "r2"),
            ),
        )
        assertEquals(
            listOf(
                "src/test/java/WidgetTest.java:2 WidgetTest#waits failed in 00000000-0000-0000-0000-000000000002 " +
                    "and passed in 00000000-0000-0000-0000-000000000001",
            ),
            findings.map { "${it.file}:${it.line} ${it.summary}" },
        )
    }
}
