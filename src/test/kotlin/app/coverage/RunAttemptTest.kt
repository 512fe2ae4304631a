/*
 * Runs real unittest processes through a runner backed by a temporary data folder and checks what
 * an attempt records. It covers the attempt's status while running and after, the parsed cases
 * with their sources, and persistence across runner instances. It also covers cancellation, report
 * import by file extension and selecting a single case. Each test starts an attempt with
 * runAttempt, which returns at once, then waits on awaitEnd for the finished attempt.
 */
package app.coverage

import com.altatix.unittests.UnitTestProfile
import com.altatix.unittests.report.CaseStatus
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class RunAttemptTest {
    @TempDir lateinit var tmp: Path

    /**
     * Shared profile with no selector arguments, which is why naming a single case with it is
     * refused at the end.
     */
    private val unittest = UnitTestProfile("unittest", listOf("python3", "-m", "unittest"), toolchain = "python")

    @Test
    fun `runs a profile, keeps the attempt and its console`() = runBlocking<Unit> {
        val folder = project(
            Files.createDirectories(tmp.resolve("p")),
            "test_calc.py" to """
                import unittest

                class CalcTest(unittest.TestCase):
                    def test_adds(self):
                        self.assertEqual(2, 1 + 1)

                    def test_subtracts(self):
                        self.assertEqual(1, 3 - 1)

                    def test_documented(self):
                        "Has a docstring."
            """,
        )
        val runner = newRunner(tmp.resolve("data"))
        val started = runner.runAttempt(folder, unittest, "", "")
        // The attempt is still running right after runAttempt returns, so starting does not wait
        // for the process.
        assertEquals("running", runner.observeAttempts(folder).value!!.status)
        val attempt = runner.awaitEnd(folder, started.id)
        assertEquals("failed", attempt.status)
        val cases = attempt.cases!!.associateBy { it.name }
        assertEquals(CaseStatus.PASSED, cases.getValue("test_adds").status)
        val failed = cases.getValue("test_subtracts")
        assertEquals(CaseStatus.FAILED, failed.status)
        assertEquals("CalcTest", failed.suite)
        // assertEqual(1, 3 - 1) fails with "1 != 2", and that text must survive into the case
        // message.
        assertTrue(failed.message!!.contains("1 != 2"))
        assertEquals("test_calc.py", failed.source?.file)
        assertEquals(7, failed.source?.first)
        // A method whose body is only a docstring still comes out as a passing case.
        assertEquals(CaseStatus.PASSED, cases.getValue("test_documented").status)

        // A second runner on the same data folder sees the attempt, so attempts are kept on disk
        // and not only in one runner.
        val again = newRunner(tmp.resolve("data"))
        assertEquals(listOf(started.id), again.listAttempts(folder).map { it.id })
        assertEquals("failed", again.findAttempt(folder, started.id).status)
        assertTrue(again.readTestSource(folder, started.id).contains("test_subtracts"))
        // A path-like id is rejected as a bad request (400), while a well-formed id with no
        // attempt behind it gives 404.
        assertEquals(400, assertFailsWith<ApiException> { again.readTestSource(folder, "../x") }.status)
        assertEquals(404, assertFailsWith<ApiException> { again.readTestSource(folder, "00000000-0000-0000-0000-000000000000") }.status)
        // Deleting through the first runner is seen by the second one, and a rerun of the deleted
        // attempt is then not found.
        runner.deleteAttempt(folder, started.id)
        assertEquals(emptyList(), again.listAttempts(folder))
        assertEquals(404, assertFailsWith<ApiException> { runner.findAttempt(folder, started.id) }.status)
        assertEquals(404, assertFailsWith<ApiException> { runner.rerunFailed(folder, started.id) }.status)
    }

    @Test
    fun `a run starts as soon as observers see the previous one end`() = runBlocking<Unit> {
        val folder = project(
            Files.createDirectories(tmp.resolve("p")),
            "test_f.py" to "import unittest\n\nclass FTest(unittest.TestCase):\n    def test_f(self):\n        self.fail()",
        )
        val runner = newRunner(tmp.resolve("data"))
        var attempt = runner.awaitEnd(folder, runner.runAttempt(folder, unittest, "", "").id)
        // Twenty reruns run back to back, each started right after awaitEnd returns. This checks
        // that a new start is accepted as soon as the previous end has been observed.
        repeat(20) { attempt = runner.awaitEnd(folder, runner.rerunFailed(folder, attempt.id).id) }
        assertEquals("failed", attempt.status)
    }

    @Test
    fun `cancelRun ends a sleeping test and its process`() = runBlocking<Unit> {
        val folder = project(
            Files.createDirectories(tmp.resolve("p")),
            "test_slow.py" to """
                import os, time, unittest

                class SlowTest(unittest.TestCase):
                    def test_sleeps(self):
                        open("pid", "w").write(str(os.getpid()))
                        time.sleep(60)
            """,
        )
        val runner = newRunner(tmp.resolve("data"))
        val started = runner.runAttempt(folder, unittest, "", "")
        val pid = folder.resolve("pid")
        // Waits up to 30 seconds for the test to write its process id. The emptiness check covers
        // a file that exists before the write has landed.
        withTimeout(30_000) { while (!Files.exists(pid) || Files.readString(pid).isEmpty()) delay(50) }
        runner.cancelRun(folder, started.id)
        assertEquals("canceled", runner.awaitEnd(folder, started.id).status)
        // The recorded process is no longer alive, so canceling ends the test process itself and
        // not only the attempt's status.
        assertTrue(ProcessHandle.of(Files.readString(pid).toLong()).map { it.isAlive }.orElse(false).not())
    }

    @Test
    fun `imports the cases of a named report by its extension`() = runBlocking<Unit> {
        val folder = project(
            Files.createDirectories(tmp.resolve("p")),
            "r.xml" to """
                <testsuite name="s"><testcase classname="a.B" name="ok"/><testcase classname="a.B" name="bad"><failure message="no"/></testcase></testsuite>
            """,
            "r.tap" to "1..2\nok 1 - first\nnot ok 2 - second",
            "r.trx" to """
                <TestRun><Results><UnitTestResult testName="T1" outcome="Passed"/><UnitTestResult testName="T2" outcome="Failed"/></Results></TestRun>
            """,
            "r.json" to """
                {"testResults":[{"name":"a.test.js","assertionResults":[{"ancestorTitles":["sum"],"title":"adds","status":"passed"},{"ancestorTitles":["sum"],"title":"fails","status":"failed","failureMessages":["boom"]}]}]}
            """,
            "bad.json" to "not json",
            "skip.tap" to "1..1\nok 1 # SKIP no cache",
            "py.xml" to """
                <testsuite name="p"><testcase classname="t.T" name="a"><failure message="1 != 2">Traceback (most recent call last):
                  File "t.py", line 4, in test_a
                AssertionError: 1 != 2
                </failure></testcase><testcase classname="t.T" name="b"><failure>Traceback (most recent call last):
                  File "t.py", line 6, in test_b
                    self.assertIn(1, [])
                AssertionError: 1 not found in []</failure></testcase></testsuite>
            """,
        )
        val runner = newRunner(tmp.resolve("data"))
        // Each import uses a profile that only copies the named file into {out} and declares that
        // copy as the report, so the file's extension alone chooses the parser.
        suspend fun import(file: String) =
            runner.awaitEnd(folder, runner.runAttempt(folder, UnitTestProfile(file, listOf("cp", file, "{out}/$file"), report = "{out}/$file"), "", "").id)
        for (file in listOf("r.xml", "r.tap", "r.trx", "r.json")) {
            val attempt = import(file)
            assertEquals("failed", attempt.status, file)
            // JUnit XML, TAP, TRX and Jest JSON each yield the pass before the failure, in file
            // order, and the failure makes the attempt status "failed".
            assertEquals(listOf(CaseStatus.PASSED, CaseStatus.FAILED), attempt.cases!!.map { it.status }, file)
        }
        // A TAP "# SKIP" directive on an ok line gives a skipped case.
        assertEquals(listOf(CaseStatus.SKIPPED), import("skip.tap").cases!!.map { it.status })
        val (diff, traceback) = import("py.xml").cases!!
        // The message "1 != 2" splits into expected "2" and actual "1". The second failure has no
        // message attribute, so its message is the last line of the traceback.
        assertEquals(listOf("2", "1"), listOf(diff.expected, diff.actual))
        assertEquals("AssertionError: 1 not found in []", traceback.message)
        val unreadable = import("bad.json")
        // An unparsable report leaves cases null and adds a note, while the status still reflects
        // the command's own result.
        assertEquals("command passed", unreadable.status)
        assertNull(unreadable.cases)
        assertTrue(unreadable.note.startsWith("Result import failed"))
        val missing = runner.awaitEnd(folder, runner.runAttempt(folder, UnitTestProfile("none", listOf("true"), report = "{out}/none.xml"), "", "").id)
        // When the report never appears, the note names the missing file and the attempt still
        // gets an end time.
        assertEquals("The run wrote no none.xml.", missing.note)
        assertNotNull(missing.ended)
    }

    @Test
    fun `one test runs through the profile's case selector`() = runBlocking<Unit> {
        val folder = project(
            Files.createDirectories(tmp.resolve("p")),
            "test_two.py" to """
                import unittest

                class TwoTest(unittest.TestCase):
                    def test_one(self):
                        pass

                    def test_two(self):
                        pass
            """,
        )
        val runner = newRunner(tmp.resolve("data"))
        // The {case} placeholder takes the case name, so this run asks for
        // test_two.TwoTest.test_one alone.
        val profile = unittest.copy(selectorArgs = listOf("test_two.TwoTest.{case}"))
        val attempt = runner.awaitEnd(folder, runner.runAttempt(folder, profile, "TwoTest", "test_one").id)
        assertEquals("passed", attempt.status)
        assertEquals(listOf("test_one"), attempt.cases!!.map { it.name })
        // The base profile has no selectorArgs, so a request that names a case is refused with
        // 400.
        assertEquals(400, assertFailsWith<ApiException> { runner.runAttempt(folder, unittest, "TwoTest", "test_one") }.status)
    }
}
