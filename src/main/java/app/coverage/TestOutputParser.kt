package app.coverage

import com.altatix.unittests.report.CaseStatus
import com.altatix.unittests.report.TestCase

/**
 * Per-case test results parsed from run output only. Recognizes cargo libtest,
 * Go test, node test runner checkmarks, pytest, `suite > name` arrow lines,
 * Playwright reporter lines and Jest/Vitest/Mocha symbol lines.
 * Capped at 100k cases.
 */
class TestOutputParser {
    private val cases = mutableListOf<TestCase>()
    /**
     * This is a read-only view of the live list, so later parses show through it.
     */
    val results: List<TestCase> get() = cases

    // Pending cargo "test path ... " waiting for its status line (may be on the next line).
    private var open: String? = null
    private var pendingCount = 0

    /** Parse one stdout/stderr line. Returns true when this call added or updated a case. */
    fun parseLine(line: String): Boolean {
        // Strip ANSI/terminal escapes before matching.
        val l = AssertionDiffParser.stripAnsi(line).trimEnd()

        // Cargo lines go first so that a pending header is resolved or replaced before any other
        // pattern sees the line.
        parseOpenCase(l)?.let { return addCase(it) }

        // A test binary's summary closes an open cargo case.
        if (open != null && l.startsWith("test result:")) open = null

        // A Go package summary assigns its package as the suite of the cases added since the
        // previous summary. For example, three "--- PASS" lines followed by "ok pkg 0.5s" set
        // suite "pkg" on those three.
        goPackageResultRegex.matchEntire(l)?.let { m ->
            if (pendingCount == 0) return false
            val suite = m.groupValues[2]
            // The last pendingCount entries are the Go cases still waiting for their package name.
            for (i in cases.size - pendingCount until cases.size) {
                cases[i] = cases[i].copy(suite = suite)
            }
            pendingCount = 0
            return true
        }
        goVerboseResultRegex.matchEntire(l)?.let { m ->
            return addCase(TestCase(
                suite = "", name = m.groupValues[2],
                status = parseStatus(m.groupValues[1]),
                durationMs = parseDurationMs(m.groupValues[3]),
            )).also { if (it) pendingCount++ }
        }
        checkmarkResultRegex.matchEntire(l)?.let { m ->
            val glyph = m.groupValues[1]
            val status = when {
                glyph == "﹣" || m.groupValues[4].isNotEmpty() ->
                    CaseStatus.SKIPPED
                glyph == "✔" -> CaseStatus.PASSED
                else -> CaseStatus.FAILED
            }
            return addCase(TestCase(
                suite = "test", name = m.groupValues[2], status = status,
                durationMs = m.groupValues[3].toDoubleOrNull()?.toLong(),
            ))
        }
        pytestResultRegex.matchEntire(l)?.let { m ->
            val name = m.groupValues[1]
            val status = when (m.groupValues[2]) {
                "PASSED", "XPASS" -> CaseStatus.PASSED
                "SKIPPED", "XFAIL" -> CaseStatus.SKIPPED
                else -> CaseStatus.FAILED
            }
            return addCase(TestCase(
                suite = name.substringBeforeLast("::"),
                name = name.substringAfterLast("::"),
                status = status,
            ))
        }
        // Arrow-style results: `<suite> > <test name> PASSED`.
        arrowResultRegex.matchEntire(l)?.let { m ->
            val suite = m.groupValues[1]
            val test = m.groupValues[2]
            return addCase(TestCase(
                suite = suite, name = test, status = parseStatus(m.groupValues[3]),
                selector = "$suite#$test",
            ))
        }
        // Playwright test-reporter lines: `[project] › file:line:col › title (dur)`.
        playwrightResultRegex.matchEntire(l)?.let { return parseSuiteLine(it) }
        // This must come after the Playwright check, because a line like "✓  2 [webkit] › ..."
        // also fits this looser pattern.
        symbolResultRegex.matchEntire(l)?.let { m ->
            val status = when (m.groupValues[1]) {
                "✓" -> CaseStatus.PASSED
                "↓" -> CaseStatus.SKIPPED
                "○" -> CaseStatus.SKIPPED
                else -> CaseStatus.FAILED
            }
            // The duration is taken from either the bare "12 ms" form or the "(12 ms)" form.
            val duration = m.groupValues[3].ifEmpty { m.groupValues[4] }.toDoubleOrNull()?.toLong()
            return addCase(TestCase(
                suite = "", name = m.groupValues[2], status = status, durationMs = duration,
            ))
        }
        return false
    }

    /** A cargo libtest case; its status may sit on the line after the test name. */
    private fun parseOpenCase(l: String): TestCase? {
        val single = CargoTestRunner.testResultRegex.matchEntire(l)
        var name: String; var status: String
        if (single != null) { name = single.groupValues[1]; status = single.groupValues[2] }
        else {
            // A local copy lets the nullable property be smart-cast.
            val open = open
            val m = if (open != null) CargoTestRunner.statusLineRegex.matchEntire(l) else null
            if (open == null || m == null) {
                // A header without a status opens a case. Returning null lets the other patterns
                // still try this line.
                CargoTestRunner.testHeaderRegex.matchEntire(l)?.let { this.open = it.groupValues[1] }
                return null
            }
            name = open; status = m.groupValues[1]
        }
        // Any completed cargo result, including a single-line one, clears the pending header.
        this.open = null
        val caseStatus = when (status) {
            "ok" -> CaseStatus.PASSED
            "FAILED" -> CaseStatus.FAILED
            else -> CaseStatus.SKIPPED
        }
        // A name without "::" gives an empty suite and keeps the full name.
        return TestCase(
            suite = name.substringBeforeLast("::", missingDelimiterValue = ""),
            name = name.substringAfterLast("::"),
            status = caseStatus,
        )
    }

    private fun parseSuiteLine(match: MatchResult): Boolean {
        // Groups in order are glyph, project (ignored), file, title path, retry marker, duration
        // and unit.
        val (status, _, file, pathPart, retry, durationStr, unit) = match.destructured
        val path = pathPart.split(" › ")
        val caseStatus = when (status) {
            "✓", "ok" -> CaseStatus.PASSED
            "-" -> CaseStatus.SKIPPED
            else -> CaseStatus.FAILED
        }
        // For example, "(1.2s)" gives 1200 ms and "(2m)" gives 120000 ms.
        val factor = if (unit == "s") 1000.0 else if (unit == "m") 60000.0 else 1.0
        val testCase = TestCase(
            suite = path.dropLast(1).joinToString(" › ").ifEmpty {
                file.substringAfterLast('/')
            },
            name = path.last(),
            status = caseStatus,
            durationMs = durationStr.toDoubleOrNull()?.let { (it * factor).toLong() },
        )
        // A retry replaces the earlier result of the same case.
        if (retry.isNotEmpty()) {
            // A retry replaces the most recent case with the same suite and name. If none exists,
            // it is appended instead.
            val index = cases.indexOfLast { it.suite == testCase.suite && it.name == testCase.name }
            if (index >= 0) {
                cases[index] = testCase
                return true
            }
        }
        return addCase(testCase)
    }

    private fun addCase(tc: TestCase): Boolean {
        // Once the list holds 100,000 cases, further results are dropped and reported as not
        // added.
        if (cases.size >= 100_000) return false
        cases.add(tc)
        return true
    }

    private fun parseStatus(value: String): CaseStatus = when (value) {
        "PASS", "PASSED" -> CaseStatus.PASSED
        "FAIL", "FAILED" -> CaseStatus.FAILED
        else -> CaseStatus.SKIPPED
    }

    /**
     * Go reports seconds, so "0.01" becomes 10 ms.
     */
    private fun parseDurationMs(value: String): Long? =
        value.toDoubleOrNull()?.let { (it * 1000).toLong() }

    private companion object {
        // Go verbose per-test line, e.g.:
        //   "    --- PASS: TestWaitFor (0.01s)"
        val goVerboseResultRegex = Regex("^\\s*--- (PASS|FAIL|SKIP): (\\S+) \\(([\\d.]+)s\\)$")

        // Go package summary line: "ok <package> 0.12s" or "(cached)".
        val goPackageResultRegex = Regex("^(ok|FAIL)\\s+(\\S+)\\s+(?:[\\d.]+s|\\(cached\\)).*$")

        // Checkmark lines (node --test / tap style): "   ✔ test name (1.23ms)"
        val checkmarkResultRegex = Regex("^\\s*(✔|✖|﹣)\\s+(.+?)(?:\\s+\\((\\d+(?:\\.\\d+)?)ms\\))?(\\s+# (?:SKIP|TODO).*)?$")

        // pytest verbose result lines, e.g.:
        //   "tests/test_ex.py::TestClass::test_method PASSED"
        //   "tests/test_ex.py::test_func[param1] FAILED"
        val pytestResultRegex = Regex("^(\\S+::\\S+)\\s+(PASSED|FAILED|SKIPPED|XFAIL|XPASS|ERROR)(?:\\s+\\[\\s*\\d+%])?$")

        // Arrow-style results, e.g.:
        //   "com.example.FooTest > parses input PASSED"
        val arrowResultRegex = Regex("^(\\S+) > (.+?) (PASSED|FAILED|SKIPPED)$")

        // Playwright reporter lines, e.g.:
        //   "  ✓  2 [webkit] › e2e/auth.spec.ts:12:3 › login (522ms)"
        //   "    x   3 e2e/auth.spec.ts:8:1 › logout (retry #1) (1.2s)"
        val playwrightResultRegex =
            Regex("^\\s*(✓|✘|-|ok|x)\\s+\\d+\\s+(?:\\[(.*?)]\\s+›\\s+)?(\\S.*?):\\d+:\\d+\\s+›\\s+(.+?)(\\s+\\(retry #\\d+\\))?(?:\\s+\\((\\d+(?:\\.\\d+)?)(ms|s|m)\\))?$")

        // jest/vitest/mocha per-test line, e.g. "✓ test name"
        val symbolResultRegex = Regex("^\\s*(✓|✕|×|↓|○)\\s+(?:skipped\\s+)?(.+?)(?:\\s+(\\d+(?:\\.\\d+)?)\\s?ms)?(?:\\s+\\((\\d+(?:\\.\\d+)?)\\s?ms\\))?$")
    }
}
