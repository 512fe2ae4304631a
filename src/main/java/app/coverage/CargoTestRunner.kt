/*
 * Recognizes `cargo test` command lines, builds narrowed argument lists that rerun one test or one
 * module path, and turns the test harness's plain-text console output into test cases.
 * parseResults strips ANSI codes and collects each test's `---- name stdout ----` body. It then
 * rejoins `test x ...` headers with status words that arrive on a later line, and matches the
 * finished result lines. For failed tests, the message, expected/actual diff and panic file/line
 * all come from that test's captured stdout. The companion regexes are shared by the parsing and
 * normalizing steps.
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
 * Detects `cargo test` runs and parses the plain-text harness output into per-
 * test cases (suite + name + pass/fail status).
 */
class CargoTestRunner : TestFramework {
    override val id = "cargo"
    override val label = "cargo test"

    override fun matches(command: TestCommand): Boolean {
        // Only the basename of the first argument is compared, so `/usr/bin/cargo test` also
        // matches, while an empty argument list returns false.
        val exe = command.args.getOrNull(0)?.substringAfterLast('/') ?: return false
        return exe == "cargo" && command.args.getOrNull(1) == "test"
    }

    override fun traceFor(command: TestCommand, words: TraceWords): TraceLaunch? =
        TraceLaunchFactory.lldbLaunch("cargo", command, words)

    override val isSupported = true

    val supportsRerun: Boolean = true

    override fun rerunArgsFor(command: TestCommand, testCase: TestCase, path: Path): List<String>? {
        // Without an explicit selector, empty parts are dropped before joining, so suite
        // "tests::math" and name "adds" give "tests::math::adds", and an empty suite gives just
        // the name.
        val selector = testCase.selector
            ?: listOf(testCase.suite, testCase.name).filter { it.isNotEmpty() }.joinToString("::")

        // Selectors that are blank, start with a dash or contain NUL yield null rather than an
        // argument list.
        if (selector.isBlank() || selector.startsWith("-") || selector.contains('\u0000')) return null
        val targetArgs = parseTestArgs(command, selector) ?: return null
        // For `cargo test -p core` and selector "a::b" this gives [cargo, test, -p, core, a::b,
        // --, --exact], with `--exact` passed through to the test harness.
        return targetArgs + listOf(selector, "--", "--exact")
    }

    override fun classArgsFor(command: TestCommand, selector: String, file: String, path: Path): List<String>? {
        if (selector.isBlank() || selector.startsWith("-") || selector.contains('\u0000')) return null
        // The trailing "::" limits the substring filter to tests under that module path instead of
        // any name that merely contains the selector.
        val targetArgs = parseTestArgs(command, selector + "::") ?: return null
        return targetArgs + listOf(selector + "::")
    }

    /**
     * Keeps cargo's own flags and drops the single positional filter. Returns null if the command
     * already has `--`, has more than one positional, or has a positional that the new selector
     * does not contain.
     */
    private fun parseTestArgs(command: TestCommand, selector: String): List<String>? {
        val rest = command.args.drop(2)
        val targetArgs = command.args.take(2).toMutableList()
        var positional: String? = null
        var i = 0
        while (i < rest.size) {
            val arg = rest[i]
            if (arg == "--") return null
            when {
                arg in valueOptions -> {
                    targetArgs.add(arg)
                    // An option that takes a value copies its following argument and skips it; if
                    // the option is the last argument, only the flag is kept.
                    rest.getOrNull(i + 1)?.let(targetArgs::add)
                    i++
                }
                !arg.startsWith("-") -> {
                    if (positional != null) return null
                    positional = arg
                }
                else -> targetArgs.add(arg)
            }
            i++
        }
        // An original filter "math" with selector "tests::math::adds" passes, while a filter "io"
        // returns null.
        if (positional != null && !selector.contains(positional)) return null
        return targetArgs
    }

    override fun parseResults(run: TestRun): TestResults? {
        val lines = run.console.lines().map(AssertionDiffParser::stripAnsi)
        val stdoutByTest = groupStdoutByTest(lines)
        val routed = normalizeLines(lines)
        val cases = routed.mapNotNull { line ->
            val m = testResultRegex.matchEntire(line) ?: return@mapNotNull null
            val full = m.groupValues[1]
            val status = when (m.groupValues[2]) {
                "ok" -> CaseStatus.PASSED
                "FAILED" -> CaseStatus.FAILED
                else -> CaseStatus.SKIPPED          // ignored
            }
            // A test without a stdout section gets an empty list, so it has no panic location,
            // message or diff.
            val stdout = stdoutByTest[full].orEmpty()
            val panic = stdout.asSequence().mapNotNull { panicRegex.find(it) }.firstOrNull()

            // Full failure text: drop through the `panicked at` line, then take
            // the lines up to a `note:` hint line.
            val failure = if (status == CaseStatus.FAILED) {
                val fromPanic = stdout.dropWhile { panicRegex.find(it) == null }
                fromPanic.drop(1).takeWhile { !it.startsWith("note:") }
                    .joinToString("\n").trim()
                    .ifEmpty { panic?.groupValues?.get(1) }
            } else null

            val diff = if (status == CaseStatus.FAILED)
                AssertionDiffParser.extractExpectedActual(stdout.joinToString("\n")) else null

            // "a::b::c" yields suite "a::b" and name "c"; a name without "::" gets an empty suite.
            TestCase(
                suite = full.substringBeforeLast("::", missingDelimiterValue = ""),
                name = full.substringAfterLast("::"),
                status = status,
                message = failure,
                expected = diff?.first,
                actual = diff?.second,
                file = panic?.groupValues?.get(2)?.let(run::relative),
                line = panic?.groupValues?.get(3)?.toIntOrNull()?.takeIf { it >= 1 },
            )
        }
        // Returns null when no result line matched, so the caller receives no empty result set.
        if (cases.isEmpty()) return null
        return TestResults(cases, source = id)
    }

    /** Joins a `test x ... ` header with its status when the status appears on a later line. */
    private fun normalizeLines(lines: List<String>): List<String> {
        val out = ArrayList<String>(lines.size)
        // Holds the name from a header whose status did not appear on the same line, for example
        // when test output was printed in between.
        var pending: String? = null
        for (line in lines) {
            val status = statusLineRegex.matchEntire(line)
            if (pending != null && status != null) {
                out += "test $pending ... ${line.trim()}"
                pending = null
                continue
            }
            if (testResultRegex.matches(line)) {
                pending = null
                out += line
                continue
            }
            // The summary line clears a pending header, so a later status line is not attached to
            // a stale test.
            if (line.startsWith("test result:")) pending = null
            val header = testHeaderRegex.matchEntire(line)
            if (header != null) pending = header.groupValues[1]
            out += line
        }
        return out
    }

    /** Group the `---- <test> stdout ----` bodies by full test path. */
    private fun groupStdoutByTest(lines: List<String>): Map<String, List<String>> {
        val map = LinkedHashMap<String, MutableList<String>>()
        var current: MutableList<String>? = null
        for (line in lines) {
            val header = stdoutHeaderRegex.matchEntire(line)
            when {
                header != null -> current = map.getOrPut(header.groupValues[1]) { mutableListOf() }
                // A body ends at the `failures:` list or at the summary line; lines before any
                // header are ignored.
                line == "failures:" || line.startsWith("test result:") -> current = null
                current != null -> current.add(line)
            }
        }
        return map
    }

    companion object {
        private val valueOptions = setOf(
            "--test",
            "--bin",
            "--example",
            "--bench",
            "-p",
            "--package",
            "--features",
            "-F",
            "--target",
            "--manifest-path",
            "-j",
            "--jobs",
            "--profile",
        )
        /**
         * The optional suffix accepts extras after a comma following the status word.
         */
        val testResultRegex = Regex("^test (\\S+) \\.\\.\\. (ok|FAILED|ignored)(?:,.*)?$")
        val testHeaderRegex = Regex("^test (\\S+) \\.\\.\\. .*$")
        /**
         * The status may be indented when it appears on its own line.
         */
        val statusLineRegex = Regex("^\\s*(ok|FAILED|ignored)(?:, .*)?$")

        private val stdoutHeaderRegex = Regex("^---- (\\S+) stdout ----$")

        // Matches `panicked at src/lib.rs:12:5:` as well as
        // `panicked at 'msg', src/lib.rs:12:5`.
        private val panicRegex = Regex("panicked at (?:'(.*)', )?([^\\s:']+):(\\d+):\\d+")
    }
}
