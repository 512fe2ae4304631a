/*
 * Reads a Playwright JSON report from disk and turns each test under each spec into a flat
 * TestCase. parse reads the tree and walks the nested suites with collectSpecs, collecting
 * TestEntry records that carry the suite titles gathered on the way down. It then maps each entry
 * through toTestCase. Before mapping, one pass over all entries checks whether more than one
 * projectName appears, and only then are project names prefixed to suite names. Missing or wrongly
 * typed fields are read through textField and arrayField as null or empty rather than throwing.
 */
package app.coverage

import com.altatix.client.Json
import com.altatix.unittests.report.CaseStatus
import com.altatix.unittests.report.TestCase
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode

/**
 * Parses Playwright's JSON reporter output into `TestCase`s. This parser
 * collapses Playwright's nested suite tree into a flat `List<TestCase>`.
 *
 * Returns `null` when the file cannot be read or parsed, or when the JSON is
 * not a Playwright report (no top-level `suites` array).
 */
internal object PlaywrightReportParser {

    private val SNAPSHOT_MARKERS = listOf(".toMatchSnapshot(", ".toHaveScreenshot(", ".toMatchAriaSnapshot(")

    /**
     * `null` → unreadable or not a Playwright report; a list → parsed cases.
     */
    fun parse(path: Path, relative: (String) -> String?): List<TestCase>? {
        val root = try {
            Json.mapper.readTree(Files.readString(path))
        } catch (e: IOException) {
            return null
        } catch (e: JacksonException) {
            return null
        }

        // arrayField alone cannot tell a missing key from an empty array, so the raw node is
        // checked too; an empty suites array yields an empty list, not null.
        val suites = root.arrayField("suites").takeIf { root.get("suites")?.isArray == true } ?: return null
        val rootDir = root["config"]?.takeIf { it.isObject }?.textField("rootDir")

        val entries = buildList {
            // Top-level suites stand for files, so their title becomes fileTitle and is kept out
            // of the title path, which starts empty.
            suites.filter { it.isObject }.forEach { collectSpecs(it, emptyList(), it.textField("title").orEmpty(), this) }
        }

        // Example: tests with projectName chromium and firefox give 2 distinct names, so every
        // suite gets a project prefix; a single project gives 1 and no prefix.
        val multiProject = entries.mapNotNull { it.test.textField("projectName") }.distinct().size > 1

        return entries.mapNotNull { toTestCase(it, rootDir, relative, multiProject) }
    }

    private class TestEntry(val suiteTitles: List<String>, val fileTitle: String, val spec: JsonNode, val test: JsonNode)

    private fun collectSpecs(suite: JsonNode, titles: List<String>, fileTitle: String, out: MutableList<TestEntry>) {
        suite.arrayField("specs").filter { it.isObject }.forEach { spec ->
            spec.arrayField("tests").filter { it.isObject }.forEach { out += TestEntry(titles, fileTitle, spec, it) }
        }
        suite.arrayField("suites").filter { it.isObject }.forEach { child ->
            val childTitle = child.textField("title").orEmpty()
            // Blank child titles are dropped so they add no empty segments to the joined suite
            // name.
            collectSpecs(child, titles + listOfNotNull(childTitle.takeIf { it.isNotBlank() }), fileTitle, out)
        }
    }

    private fun toTestCase(entry: TestEntry, rootDir: String?, relative: (String) -> String?, multiProject: Boolean): TestCase? {
        // parse's mapNotNull drops entries whose spec has no non-blank title.
        val title = entry.spec.textField("title")?.takeIf { it.isNotBlank() } ?: return null
        val results = entry.test.arrayField("results").filter { it.isObject }
        val latest = results.lastOrNull()

        val status = mapStatus(entry.test.textField("status"), latest)
        val errorText = if (status == CaseStatus.FAILED) {
            // Results are searched newest first, so the latest retry that carries an error
            // supplies the message.
            results.asReversed().firstNotNullOfOrNull { it.firstErrorMessage() }
        } else {
            null
        }
        val errorMessage = AssertionDiffParser.extractMessage(errorText)
        val diff = AssertionDiffParser.extractExpectedActual(errorMessage)
        // Paths containing a NUL character are discarded; with rootDir the spec path is resolved
        // and normalized, and a failure to build the path gives null instead of an exception.
        val file = entry.spec.textField("file")
            ?.takeIf { it.isNotBlank() && '\u0000' !in it }
            ?.let { if (rootDir != null) runCatching { Path.of(rootDir).resolve(it).normalize().toString() }.getOrNull() else it }

        // Example: titles ["login", "form"] give "login › form"; with no nested titles, fileTitle
        // "tests/auth.spec.ts" gives "auth.spec.ts".
        val baseName = entry.suiteTitles.joinToString(" › ").ifEmpty { entry.fileTitle.substringAfterLast('/') }
        val prefix = if (multiProject) entry.test.textField("projectName")?.takeIf { it.isNotBlank() } else null
        // line must be an integer of at least 1, and duration a finite non-negative number, or
        // each is null; snapshot is set only for failures whose message contains one of
        // SNAPSHOT_MARKERS.
        return TestCase(
            suite = listOfNotNull(prefix, baseName.takeIf { it.isNotEmpty() }).joinToString(" › "),
            name = title,
            status = status,
            message = errorMessage,
            expected = diff?.first,
            actual = diff?.second,
            file = file?.let(relative),
            line = entry.spec["line"]?.takeIf { it.isIntegralNumber }?.asInt()?.takeIf { it >= 1 },
            durationMs = latest?.get("duration")?.takeIf { it.isNumber }?.asDouble()
                ?.takeIf { it.isFinite() && it >= 0 }?.toLong(),
            selector = (entry.suiteTitles + title).joinToString(" "),
            snapshot = status == CaseStatus.FAILED && errorMessage != null &&
                SNAPSHOT_MARKERS.any { it in errorMessage },
        )
    }

    /**
     * Prefers the single error object's message, falling back to the first object in errors that
     * has one.
     */
    private fun JsonNode.firstErrorMessage(): String? =
        get("error")?.takeIf { it.isObject }?.textField("message")
            ?: arrayField("errors").filter { it.isObject }.firstNotNullOfOrNull { it.textField("message") }

    /**
     * Non-string values such as numbers give null rather than their text.
     */
    private fun JsonNode.textField(name: String): String? = get(name)?.takeIf { it.isString }?.asString()
    private fun JsonNode.arrayField(name: String): List<JsonNode> =
        get(name)?.takeIf { it.isArray }?.toList() ?: emptyList()

    // A flaky test counts as PASSED; an unknown test status falls back to the latest result's status.
    private fun mapStatus(status: String?, latest: JsonNode?): CaseStatus = when (status) {
        "expected" -> CaseStatus.PASSED
        "unexpected" -> CaseStatus.FAILED
        "flaky" -> CaseStatus.PASSED
        "skipped" -> CaseStatus.SKIPPED
        else -> when (latest?.textField("status")) {
            "failed", "timedOut", "interrupted" -> CaseStatus.FAILED
            "passed" -> CaseStatus.PASSED
            else -> CaseStatus.SKIPPED
        }
    }
}
