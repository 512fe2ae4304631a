package app.coverage

import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.coverage.CoverageLaunch
import com.altatix.unittests.report.TestCase
import com.altatix.unittests.report.TestResults
import com.altatix.unittests.report.TestRun
import com.altatix.unittests.trace.TraceLaunch
import com.altatix.unittests.trace.TraceWords
import java.nio.file.Path

/**
 * One adapter per test tool. Only id, label, matches, isSupported and parseResults must be
 * provided; every other member has a default that changes nothing or returns null. coverageFor
 * falls back to coverageLaunch, so overriding either one is enough. Unless overridden,
 * rerunArgsForAll returns null for more than one test, and classArgsForLine ignores the line.
 */
interface TestFramework {
    /** Stable framework id. */
    val id: String

    /** User-facing framework name. */
    val label: String

    /** Convenience wrapper for frameworks that do not vary coverage output by command. */
    val coverageLaunch: CoverageLaunch? get() = null

    /** Returns the coverage interception for one command. */
    fun coverageFor(command: TestCommand): CoverageLaunch? = coverageLaunch

    /** Plans a debugger-backed source trace. Defaults to opt-out. */
    fun traceFor(command: TestCommand, words: TraceWords): TraceLaunch? = null

    /** Does this framework own the given command? */
    fun matches(command: TestCommand): Boolean

    /** Whether this framework's support is enabled. */
    val isSupported: Boolean

    /** Rewrites the command before it runs. Default: leave it untouched. */
    fun prepareCommand(command: TestCommand, resultsDir: Path): TestCommand = command

    /** Extra environment variables for the run. Default: none. */
    fun environmentFor(command: TestCommand, resultsDir: Path): Map<String, String> = emptyMap()

    /** The command that reruns a failed test case and updates its snapshots. */
    fun snapshotUpdateArgsFor(command: TestCommand, testCase: TestCase, projectRoot: Path): List<String>? = null

    /** The command that reruns one completed test case. */
    fun rerunArgsFor(command: TestCommand, testCase: TestCase, projectRoot: Path): List<String>? = null

    /** The command that reruns a set of test cases; by default only when there is exactly one. */
    fun rerunArgsForAll(command: TestCommand, tests: List<TestCase>, projectRoot: Path): List<String>? =
        tests.singleOrNull()?.let { rerunArgsFor(command, it, projectRoot) }

    /** The command that runs one test class or suite, declared in [file] (root-relative). */
    fun classArgsFor(
        command: TestCommand,
        className: String,
        file: String,
        projectRoot: Path,
    ): List<String>? = null

    /** Line-aware variant of [classArgsFor]; by default ignores the line. */
    fun classArgsForLine(
        command: TestCommand,
        className: String,
        file: String,
        line: Int,
        projectRoot: Path,
    ): List<String>? = classArgsFor(command, className, file, projectRoot)

    /** Optional direct report parser. Null means nothing was parsed. */
    fun parseResults(run: TestRun): TestResults?
}
