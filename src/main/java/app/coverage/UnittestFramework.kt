/*
 * Supports Python's unittest runner: it recognises commands that contain an adjacent "-m unittest"
 * pair, forces verbose output, builds rerun argument lists and parses the verbose console text
 * into TestCase results. parseResults first groups traceback lines under each FAIL/ERROR header.
 * It then matches the per-test result lines and joins the two by a "method dotted.name" key to
 * fill in the message, expected/actual values and file/line. Both rerun builders keep the
 * arguments up to the first "unittest" and append dotted selectors. They return null when any flag
 * follows that word.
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

/**
 * The `python -m unittest` test framework: it owns python -m unittest selectors and the -v TestResult text it parses.
 */
class UnittestFramework : TestFramework {
    override val id: String = "unittest"
    override val label: String = "unittest"

    override fun matches(command: TestCommand): Boolean {
        // Example: ["python","-m","unittest","discover"] contains the pair at index 1 and matches.
        return command.args.windowed(2).any { it == listOf("-m", "unittest") }
    }

    override val isSupported = true

    val live = false

    override fun prepareCommand(command: TestCommand, outputDir: Path): TestCommand {
        if ("-v" in command.args) return command
        // Index just past "unittest"; for ["python","-m","unittest","discover","-s","tests"] this
        // is 1+2=3.
        val unittest =
            command.args.windowed(2).indexOfFirst {
                it == listOf("-m", "unittest")
            } +
                2
        val insert =
            if (command.args.getOrNull(unittest) == "discover") unittest + 1 else unittest
        val args = command.args.take(insert) + "-v" + command.args.drop(insert)
        return command.copy(args = args)
    }

    override fun traceFor(command: TestCommand, words: TraceWords): TraceLaunch? =
        TraceLaunchFactory.pythonLaunch(command, words)

    override fun rerunArgsFor(
        command: TestCommand,
        testCase: TestCase,
        projectRoot: Path,
    ): List<String>? {
        // Uses the first "unittest" anywhere in the args; a value below 1 means it is absent or is
        // the very first argument.
        val modulePos = command.args.indexOf("unittest")
        val selector = testCase.selector ?: return null
        if (modulePos < 1 || selector.isBlank() || selector.startsWith('-') || selector.contains('\u0000')) return null
        // Any later flag, such as the "-s" in "discover -s tests", makes the command unsuitable
        // and yields null.
        if (command.args.drop(modulePos + 1).any { it.startsWith('-') }) return null
        // Arguments after "unittest" are dropped, so ["python","-m","unittest","tests"] with
        // selector "app.T.test_x" becomes ["python","-m","unittest","app.T.test_x"].
        return command.args.take(modulePos + 1) + selector
    }

    override fun rerunArgsForAll(
        command: TestCommand,
        testCases: List<TestCase>,
        projectRoot: Path,
    ): List<String>? {
        // The return inside the inline map lambda exits rerunArgsForAll itself, so one case that
        // cannot be rerun voids the whole list.
        val singles = testCases.map { rerunArgsFor(command, it, projectRoot) ?: return null }
        val first = singles.firstOrNull() ?: return null
        // Every single list shares the same prefix, so the first prefix plus each distinct
        // selector is enough; an empty input returns null.
        return first.dropLast(1) + singles.map { it.last() }.distinct()
    }

    override fun classArgsFor(
        command: TestCommand,
        selector: String,
        file: String,
        projectRoot: Path,
    ): List<String>? {
        val modulePos = command.args.indexOf("unittest")
        // Applies the same checks as rerunArgsFor to the given selector; file and projectRoot are
        // not consulted.
        if (modulePos < 1 || selector.isBlank() || selector.startsWith('-') || selector.contains('\u0000')) return null
        if (command.args.drop(modulePos + 1).any { it.startsWith('-') }) return null
        return command.args.take(modulePos + 1) + selector
    }

    override fun parseResults(run: TestRun): TestResults? {
        val lines = run.console.lines().map(AssertionDiffParser::stripAnsi)
        val outputByTest = groupOutputByTest(lines)
        // A per-test line ends with the status word, a verbose-result line from `python -m unittest -v`, like:
        //   test_divide (test_app.MathToolsTests.test_divide) ... ok
        // group1: method name; group2: full dotted name; group3: status word.
        // A test with a docstring has its name on one line and the docstring and status on the next.
        val results = lines.mapIndexedNotNull { i, line ->
            resultLinePattern.find(line)
                ?: if (testNamePattern.matches(line)) resultLinePattern.find("$line ${lines.getOrElse(i + 1) { "" }}") else null
        }
        // Output with no recognisable result line yields null rather than an empty TestResults.
        if (results.isEmpty()) return null

        val cases =
            results.map { match ->
                val method = match.groupValues[1]
                // Both "test_divide (app.T.test_divide)" and "test_divide (app.T)" give fullName
                // "app.T", so suite is "T" and selector is "app.T.test_divide".
                val fullName = match.groupValues[2].removeSuffix(".$method")
                // "FAIL", "ERROR" and "unexpected success" become FAILED; any "skipped ..." text,
                // such as "skipped 'slow'", becomes SKIPPED.
                val status =
                    when (match.groupValues[3]) {
                        "ok", "expected failure" -> CaseStatus.PASSED
                        else ->
                            if (match.groupValues[3].startsWith("skipped")) CaseStatus.SKIPPED else CaseStatus.FAILED
                    }
                // Built like the groupOutputByTest key, from the method and the unmodified dotted
                // name, so header and result line must show the same parenthesised text.
                val failureLines =
                    outputByTest["$method ${match.groupValues[2]}"].orEmpty()
                // Searching from the end picks the innermost "File ..., line N" traceback frame.
                val locationLine =
                    failureLines.findLastMapped { line ->
                        fileLinePattern.find(line)
                    }
                // The last non-indented, non-blank line is the exception line, for example
                // "AssertionError: 3 != 4".
                val message =
                    failureLines
                        .lastOrNull { it.isNotBlank() && !it.startsWith(" ") }
                        ?.trim()
                val expectedActual =
                    if (status == CaseStatus.FAILED) {
                        AssertionDiffParser.extractExpectedActual(message)
                    } else {
                        null
                    }
                TestCase(
                    suite = fullName.substringAfterLast('.'),
                    name = method,
                    status = status,
                    message = if (status == CaseStatus.FAILED) message else null,
                    expected = expectedActual?.first,
                    actual = expectedActual?.second,
                    file = locationLine?.groupValues?.get(1)?.let(run::relative),
                    line =
                        locationLine
                            ?.groupValues
                            ?.get(2)
                            ?.toIntOrNull()
                            ?.takeIf { it >= 1 },
                    selector = "$fullName.$method",
                )
            }
        return TestResults(cases, id)
    }

    /** Groups the output lines under each FAIL/ERROR header, keyed by "name dotted.path". */
    private fun groupOutputByTest(lines: List<String>): Map<String, List<String>> {
        // A repeated header reuses its existing list through getOrPut, so the output of both
        // blocks is appended together.
        val out = hashMapOf<String, MutableList<String>>()
        var open: MutableList<String>? = null
        lines.forEach { line ->
            val m = failureHeaderPattern.matchEntire(line)
            if (m != null) {
                open =
                    out.getOrPut("${m.groupValues[1]} ${m.groupValues[2]}") {
                        mutableListOf()
                    }
            } else if (line.startsWith("=====") || line.startsWith("Ran ")) {
                // A "=====" separator or the "Ran N tests" summary ends the current block; "-----"
                // dividers are skipped without closing it.
                open = null
            } else if (!line.startsWith("-----")) {
                open?.add(line)
            }
        }
        return out
    }

    /**
     * Returns the first non-null transform result, scanning from the last element towards the
     * first.
     */
    private fun <T, R> List<T>.findLastMapped(transform: (T) -> R?): R? {
        for (item in asReversed()) {
            transform(item)?.let { return it }
        }
        return null
    }

    private companion object {
        /**
         * The lazy (?:.*?) lets docstring text sit between the parenthesised name and the "... "
         * before the status word.
         */
        val resultLinePattern =
            Regex(
                """^(\w+) \(([\w.]+)\)(?:.*?)\.\.\. """ +
                    """(ok|FAIL|ERROR|skipped.*|expected failure|unexpected success)\s*$""",
            )
        /**
         * A line holding only a name and dotted path; parseResults joins it with the following
         * line to form one result line.
         */
        val testNamePattern = Regex("""^\w+ \([\w.]+\)\s*$""")
        val failureHeaderPattern = Regex("""^(?:FAIL|ERROR): (\w+) \(([\w.]+)\)\s*$""")
        /**
         * Captures the quoted path and the line number of a traceback frame line.
         */
        val fileLinePattern = Regex("""^\s*File "([^"]+)", line (\d+)""")
    }
}
