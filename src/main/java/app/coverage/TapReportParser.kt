/*
 * Reads a TAP file line by line into test cases and checks how many result lines it found against
 * the plan line. A "Bail out!" line, a missing plan or a count that does not match the plan makes
 * require throw IllegalArgumentException.
 */
package app.coverage

import com.altatix.unittests.report.CaseStatus
import com.altatix.unittests.report.TestCase
import com.altatix.unittests.report.TestRun
import java.nio.file.Files
import java.nio.file.Path

/** Reads a TAP (Test Anything Protocol) report into test cases. */
internal class TapReportParser : TestCaseReader {
    override fun readTestCases(path: Path, testRun: TestRun): List<TestCase> {
        val cases = mutableListOf<TestCase>()
        var plan: Int? = null
        Files.newBufferedReader(path).use { reader ->
            reader.lineSequence().forEach { line ->
                require(!line.startsWith("Bail out!")) { line }

                val plannedPoints = planPattern.matchEntire(line)
                // The plan line may come before or after the results; a later plan overwrites an
                // earlier one.
                if (plannedPoints != null) plan = plannedPoints.groupValues[1].toInt()

                val result = resultPattern.matchEntire(line)
                if (result != null) {
                    val status = when {
                        result.groupValues[3].isNotEmpty() -> CaseStatus.SKIPPED
                        result.groupValues[1].isNotEmpty() -> CaseStatus.FAILED
                        else -> CaseStatus.PASSED
                    }
                    // Points without a description are named by position, e.g. the fourth becomes
                    // "Point 4".
                    val name = result.groupValues[2].ifBlank { "Point ${cases.size + 1}" }
                    cases += TestCase(name = name, status = status)
                }
            }
        }
        require(plan != null && plan == cases.size) { "Incomplete or missing TAP plan." }
        return cases
    }

    private companion object {
        /**
         * matchEntire means only a trailing # comment may follow the count.
         */
        val planPattern = Regex("""1\.\.(\d+)(?:\s+#.*)?\s*""")
        val resultPattern = Regex(
            """(not )?ok\b(?:\s+\d+)?(?:\s+-)?\s*(.*?)(?:\s*#\s*(SKIP|TODO)\b.*)?\s*""",
            RegexOption.IGNORE_CASE,
        )
    }
}
