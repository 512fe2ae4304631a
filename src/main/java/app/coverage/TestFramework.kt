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
 * attachmentsForAll returns null for more than one test, and filesForLine ignores the line.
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

    /** Relative log files for a test case. */
    fun logFilesFor(command: TestCommand, tc: TestCase, resultsDir: Path): List<String>? = null

    /** Relative attachment files for a completed test case. */
    fun attachmentsFor(command: TestCommand, tc: TestCase, resultsDir: Path): List<String>? = null

    /** Returns attachments for a set of test cases; by default only when there is exactly one. */
    fun attachmentsForAll(command: TestCommand, tests: List<TestCase>, resultsDir: Path): List<String>? =
        tests.singleOrNull()?.let { attachmentsFor(command, it, resultsDir) }

    /** Relative files that define how one selected test should be run. */
    fun filesFor(
        command: TestCommand,
        className: String,
        testName: String,
        projectRoot: Path,
    ): List<String>? = null

    /** Line-aware variant of [filesFor]; by default ignores the line. */
    fun filesForLine(
        command: TestCommand,
        className: String,
        testName: String,
        line: Int,
        projectRoot: Path,
    ): List<String>? = filesFor(command, className, testName, projectRoot)

    /** Optional direct report parser. Null means nothing was parsed. */
    fun parseResults(testRun: TestRun): TestResults?
}
