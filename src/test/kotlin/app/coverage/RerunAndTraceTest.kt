/*
 * Runs real test commands through fresh runners and checks reruns of failed tests and runs with
 * tracing. Each case starts an attempt, waits for it with awaitEnd, then asks for a rerun built
 * from that attempt's failed cases and checks the narrowed command and the cases it reports.
 * Reruns that cannot be narrowed, or that name an attempt still running, fail with status 409. The
 * trace case checks the command and test output for the injected hooks, and that a recording is
 * kept only when tracing could apply.
 */
package app.coverage

import com.altatix.unittests.UnitTestProfile
import com.altatix.unittests.report.CaseStatus
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.io.TempDir

class RerunAndTraceTest {
    @TempDir lateinit var tmp: Path

    /**
     * Profiles for Node's built-in runner and Python unittest; cases switch trace or args on with
     * copy.
     */
    private val node = UnitTestProfile("node", listOf("node", "--test"), toolchain = "node")
    private val unittest = UnitTestProfile("unittest", listOf("python3", "-m", "unittest"), toolchain = "python")

    /**
     * One .mjs file with a test per name that passes or fails by its boolean; it logs NODE_OPTIONS
     * so the test output shows what the runner injected.
     */
    private fun nodeProject(vararg tests: Pair<String, Boolean>) =
        project(
            Files.createDirectories(tmp.resolve("node")),
            "a.test.mjs" to "import test from 'node:test';\nimport assert from 'node:assert';\n" +
                "console.log('options', process.env.NODE_OPTIONS);\n" +
                tests.joinToString("\n") { (name, passes) -> "test('$name', () => assert.ok($passes));" },
        )

    @Test
    fun `rerunFailed runs only the failed tests`() = runBlocking<Unit> {
        val folder = project(
            Files.createDirectories(tmp.resolve("py")),
            "test_m.py" to """
                import unittest

                class MTest(unittest.TestCase):
                    def test_a(self):
                        self.fail("a")

                    def test_b(self):
                        pass

                    def test_c(self):
                        self.fail("c")
            """,
        )
        val runner = newRunner(tmp.resolve("data"))
        // The first run fails test_a and test_c and passes test_b.
        val first = runner.awaitEnd(folder, runner.runAttempt(folder, unittest, "", "").id)
        val rerun = runner.awaitEnd(folder, runner.rerunFailed(folder, first.id).id)
        // The rerun adds -v and names each failed test as module.Class.method, leaving test_b out.
        assertEquals("python3 -m unittest -v test_m.MTest.test_a test_m.MTest.test_c", rerun.command)
        assertEquals(listOf("test_a", "test_c"), rerun.cases!!.map { it.name })
        assertTrue(rerun.cases.all { it.status == CaseStatus.FAILED })
    }

    @Test
    fun `rerunFailed narrows a cargo run to its one failed test and refuses what it cannot narrow`() = runBlocking<Unit> {
        val runner = newRunner(tmp.resolve("data"))
        val cargo = UnitTestProfile("cargo", listOf("cargo", "test"), toolchain = "cargo")
        fun crate(name: String, vararg tests: Pair<String, Boolean>) = project(
            Files.createDirectories(tmp.resolve(name)),
            "Cargo.toml" to "[package]\nname = \"$name\"\nversion = \"0.1.0\"\nedition = \"2021\"",
            "src/lib.rs" to "#[cfg(test)]\nmod tests {\n" + tests.joinToString("\n") { (test, passes) -> "    #[test]\n    fn $test() { assert!($passes); }" } + "\n}",
        )
        // One passing and one failing test: the rerun names the failing test's full path, with
        // --exact so cargo's substring filter matches only that name.
        val one = crate("one", "adds" to true, "breaks" to false)
        val single = runner.awaitEnd(one, runner.runAttempt(one, cargo, "", "").id)
        val rerun = runner.awaitEnd(one, runner.rerunFailed(one, single.id).id)
        assertEquals("cargo test tests::breaks -- --exact", rerun.command)
        assertEquals(listOf("breaks"), rerun.cases!!.map { it.name })
        // Filtering by 'adds' runs only the passing test, leaving nothing to rerun, so the request
        // is refused with 409.
        val passing = runner.awaitEnd(one, runner.runAttempt(one, cargo.copy(args = cargo.args + "adds"), "", "").id)
        assertEquals(409, assertFailsWith<ApiException> { runner.rerunFailed(one, passing.id) }.status)

        // With two failures the run cannot be narrowed to one test, so its rerun is refused too.
        val two = crate("two", "x" to false, "y" to false)
        val both = runner.awaitEnd(two, runner.runAttempt(two, cargo, "", "").id)
        assertEquals(409, assertFailsWith<ApiException> { runner.rerunFailed(two, both.id) }.status)
        // sleep 5 keeps this attempt running, so its rerun is refused; cancelRun then stops it so
        // the process does not outlive the test.
        val running = runner.runAttempt(two, unittest.copy(args = listOf("sleep", "5")), "", "")
        assertEquals(409, assertFailsWith<ApiException> { runner.rerunFailed(two, running.id) }.status)
        runner.cancelRun(two, running.id)
    }

    @Test
    fun `rerunFailed narrows a ctest run to its failed test by name`() = runBlocking<Unit> {
        val folder = project(
            Files.createDirectories(tmp.resolve("ct")),
            "CMakeLists.txt" to "cmake_minimum_required(VERSION 3.16)\nproject(ct NONE)\nenable_testing()\n" +
                "add_test(NAME Math.Add COMMAND false)\nadd_test(NAME Math.Sub COMMAND true)\nadd_test(NAME MathXAdd COMMAND true)",
        )
        // The build folder is generated with cmake first; if that fails, the test is skipped
        // rather than failed.
        assumeTrue(ProcessBuilder("cmake", "-S", ".", "-B", "build").directory(folder.toFile()).start().waitFor() == 0, "no cmake")
        val runner = newRunner(tmp.resolve("data"))
        // Runs in the generated build folder and writes JUnit XML to the {out} path that report
        // also names.
        val ctest = UnitTestProfile("ctest", listOf("ctest", "--output-junit", "{out}/cases.xml"), cwd = "build", toolchain = "cmake", report = "{out}/cases.xml")
        val first = runner.awaitEnd(folder, runner.runAttempt(folder, ctest, "", "").id)
        val rerun = runner.awaitEnd(folder, runner.rerunFailed(folder, first.id).id)
        // The filter is a quoted regex with the dot escaped, so Math.Add does not also match the
        // passing MathXAdd.
        assertTrue(rerun.command.endsWith("-R 'Math\\.Add'"), rerun.command)
        assertEquals(listOf("Math.Add" to CaseStatus.FAILED), rerun.cases!!.map { it.suite to it.status })
    }

    @Test
    fun `run with trace loads the stand-in hooks and keeps the recording`() = runBlocking<Unit> {
        val data = tmp.resolve("data")
        val runner = newRunner(data)
        val folder = nodeProject("adds" to true)
        // The recording name is assigned as the attempt starts, before the run ends.
        val started = runner.runAttempt(folder, node.copy(trace = true), "", "")
        val recording = started.recording!!
        val traced = runner.awaitEnd(folder, started.id)
        assertEquals("passed", traced.status)
        // Traced node runs use one test at a time, and the test output shows the --import=file:
        // hook from NODE_OPTIONS.
        assertTrue(traced.command.contains("--test-concurrency=1"))
        assertTrue(runner.readTestSource(folder, started.id).contains("--import=file:"))
        assertTrue(Files.exists(data.resolve("traces").resolve(recording)))

        // The file prints sys.path[1], expected to contain this run's recording python folder,
        // showing the hooks are put on the module path.
        val python = project(Files.createDirectories(tmp.resolve("py")), "test_p.py" to "import sys, unittest\nprint(sys.path[1])\nclass P(unittest.TestCase):\n    def test_p(self): pass")
        val pyRun = runner.awaitEnd(python, runner.runAttempt(python, unittest.copy(trace = true), "", "").id)
        assertEquals("passed", pyRun.status)
        assertTrue(runner.readTestSource(python, pyRun.id).contains(data.resolve("traces").resolve(pyRun.recording!!).resolve("python").toString()))

        // A bare true command cannot be traced: it runs untraced with a note, and no recording
        // folder exists even though a name was assigned.
        val plain = runner.runAttempt(folder, UnitTestProfile("plain", listOf("true"), trace = true), "", "")
        val untraced = runner.awaitEnd(folder, plain.id)
        assertEquals("Run with trace is not available for this test command here: the tests ran without it.", untraced.note)
        assertFalse(Files.exists(data.resolve("traces").resolve(plain.recording!!)))
    }
}
