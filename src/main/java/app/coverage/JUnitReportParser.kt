/*
 * Reads JUnit XML test cases, keeping full class names as suites; unreadable or invalid reports
 * throw.
 */
package app.coverage

import com.altatix.unittests.report.TestCase
import com.altatix.unittests.report.TestRun
import java.nio.file.Path

class JUnitReportParser : TestCaseReader {
    override fun readTestCases(path: Path, run: TestRun): List<TestCase> =
        requireNotNull(JUnitXml.parseReport(path, run::relative, className = true)) { "Invalid JUnit XML." }
}
