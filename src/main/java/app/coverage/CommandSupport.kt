/*
 * Builds a one-test rerun command for Jest and Vitest, and turns their JSON report into test
 * cases. rerunArgs narrows an existing command by appending the test's file and an anchored name
 * pattern. parseJsonReport walks testResults and then each entry's assertionResults, mapping
 * status, location and duration, and passes the joined failure text to AssertionDiffParser for the
 * message and the expected and actual values. JsonReportParser wraps the parser as a
 * TestCaseReader that throws on an unreadable report.
 */
package app.coverage

import com.altatix.client.Json
import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.report.CaseStatus
import com.altatix.unittests.report.TestCase
import com.altatix.unittests.report.TestRun
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode

/** What Jest and Vitest share: the command that runs one test, and their JSON report. */
internal object CommandSupport {
    /**
     * The command's args narrowed to one test: its file and a full-name pattern. Null when the
     * case has no file, the file lies outside [root], or the command already filters by name.
     */
    fun rerunArgs(command: TestCommand, test: TestCase, root: Path, tool: String): List<String>? {
        // Null when [tool] is not among the args, or when a -t or --testNamePattern filter is
        // already present, so the new pattern never joins an existing one.
        if (tool !in command.args || command.args.any { it == "-t" || it.startsWith("--testNamePattern") }) return null
        val file = test.file?.takeIf { it.isNotBlank() } ?: return null
        // Resolving can throw on a malformed path; the startsWith check drops files that normalize
        // outside root, such as "../x.test.ts".
        val target = runCatching { root.resolve(file).normalize() }.getOrNull()?.takeIf { it.startsWith(root) } ?: return null
        // A selector holding '#' is ignored; the fallback joins the non-empty parts of suite and
        // name, so suite "" and name "adds" give "adds".
        val fullName = test.selector?.takeUnless { '#' in it } ?: listOf(test.suite, test.name).filter { it.isNotEmpty() }.joinToString(" ")
        // The name is escaped and anchored, so "a.b (x)" becomes ^a\.b \(x\)$ and matches only
        // that full name.
        return command.args + target.toString() + "--testNamePattern=^${escape(fullName)}$"
    }

    /** Cases of a Jest-style JSON report (Jest's --json, Vitest's json reporter); null when unreadable. */
    fun parseJsonReport(file: Path, relative: (String) -> String): List<TestCase>? {
        val root =
            try {
                Json.mapper.readTree(Files.readString(file))
            } catch (e: IOException) {
                return null
            } catch (e: JacksonException) {
                return null
            }
        // A report without a testResults array counts as unreadable (null), not as an empty run.
        val results = root.get("testResults")?.takeIf { it.isArray } ?: return null
        return results.flatMap { result ->
            val path = result.text("name")?.let(relative)
            result.get("assertionResults")?.takeIf { it.isArray }.orEmpty().map { test ->
                val owners = test.get("ancestorTitles")?.takeIf { it.isArray }.orEmpty().mapNotNull { it.takeIf { n -> n.isString }?.asString() }
                val name = test.text("title").orEmpty()
                val failure = test.get("failureMessages")?.takeIf { it.isArray }.orEmpty()
                    .mapNotNull { it.takeIf { n -> n.isString }?.asString() }.joinToString("\n").ifEmpty { null }
                val diff = AssertionDiffParser.extractExpectedActual(failure)
                TestCase(
                    suite = owners.joinToString(" "),
                    name = name,
                    status = when (test.text("status")) {
                        "passed" -> CaseStatus.PASSED
                        "failed" -> CaseStatus.FAILED
                        else -> CaseStatus.SKIPPED
                    },
                    message = AssertionDiffParser.extractMessage(failure),
                    expected = diff?.first,
                    actual = diff?.second,
                    file = path,
                    line = test.get("location")?.get("line")?.takeIf { it.isNumber }?.asInt(),
                    durationMs = test.get("duration")?.takeIf { it.isNumber }?.asLong(),
                    selector = (owners + name).joinToString(" "),
                    snapshot = failure?.contains("Snapshot") == true,
                )
            }
        }
    }

    private fun JsonNode.text(name: String): String? = get(name)?.takeIf { it.isString }?.asString()

    private fun JsonNode?.orEmpty(): List<JsonNode> = this?.toList().orEmpty()

    /**
     * Prefixes each regex metacharacter and '/' with a backslash; $0 is the whole match.
     */
    private fun escape(value: String): String = value.replace(Regex("""[.*+?^${'$'}{}()|\[\]\\/]"""), """\\$0""")
}

/** Reads a `.json` report written by Jest or Vitest. */
class JsonReportParser : TestCaseReader {
    /**
     * requireNotNull throws IllegalArgumentException when the report is missing or unreadable.
     */
    override fun readTestCases(path: Path, run: TestRun): List<TestCase> =
        requireNotNull(CommandSupport.parseJsonReport(path, run::relative)) { "Invalid JSON test report." }
}
