/*
 * Adapts `playwright test` commands for the coverage runner. It finds the command, adds list and
 * JSON reporters, points the JSON report at a file in the run directory, and reads that file back
 * into test results. Rerun, line-targeted and snapshot-update commands keep the launcher and
 * `test` plus allow-listed options. They then append `file:line` locations and, where titles are
 * known, a `--grep` alternation. Each builder returns null as soon as an argument, title or path
 * cannot be carried over as checked.
 */
package app.coverage

import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.report.TestCase
import com.altatix.unittests.report.TestResults
import com.altatix.unittests.report.TestRun
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.invariantSeparatorsPathString

/**
 * [TestFramework] for `playwright test` runs.
 *
 * [buildGrepArgs] re-parses the command's options against the allow-lists below and returns null
 * on anything it does not recognise.
 */
class PlaywrightAdapter : TestFramework {

    override val id = "playwright"
    override val label = "Playwright"

    /**
     * Matches when an argument's last path segment is `playwright` and the next argument is
     * `test`, as in `node_modules/.bin/playwright test`.
     */
    override fun matches(command: TestCommand) = indexOfPlaywright(command.args) >= 0

    override val isSupported = true

    /**
     * The list reporter keeps console output. The json reporter writes the file named by
     * environmentFor, which parseResults later looks for under `run.out`.
     */
    override fun prepareCommand(command: TestCommand, dir: Path): TestCommand =
        command.copy(args = command.args + "--reporter=list,json")

    override fun environmentFor(command: TestCommand, dir: Path): Map<String, String> {
        // Both env names point at the same report file.
        val out = dir.resolve(OUTPUT_FILE).toString()
        return mapOf("PLAYWRIGHT_JSON_OUTPUT_FILE" to out, "PLAYWRIGHT_JSON_OUTPUT_NAME" to out)
    }

    override fun rerunArgsFor(command: TestCommand, testCase: TestCase, dir: Path): List<String>? =
        buildGrepArgs(command, listOf(testCase), dir)

    override fun rerunArgsForAll(command: TestCommand, testCases: List<TestCase>, dir: Path): List<String>? =
        if (testCases.isEmpty()) null else buildGrepArgs(command, testCases, dir)

    override fun classArgsFor(command: TestCommand, title: String, file: String, dir: Path): List<String>? =
        null

    override fun classArgsForLine(
        command: TestCommand,
        title: String,
        file: String,
        line: Int,
        dir: Path,
    ): List<String>? {
        if (title.isBlank() || title.contains('\u0000')) return null
        val prefix = extractPlaywrightArgs(command) ?: return null
        // The title is only validated. The run is narrowed by `file:line` alone.
        val location = buildLocation(file, line, dir) ?: return null
        return prefix + location
    }

    override fun snapshotUpdateArgsFor(command: TestCommand, testCase: TestCase, dir: Path): List<String>? {
        // A null from the rerun builder propagates, so snapshots are only updated for a command
        // that could be rebuilt.
        val grep = rerunArgsFor(command, testCase, dir) ?: return null
        return grep + "--update-snapshots"
    }

    override fun parseResults(run: TestRun): TestResults? {
        val report = run.out.resolve(OUTPUT_FILE)
        if (!Files.isRegularFile(report)) return null
        // Paths in the report are made relative through `run.relative`. A parse failure yields no
        // results.
        val results = PlaywrightReportParser.parse(report) { run.relative(it) } ?: return null
        return TestResults(
            cases = results,
            source = "js-json",
            sourceFiles = listOf(report.toString()),
        )
    }

    private fun buildGrepArgs(command: TestCommand, tests: List<TestCase>, dir: Path): List<String>? {
        val prefix = extractPlaywrightArgs(command) ?: return null
        val locations = tests.map { test ->
            val path = test.file ?: return null
            val line = test.line ?: return null
            buildLocation(path, line, dir) ?: return null
        }
        val titles = tests.map { test ->
            val title = test.name
            if (title.isBlank() || title.contains('\u0000')) return null
            title
        }
        return prefix +
            locations.distinct() +
            ("--grep=" + titles.distinct().joinToString("|") { escapeRegex(it) })
    }

    private fun extractPlaywrightArgs(command: TestCommand): List<String>? {
        val marker = indexOfPlaywright(command.args)
        if (marker < 0) return null
        val options = mutableListOf<String>()
        for (arg in command.args.drop(marker + 2)) {
            if (arg.contains('\u0000')) return null
            if (!arg.startsWith("-")) continue // Positional filters are left out.
            if (arg.startsWith("--") && '=' in arg) {
                // Listed options select or split tests, so a command carrying one is rejected.
                // Other `--name=value` options such as `--workers=2` are kept.
                if (arg.substringBefore('=') in VALUE_OPTIONS) return null
                options += arg
            } else if (arg in FLAG_OPTIONS) {
                options += arg
            } else {
                return null // Unknown options and separate-value options may change semantics.
            }
        }
        return command.args.take(marker + 2) + options
    }

    /**
     * `file:line` for [file] resolved under the real path of [dir], or null if [file] is blank,
     * contains NUL, [line] is below 1 or the path resolves outside [dir].
     */
    private fun buildLocation(file: String, line: Int, dir: Path): String? {
        if (file.isBlank() || file.contains('\u0000') || line < 1) return null
        val root = try {
            // `toRealPath` resolves symlinks so the prefix check compares real paths. If it fails,
            // for example because the directory is missing, the path is used as given.
            dir.toRealPath()
        } catch (e: IOException) {
            dir
        }
        // `resolve` can throw on an invalid path string, which becomes null. `normalize` folds
        // `..` segments before the containment check.
        val absolute = runCatching { root.resolve(file).normalize() }.getOrNull() ?: return null
        // Never emit a path outside the project: it must not escape cwd as a leading ../.
        if (!absolute.startsWith(root)) return null
        return PathNormalizer.normalize(absolute.invariantSeparatorsPathString) + ":" + line
    }

    private fun indexOfPlaywright(args: List<String>): Int =
        (0 until args.size - 1).firstOrNull {
            args[it].substringAfterLast('/') == "playwright" && args[it + 1] == "test"
        } ?: -1

    private fun escapeRegex(text: String): String = buildString {
        for (c in text) {
            // Escaping `|` keeps a title from splitting the alternation. For example, `a.b (x)`
            // becomes `a\.b \(x\)`.
            if (c in "\\^\$.*+?()[]{}|/") append('\\')
            append(c)
        }
    }

    private companion object {
        /**
         * Shared by environmentFor and parseResults, so both name the same report.
         */
        const val OUTPUT_FILE = "playwright.json"

        /**
         * Checked only in `--name=value` form. A space-separated value reaches the unknown-option
         * branch and is rejected there.
         */
        val VALUE_OPTIONS = setOf(
            "--grep",
            "--grep-invert",
            "--shard",
            "--test-list",
            "--test-list-invert",
            "--last-failed-file",
            "--only-changed",
        )

        /**
         * Matched exactly, so any other bare flag rejects the command.
         */
        val FLAG_OPTIONS = setOf(
            "--headed",
            "--forbid-only",
            "--fully-parallel",
            "--no-deps",
            "--pass-with-no-tests",
            "--quiet",
            "--ignore-snapshots",
            "--fail-on-flaky-tests",
            "-x",
        )
    }
}
