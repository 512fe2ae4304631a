/*
 * Recognises Swift test commands and turns their console output into TestResults by scanning it
 * one line at a time with five regexes. Failure lines are stored per test key in a map, and the
 * later result line for that key picks them up in buildTestCase. A failure printed after its
 * result line is therefore not attached. XCTest names (-[Class method] or Class.method) are
 * normalised so failure and result keys agree, while Swift Testing names such as addition() are
 * used unchanged. Tracing is handed to an lldb launch.
 */
package app.coverage

import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.report.CaseStatus
import com.altatix.unittests.report.TestCase
import com.altatix.unittests.report.TestResults
import com.altatix.unittests.report.TestRun
import com.altatix.unittests.trace.TraceLaunch
import com.altatix.unittests.trace.TraceWords

/**
 * [TestFramework] adapter for Swift tests.
 *
 * Recognises `swift test` and `xcodebuild test` and turns their console output into
 * structured [TestResults], e.g.:
 *
 *   Test Case '-[Calculator testAdd]' passed (0.001 seconds).
 *   Test Case '-[Calculator testBoom]' failed (0.002 seconds).
 *   SwiftTests.swift:20: error: -[Calculator testBoom] : Expectation failed
 */
class SwiftTestFramework : TestFramework {

    override val id: String = "swift"
    override val label: String = "Swift test"

    override fun matches(command: TestCommand): Boolean {
        // Only the last path segment counts, so /usr/bin/xcodebuild matches too; swift needs
        // "test" as the second argument, while xcodebuild accepts "test" at any position.
        val program = command.args.firstOrNull()?.substringAfterLast('/')
        val swiftTest = command.args.size >= 2 &&
            command.args[0].substringAfterLast('/') == "swift" &&
            command.args[1] == "test"
        val xcodebuildTest =
            program == "xcodebuild" && command.args.contains("test")
        return swiftTest || xcodebuildTest
    }

    override val isSupported: Boolean = true

    override fun traceFor(command: TestCommand, words: TraceWords): TraceLaunch? =
        TraceLaunchFactory.lldbLaunch("swift", command, words)

    override fun parseResults(testRun: TestRun): TestResults? {
        val cases = mutableListOf<TestCase>()
        // Per-test key → failure locations and messages.
        val failures = mutableMapOf<String, MutableList<FailureInfo>>()

        // Every pattern is tried on each cleaned line on its own, so one line can add a failure
        // and a case at once.
        testRun.console.lines().forEach { raw ->
            val line = AssertionDiffParser.stripAnsi(raw)

            // XCTest failure: File.swift:line: error: -[Class testMethod] : message
            swiftErrorLine.find(line)?.let {
                // "-[Calculator testBoom]" becomes the key "Calculator.testBoom", the same key its
                // result line produces; a line number below 1 or one that does not parse is stored
                // as null.
                val key = normalizeName(it.groupValues[3])
                failures.getOrPut(key) { mutableListOf() }.add(
                    FailureInfo(it.groupValues[1], it.groupValues[2].toIntOrNull()?.takeIf { l -> l >= 1 }, it.groupValues[4]),
                )
            }

            // Swift Testing issue: Test name() recorded an issue at File.swift:line:column: message
            testIssueLine.find(line)?.let {
                // Swift Testing keys stay raw, e.g. "addition()", which matches group 1 of
                // testFailedLine in the later lookup.
                val key = it.groupValues[1]
                failures.getOrPut(key) { mutableListOf() }.add(
                    FailureInfo(it.groupValues[2], it.groupValues[3].toIntOrNull()?.takeIf { l -> l >= 1 }, it.groupValues[4]),
                )
            }

            // XCTest result: -[Class testMethod] or Class.testMethod
            testCaseLine.find(line)?.let {
                val key = normalizeName(it.groupValues[1])
                // The key "Calculator.testAdd" splits into the class "Calculator" and the name
                // "testAdd"; a key without a dot gives an empty class and the whole key as the
                // name.
                cases += buildTestCase(key.substringBeforeLast('.', ""), key.substringAfterLast('.'), it.groupValues[2], it.groupValues[3], failures[key], testRun)
            }

            // Swift Testing result: Test name() passed/failed after N seconds
            testFailedLine.find(line)?.let {
                // Swift Testing results carry no class, so the suite is empty.
                cases += buildTestCase("", it.groupValues[1], it.groupValues[2], it.groupValues[3], failures[it.groupValues[1]], testRun)
            }
            testSkippedLine.find(line)?.let {
                // Skipped Swift Testing tests get no duration, message or location.
                cases += TestCase(suite = "", name = it.groupValues[1], status = CaseStatus.SKIPPED)
            }
        }

        // Null rather than an empty result, so the caller can tell that nothing was parsed.
        if (cases.isEmpty()) return null
        return TestResults(cases, source = "xctest")
    }

    private fun buildTestCase(
        className: String,
        name: String,
        status: String,
        time: String,
        group: List<FailureInfo>?,
        testRun: TestRun,
    ): TestCase {
        // Any status other than passed or failed, in practice "skipped", maps to SKIPPED.
        val result = when (status) {
            "passed" -> CaseStatus.PASSED
            "failed" -> CaseStatus.FAILED
            else -> CaseStatus.SKIPPED
        }
        val firstFail = group?.firstOrNull()
        // All failure messages for the test are joined with newlines, and an empty join becomes
        // null; the message and the expected/actual pair are kept only for failed tests.
        val failDetail = group?.joinToString("\n") { messageText(it) }.orEmpty()
            .takeIf { it.isNotEmpty() }
        val expectedActual = if (result == CaseStatus.FAILED) {
            AssertionDiffParser.extractExpectedActual(failDetail)
        } else null
        val expected = expectedActual?.first
        val actual = expectedActual?.second
        val msg = if (result == CaseStatus.FAILED) failDetail else null
        // File and line come from the first recorded failure only.
        val relFile = firstFail?.let { testRun.relative(it.file) }
        // "0.002" gives 2 ms; NaN, infinity and negative values give null, and so does text like
        // "1.2.3" that the digit-and-dot pattern allows.
        val durationMs = time.toDoubleOrNull()
            ?.takeIf { kotlin.math.abs(it) <= Double.MAX_VALUE && it >= 0.0 }
            ?.let { (it * 1000).toLong() }
        return TestCase(
            suite = className.substringAfterLast('.'),
            name = name,
            status = result,
            message = msg,
            expected = expected,
            actual = actual,
            file = relFile,
            line = firstFail?.line,
            durationMs = durationMs,
        )
    }

    /**
     * Strips the -[ and ] wrapper and turns the space into a dot, so both XCTest spellings end up
     * as Class.method.
     */
    private fun normalizeName(name: String): String =
        name.removePrefix("-[").removeSuffix("]").replace(' ', '.')

    private fun messageText(info: FailureInfo): String = info.message

    private class FailureInfo(val file: String, val line: Int?, val message: String)

    companion object {
        private val testCaseLine =
            Regex("""Test Case '(-\[[^\]]+\]|[\w.]+)' (passed|failed|skipped) \(([\d.]+) seconds\)""")
        /**
         * Anchored at the line start, so a failure line only counts when the .swift path comes
         * first.
         */
        private val swiftErrorLine =
            Regex("""^(\S+\.swift):(\d+): error: (-\[[^\]]+\]|[\w.]+) : (.*)$""")
        /**
         * The lazy groups capture the name together with its parentheses, e.g. "addition()".
         */
        private val testFailedLine =
            Regex("""Test (\S+?\(.*?\)) (passed|failed) after ([\d.]+) seconds""")
        private val testSkippedLine =
            Regex("""Test (\S+?\(.*?\)) skipped""")
        private val testIssueLine =
            Regex("""Test (\S+?\(.*?\)) recorded an issue at (\S+?\.swift):(\d+):\d+: (.*)$""")
    }
}
