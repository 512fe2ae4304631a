/*
 * Checks the one command each framework builds to rerun a set of failed cases. pytest and Maven
 * fold every case into the original arguments, Node refuses a second name, and Go splits
 * benchmarks from tests.
 */
package app.coverage

import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.report.CaseStatus
import com.altatix.unittests.report.TestCase
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class RerunCommandsTest {
    private val root = Path.of("/p")

    /**
     * Builds a FAILED case whose selector is "suite#name"; the file stays null unless given.
     */
    private fun failed(suite: String, name: String, file: String? = null) =
        TestCase(suite, name, CaseStatus.FAILED, file = file, selector = "$suite#$name")

    @Test
    fun `pytest and maven name every failed test in one command, others only one`() {
        val pytest = TestCommand("python", ".", listOf("python3", "-m", "pytest"))
        val a = failed("tests.test_api.TestA", "test_x", "tests/test_api.py")
        val b = failed("tests.test_api.TestB", "test_y", "tests/test_api.py")
        // The list holds a twice but the command names it once. Each id is the file under /p,
        // "::", the suite's last dotted part and the name: "tests.test_api.TestA" with test_x
        // gives "/p/tests/test_api.py::TestA::test_x".
        assertEquals(
            listOf("python3", "-m", "pytest", "/p/tests/test_api.py::TestA::test_x", "/p/tests/test_api.py::TestB::test_y"),
            PytestFramework().rerunArgsForAll(pytest, listOf(a, b, a), root),
        )
        // Options after pytest, or a file outside the folder, leave nothing to merge into.
        assertNull(PytestFramework().rerunArgsForAll(pytest.copy(args = pytest.args + "-x"), listOf(a), root))
        // A case file starting with ".." resolves outside the root, so the whole merge is refused
        // even though the other case would fit.
        assertNull(PytestFramework().rerunArgsForAll(pytest, listOf(a, failed("tests.test_api.TestC", "t", "../tests/test_api.py")), root))

        val maven = TestCommand("maven", ".", listOf("mvn", "-Dtest=CalcTest", "test"))
        // The old -Dtest value is replaced: names of one class follow "#" joined by "+", and
        // classes are joined by ",".
        assertEquals(
            listOf("mvn", "-Dtest=a.CalcTest#adds+subtracts,a.OtherTest#x", "test"),
            JvmTestSupport().rerunArgsForAll(maven, listOf(failed("a.CalcTest", "adds"), failed("a.CalcTest", "subtracts"), failed("a.OtherTest", "x")), root),
        )
        assertEquals(
            listOf("./gradlew", ":app:test", "--tests", "a.CalcTest.adds"),
            JvmTestSupport().rerunArgsForAll(TestCommand("gradle", ".", listOf("./gradlew", ":app:test")), listOf(failed("a.CalcTest", "adds")), root),
        )

        val node = TestCommand("node", ".", listOf("node", "--test"))
        val one = TestCase("test", "adds", CaseStatus.FAILED, file = "a.test.mjs")
        assertEquals(listOf("node", "--test", "--test-name-pattern=^adds$", "/p/a.test.mjs"), NodeTestRunner().rerunArgsForAll(node, listOf(one), root))
        assertNull(NodeTestRunner().rerunArgsForAll(node, listOf(one, one.copy(name = "subtracts")), root))

        val go = TestCommand("go", ".", listOf("go", "test", "./..."))
        val benchmarks = listOf("BenchmarkA", "BenchmarkB", "TestC").map { TestCase("example.com/m", it, CaseStatus.FAILED) }
        // Benchmark names go to -bench with -benchmem and the rest go to -run. Each is anchored,
        // quoted with \Q...\E and joined by "|", and the suite's package path replaces "./...".
        assertEquals(
            listOf("go", "test", "-bench", "^\\QBenchmarkA\\E$|^\\QBenchmarkB\\E$", "-benchmem", "-run", "^\\QTestC\\E$", "example.com/m"),
            GoTestAdapter().rerunArgsForAll(go, benchmarks, root),
        )
    }
}
