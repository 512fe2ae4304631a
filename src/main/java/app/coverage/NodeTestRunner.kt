package app.coverage

import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.report.TestCase
import com.altatix.unittests.report.TestResults
import com.altatix.unittests.report.TestRun
import com.altatix.unittests.trace.TraceLaunch
import com.altatix.unittests.trace.TraceWords
import java.nio.file.Files
import java.nio.file.Path

/**
 * Adapter for Node's built-in test runner (`node --test`).
 *
 * It adds a JUnit XML reporter and a spec reporter on stdout, parses the JUnit report
 * into per-test results, and narrows reruns with Node's `--test-name-pattern` flag.
 */
internal class NodeTestRunner : TestFramework {

    override val id = "node"

    override val label = "node:test"

    override val isSupported = true

    override fun matches(command: TestCommand): Boolean {
        val executable = command.args.firstOrNull()?.substringAfterLast('/')
        return executable == "node" && "--test" in command.args
    }

    override fun prepareCommand(command: TestCommand, out: Path): TestCommand {
        val testFlagIndex = command.args.indexOf("--test")
        val reporterArgs = listOf(
            "--test-reporter=junit",
            "--test-reporter-destination=${out.resolve(REPORT_FILE)}",
            "--test-reporter=spec",
            "--test-reporter-destination=stdout"
        )
        val preparedArgs = command.args.take(testFlagIndex + 1) +
            reporterArgs +
            command.args.drop(testFlagIndex + 1)
        return command.copy(args = preparedArgs)
    }

    override fun traceFor(command: TestCommand, words: TraceWords): TraceLaunch? =
        TraceLaunchFactory.nodeLaunch(command, words)

    override fun parseResults(run: TestRun): TestResults? {
        val report = run.out.resolve(REPORT_FILE).takeIf { Files.isRegularFile(it) } ?: return null
        val resolvedResults = JUnitXml.parseReport(report, run::relative, true) ?: return null
        val results = resolvedResults.map { result ->
            result.copy(displayName = testDisplayName(result))
        }
        return TestResults(results, "junit-xml", listOf(report.toString()))
    }

    private fun nameFilter(tc: TestCase): String? {
        val name = testDisplayName(tc)
        if (name.isBlank() || '\u0000' in name) return null
        return "^${escapeRegex(name)}$"
    }

    override fun rerunArgsFor(command: TestCommand, tc: TestCase, root: Path): List<String>? {
        val file = tc.file?.takeIf { it.isNotBlank() && '\u0000' !in it } ?: return null
        val filter = nameFilter(tc) ?: return null
        return narrowedArgs(command, filter, file, root)
    }

    override fun classArgsFor(command: TestCommand, suiteName: String, file: String, root: Path): List<String>? {
        if (suiteName.isBlank() || '\u0000' in suiteName || file.isBlank() || '\u0000' in file) return null
        val filter = "^${escapeRegex(suiteName)} "
        return narrowedArgs(command, filter, file, root)
    }

    private fun hasNoNameFilter(command: TestCommand): Boolean = command.args.none {
        it.startsWith("--test-name-pattern") || it.startsWith("--test-skip-pattern")
    }

    /**
     * Keeps the arguments up to `--test`, then adds the name pattern and the target file.
     * Returns null if the command already filters by name or the target resolves outside [root].
     */
    private fun narrowedArgs(command: TestCommand, filter: String, target: String, root: Path): List<String>? {
        val safeTarget = try {
            root.resolve(target).normalize()
        } catch (_: Throwable) {
            null
        }?.takeIf { it.startsWith(root) } ?: return null
        if (!hasNoNameFilter(command)) return null
        val testFlagIndex = command.args.indexOf("--test")
        val runnerArgs = command.args.take(testFlagIndex + 1)
        val filterArgs = listOf(
            "--test-name-pattern=$filter",
            safeTarget.toString()
        )
        return runnerArgs + filterArgs
    }

    private fun testDisplayName(tc: TestCase): String {
        // A selector without '#' is used as is; otherwise the suite (dots as spaces, "test" dropped) and the name are joined.
        val selector = tc.selector?.takeUnless { '#' in it }
        if (selector != null) return selector
        val suite = tc.suite.takeUnless { it == "test" }?.replace('.', ' ').orEmpty()
        return listOf(suite, tc.name).filter { it.isNotEmpty() }.joinToString(" ")
    }

    /** Escape regex meta-characters individually. */
    private fun escapeRegex(value: String): String = buildString {
        for (character in value) {
            if (character in REGEX_META) append('\\')
            append(character)
        }
    }

    private companion object {
        const val REPORT_FILE = "node-test.xml"

        const val REGEX_META = ".*+?^\${}()|[]\\/"
    }
}
