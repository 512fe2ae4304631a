package app.coverage

import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.coverage.CoverageLaunch
import com.altatix.unittests.report.CaseStatus
import com.altatix.unittests.report.TestCase
import com.altatix.unittests.report.TestResults
import com.altatix.unittests.report.TestRun
import com.altatix.unittests.trace.TraceWords
import java.nio.file.Path

/** Adapts `go test`: `-v` output parsing, coverprofile, trace launches. */
internal class GoTestAdapter : TestFramework {
    override val id = "go"
    override val label = "Go test"
    override val coverageLaunch = CoverageLaunch(listOf("-coverprofile={out}/go.coverprofile"), "{out}/go.coverprofile")
    override val isSupported = true

    val traceable = true
    override fun traceFor(command: TestCommand, words: TraceWords) = TraceLaunchFactory.goLaunch(command, words)

    override fun matches(command: TestCommand): Boolean {
        return command.args.size >= 2 && command.args[0].substringAfterLast('/') == "go" && command.args[1] == "test"
    }

    /**
     * Forces verbose per-test output so [parseResults] can parse the results; the
     * command is returned unchanged when `-v` is already present.
     */
    override fun prepareCommand(command: TestCommand, path: Path): TestCommand {
        if (command.args.contains("-v")) return command
        val newArgs = command.args.take(2) + "-v" + command.args.drop(2)
        return command.copy(args = newArgs)
    }

    override fun rerunArgsFor(command: TestCommand, tc: TestCase, path: Path): List<String>? {
        // A suite starting with '-' would be read by go test as a flag, so such cases and names
        // containing NUL get no rerun command.
        if (tc.suite.isBlank() || tc.suite.startsWith('-') || tc.suite.contains('\u0000')) return null
        if (tc.name.isBlank() || tc.name.contains('\u0000')) return null
        // Extra flags on the original command cannot be carried into the rerun, so any flag after
        // "go test" disables it.
        if (command.args.drop(2).any { it.startsWith('-') }) return null

        val pattern = toPathPattern(tc.name)
        // Only the top-level function name decides benchmark or fuzz mode; subtest segments after
        // '/' are ignored.
        val leafName = tc.name.substringBefore('/')

        return when {
            // "-run ^$" matches no test, so only the selected benchmark or fuzz target runs.
            leafName.startsWith("Benchmark") -> listOf(
                "go", "test", "-bench", pattern, "-benchmem", "-run", "^$", tc.suite,
            )
            leafName.startsWith("Fuzz") -> listOf(
                "go", "test", "-fuzz", pattern, "-fuzztime", "30s", "-run", "^$", tc.suite,
            )
            else -> listOf("go", "test", "-run", pattern, tc.suite)
        }
    }

    override fun classArgsFor(command: TestCommand, className: String, file: String, path: Path): List<String>? {
        val trailing = command.args.drop(2)
        // The package is the last non-flag argument, or "." when none is given.
        val pkg = trailing.lastOrNull { !it.startsWith('-') } ?: "."
        val funcName = className.substringAfterLast('.').substringAfterLast('$')
        if (funcName.isBlank() || funcName.contains('\u0000')) return null
        if (trailing.any { it.startsWith('-') }) return null
        return if (funcName.startsWith("Benchmark")) {
            listOf("go", "test", "-bench", toPathPattern(funcName), "-benchmem", "-run", "^\$", pkg)
        } else {
            listOf("go", "test", "-run", toPathPattern(funcName), pkg)
        }
    }

    override fun rerunArgsForAll(command: TestCommand, tests: List<TestCase>, path: Path): List<String>? {
        if (tests.size == 1) return rerunArgsFor(command, tests.single(), path)

        // All cases must share one package, because a single command can name only one.
        val suite = tests.map { it.suite }.distinct().singleOrNull() ?: return null
        // go test splits a -run pattern on '/' per subtest level, so subtest names cannot be
        // joined into one alternation.
        if (tests.any { it.name.contains('/') }) return null
        // The first case goes through the same suite and flag checks as a single rerun.
        if (rerunArgsFor(command, tests.first(), path) == null) return null
        // Benchmarks run only through -bench; the other cases stay with -run.
        val (benchmarks, others) = tests.map { it.name }.distinct().partition { it.startsWith("Benchmark") }
        val alternation = others.joinToString("|") { toRunPattern(it) }
        if (benchmarks.isEmpty()) return listOf("go", "test", "-run", alternation, suite)
        return listOf("go", "test", "-bench", benchmarks.joinToString("|") { toRunPattern(it) }, "-benchmem", "-run", alternation.ifEmpty { "^$" }, suite)
    }

    /** `-run` matches a regex, so literal names (e.g. `foo(bar)`) must be escaped. */
    private fun toRunPattern(name: String): String = "^" + Regex.escape(name) + "$"

    override fun parseResults(run: TestRun): TestResults? {
        val results = mutableListOf<TestCase>()
        val failureOutput = mutableMapOf<String, MutableList<String>>()
        var currentTestName: String? = null
        // Index of the first result not yet given a package; the "ok"/"FAIL" summary line follows
        // that package's tests.
        var packageStartIndex = 0

        val lines = run.console.lines().map { AssertionDiffParser.stripAnsi(it) }

        for (line in lines) {
            runPattern.matchEntire(line)?.let { match ->
                currentTestName = match.groupValues[2]
            }

            failurePattern.matchEntire(line)?.let { match ->
                val name = currentTestName ?: return@let
                // File:line output before any RUN or CONT line has no test to attach to and is
                // dropped.
                failureOutput.getOrPut(name) { mutableListOf() }.add(match.value.trim())
            }

            resultPattern.matchEntire(line)?.let { match ->
                val testName = match.groupValues[2]
                val failureLines = failureOutput.remove(testName).orEmpty()
                // Stored lines are trimmed, so four spaces are added back to satisfy the leading
                // whitespace failurePattern requires.
                val failureRaw = failureLines.firstNotNullOfOrNull { failurePattern.matchEntire("    $it") }

                val status = when (match.groupValues[1]) {
                    "PASS" -> CaseStatus.PASSED
                    "FAIL" -> CaseStatus.FAILED
                    else -> CaseStatus.SKIPPED
                }

                val stackTrace = failureLines.mapNotNull {
                    failurePattern.matchEntire("    $it")?.groupValues?.get(3)
                }.joinToString("\n").ifEmpty { null }

                val (expected, actual) = (if (status == CaseStatus.FAILED)
                    AssertionDiffParser.extractExpectedActual(stackTrace) else null) ?: (null to null)

                val sourceFile = failureRaw?.groupValues?.get(1)

                val lineNumber = failureRaw?.groupValues?.get(2)?.toIntOrNull()?.takeIf { it >= 1 }

                val rawDurationMs = match.groupValues[3].toDoubleOrNull()
                // go test reports seconds, e.g. "(0.25s)" becomes 250 ms; non-finite or negative
                // values give no duration.
                val durationMs = rawDurationMs?.takeIf { it.isFinite() && it >= 0.0 }?.let { (it * 1000).toLong() }

                results += TestCase(
                    suite = "",
                    name = testName,
                    status = status,
                    message = if (status == CaseStatus.FAILED) stackTrace else null,
                    expected = expected,
                    actual = actual,
                    file = sourceFile,
                    line = lineNumber,
                    durationMs = durationMs,
                )
            }

            benchmarkPattern.matchEntire(line)?.let { match ->
                val name = match.groupValues[1].replace(Regex("-[0-9]+$"), "")
                val metrics = match.groupValues[2].trim().ifEmpty { null }
                // Benchmark metrics are kept in the message; a benchmark line is always
                // recorded as passed.
                results += TestCase(suite = "", name = name, status = CaseStatus.PASSED, message = metrics)
            }

            packagePattern.matchEntire(line)?.let { match ->
                val pkg = match.groupValues[2]
                for (i in packageStartIndex until results.size) {
                    results[i] = results[i].copy(suite = pkg)
                }
                packageStartIndex = results.size
            }
        }

        // No parsed cases yields null rather than empty results.
        if (results.isEmpty()) return null

        return TestResults(results, id)
    }

    private companion object {
        val runPattern = "^=== (RUN|CONT)\\s+(\\S+)\\s*\$".toRegex()
        val resultPattern = "^\\s*--- (PASS|FAIL|SKIP): (\\S+) \\(([\\d.]+)s\\)\\s*\$".toRegex()
        val failurePattern = "^\\s+([\\w./-]+\\.go):(\\d+): (.*)\$".toRegex()
        val benchmarkPattern = "^(Benchmark\\S+)\\s+(\\d+\\s+.+ns/op.*)\$".toRegex()
        val packagePattern = "^(ok|FAIL)\\s+(\\S+)(?:\\s+.*)?\$".toRegex()

        /**
         * Splits a `/`-joined Go test name into anchored, escaped regex segments,
         * with spaces in each segment replaced by `_`.
         */
        fun toPathPattern(name: String): String =
            name.split('/').joinToString("/") { toSegmentPattern(it) }

        /**
         * go test renders spaces in subtest names as '_', e.g. "TestA/has space" becomes
         * "^TestA$/^has_space$".
         */
        private fun toSegmentPattern(segment: String): String =
            "^" + Regex.escape(segment.replace(' ', '_')) + "$"
    }
}
