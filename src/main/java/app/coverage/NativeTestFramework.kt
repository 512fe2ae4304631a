/*
 * Recognises C/C++ test commands, builds argument lists that rerun one case or one suite, and
 * turns console output into test results. matches decides whether a command belongs here.
 * rerunArgsFor and classArgsFor check the names, then pass a filter to withFilter, which writes it
 * as a ctest "-R" regex or a "--gtest_filter" argument. parseResults reads the console once. It
 * remembers the gtest test opened by a RUN line so that test's output can become its failure
 * message, while ctest, catch2 and boost lines each give a case directly.
 */
package app.coverage

import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.report.CaseStatus
import com.altatix.unittests.report.TestCase
import com.altatix.unittests.report.TestResults
import com.altatix.unittests.report.TestRun
import com.altatix.unittests.trace.TraceLaunch
import com.altatix.unittests.trace.TraceWords
import java.nio.file.Path

class NativeTestFramework : TestFramework {
    override val id: String = "native"
    override val label: String = "C/C++ test"
    override val isSupported = true

    val traceable: Boolean = true
    /**
     * Every matching command, ctest ones included, gets the same lldb launch tagged "gtest".
     */
    override fun traceFor(command: TestCommand, traceWords: TraceWords): TraceLaunch? = TraceLaunchFactory.lldbLaunch("gtest", command, traceWords)

    override fun matches(command: TestCommand): Boolean {
        if (command.args.isEmpty()) return false
        // Only the executable's base name is compared, so "/usr/bin/ctest" becomes "ctest".
        val first = command.args[0].substringAfterLast('/')
        // A NUL or blank executable name never matches. Otherwise the command matches on a cmake
        // toolchain, a ctest executable, or any "--gtest_" argument.
        return first.isNotBlank() &&
            !first.contains('\u0000') &&
            (command.toolchain == "cmake" || first == "ctest" || command.args.any { it.startsWith("--gtest_") })
    }

    override fun rerunArgsFor(command: TestCommand, testCase: TestCase, path: Path): List<String>? {
        if (command.args.isEmpty()) return null
        val suite = testCase.suite.trim()
        val name = testCase.name.trim()
        // Returning null means the case cannot be rerun. An empty suite is allowed, but a
        // non-empty one must pass the same checks as the name.
        if (name.isBlank() || hasUnsafeChars(name) || suite.isNotEmpty() && hasUnsafeChars(suite)) return null
        // Without a suite, or under ctest whose tests have none, the filter is the bare name,
        // otherwise e.g. "Math.Add".
        val ctest = command.args[0].substringAfterLast('/') == "ctest"
        // For gtest args ["./tests", "--gtest_filter=*"] and case Math/Add, the result is
        // ["./tests", "--gtest_filter=Math.Add"].
        return withFilter(command, suite.takeIf { it.isNotEmpty() && !ctest }?.let { "$suite.$name" } ?: name)
    }

    override fun classArgsFor(command: TestCommand, className: String, file: String, path: Path): List<String>? {
        if (command.args.isEmpty()) return null
        val filter = className.trim()
        // The file is only checked for ".." segments and is not otherwise used.
        if (filter.isBlank() || hasUnsafeChars(filter) || hasPathTraversal(file)) return null
        // gtest gets "Math.*" to select every case in the suite, while ctest uses the name as a
        // regex.
        return withFilter(command, if (command.args[0].substringAfterLast('/') == "ctest") filter else "$filter.*")
    }

    override fun parseResults(run: TestRun): TestResults? {
        val cases = mutableListOf<TestCase>()
        val outputByTest = mutableMapOf<String, MutableList<String>>()
        var currentTest: String? = null
        run.console.lines().map { AssertionDiffParser.stripAnsi(it) }.forEach { raw ->
            val line = raw.trimEnd('\r')
            val start = RUN_PATTERN.matchEntire(line)
            if (start != null) currentTest = "${start.groupValues[1]}.${start.groupValues[2]}"
            val result = RESULT_PATTERN.matchEntire(line)
            // gtest's closing summary lists each failed test again, with no RUN line before it and no time.
            if (result != null && currentTest == null && result.groupValues[4].isEmpty()) return@forEach
            if (result != null) {
                val status = when (result.groupValues[1]) {
                    "OK" -> CaseStatus.PASSED
                    "SKIPPED" -> CaseStatus.SKIPPED
                    else -> CaseStatus.FAILED
                }
                val suite = result.groupValues[2]
                val name = result.groupValues[3]
                val id = "$suite.$name"
                // With no "(N ms)" group the duration is null, and negative values are clamped to
                // zero.
                val durationMs = result.groupValues[4].toLongOrNull()?.coerceAtLeast(0)
                // The collected output is removed on every result line, but it becomes detail only
                // for failed cases, and its first line becomes the message.
                val detail = outputByTest.remove(id)?.joinToString("\n")?.takeIf { status == CaseStatus.FAILED && it.isNotBlank() }
                cases += TestCase(
                    suite = suite,
                    name = name,
                    status = status,
                    message = detail?.lineSequence()?.firstOrNull(),
                    durationMs = durationMs,
                    selector = id,
                )
                // Clearing the current test keeps later untagged lines from being attached to a
                // finished test.
                currentTest = null
                return@forEach
            }
            val cTest = CTEST_PATTERN.matchEntire(line)
            if (cTest != null) {
                val name = cTest.groupValues[1].trim()
                // Any status other than "Passed", which here means "***Failed", counts as failed.
                val status = if (cTest.groupValues[2].equals("Passed", ignoreCase = true)) CaseStatus.PASSED else CaseStatus.FAILED
                // ctest reports seconds, so "0.25" becomes 250 ms.
                val durationMs = cTest.groupValues[3].toDoubleOrNull()?.times(1000.0)?.toLong()?.coerceAtLeast(0)
                if (name.isNotEmpty()) {
                    cases += TestCase(suite = "ctest", name = name, status = status, durationMs = durationMs, selector = name)
                }
                return@forEach
            }
            val catch2 = CATCH2_PATTERN.matchEntire(line)
            if (catch2 != null) {
                val name = catch2.groupValues[1].trim()
                if (name.isNotEmpty()) {
                    // The catch2 and boost patterns only match "OK" lines, so these cases are
                    // always passed.
                    cases += TestCase(suite = "catch2", name = name, status = CaseStatus.PASSED, selector = name)
                }
                return@forEach
            }
            val boost = BOOST_PATTERN.matchEntire(line)
            if (boost != null) {
                val name = boost.groupValues[1].trim()
                if (name.isNotEmpty()) {
                    cases += TestCase(suite = "boost", name = name, status = CaseStatus.PASSED, selector = name)
                }
                return@forEach
            }
            // Output lines between RUN and the result line belong to the running test
            val active = currentTest
            // Lines starting with "[" are gtest markers and are not kept as test output.
            if (active != null && line.isNotBlank() && !line.startsWith("[")) {
                outputByTest.getOrPut(active) { mutableListOf() } += line.trim()
            }
        }
        // Null signals that no line was recognised, and the source is this framework's id,
        // "native".
        return if (cases.isEmpty()) null else TestResults(cases = cases, source = id)
    }

    private fun withFilter(command: TestCommand, filter: String): List<String> = if (command.args[0].substringAfterLast('/') == "ctest") {
        // Drop every existing "-R" together with the argument following it
        val kept = buildList {
            var index = 0
            while (index < command.args.size) {
                if (command.args[index] == "-R") {
                    // This skips "-R" and its value. A trailing "-R" with no value moves the index
                    // past the end and ends the loop.
                    index += 2
                    continue
                }
                add(command.args[index])
                index++
            }
        }
        // CMake's regex takes a backslash before each special character, not \Q...\E quoting.
        kept + listOf("-R", filter.replace(Regex("""[\\^$.|?*+()\[\]{}]"""), """\\$0"""))
    } else {
        // Any earlier gtest filter is dropped, so exactly one filter follows the original
        // arguments.
        command.args.filterNot { it.startsWith("--gtest_filter=") } + "--gtest_filter=$filter"
    }

    /**
     * A leading "-" would be read as an option, and dots or slashes could reach outside the test
     * name, so such names are refused.
     */
    private fun hasUnsafeChars(value: String): Boolean = value.contains('\u0000') || value.startsWith("-") || value.contains("..") || '/' in value || '\\' in value
    /**
     * Only a whole ".." path segment counts here, so "a..b" is accepted.
     */
    private fun hasPathTraversal(value: String): Boolean = value.contains('\u0000') || value.split('/', '\\').contains("..")

    companion object Defaults {
        private val RUN_PATTERN = Regex("^\\[\\s*RUN\\s*]\\s+([^.\\s]+)\\.(\\S+)\\s*$")
        // Group 4 holds the optional millisecond count, which summary lines leave empty.
        private val RESULT_PATTERN = Regex("^\\[\\s*(OK|FAILED|SKIPPED)\\s*]\\s+([^.\\s]+)\\.(\\S+)(?:\\s*\\((\\d+)\\s*ms\\))?.*$")
        // Matches lines such as "1/3 Test #1: Add ...... Passed 0.01 sec".
        private val CTEST_PATTERN = Regex("^\\s*\\d+/\\d+\\s+Test\\s+#\\d+:\\s+(\\S+)\\s+\\.+\\s*(Passed|\\*\\*\\*Failed)\\s+(\\d+(?:\\.\\d+)?)\\s+sec.*$")
        private val CATCH2_PATTERN = Regex("^\\[catch2]\\s+(.+?)\\s+\\.\\.\\.\\s+OK\\s*$")
        private val BOOST_PATTERN = Regex("^\\[boost]\\s+(\\S+)\\s+\\.\\.\\.\\s+OK\\s*$")
    }
}
