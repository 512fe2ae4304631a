/*
 * Streams a TRX XML test report with StAX and turns each UnitTestResult element into a TestCase. A
 * UnitTestResult start tag opens a pending case, with its name from testName and its status from
 * outcome. A nested Message element attaches ANSI-stripped text to that case, and the matching end
 * tag moves it into the result list. A report with no TestRun element is rejected, but only after
 * the whole stream has been read. The run argument is not consulted.
 */
package app.coverage

import com.altatix.unittests.report.CaseStatus
import com.altatix.unittests.report.TestCase
import com.altatix.unittests.report.TestRun
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants

/** Parses a .trx XML test report. */
class TrxReportParser : TestCaseReader {
    override fun readTestCases(path: Path, run: TestRun): List<TestCase> {
        val cases = mutableListOf<TestCase>()
        // DTDs and external entities stay disabled while reading the report.
        val factory = XMLInputFactory.newFactory().apply {
            setProperty(XMLInputFactory.SUPPORT_DTD, false)
            setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
        }

        // The use block closes the file stream, while the StAX reader is closed separately in the
        // finally block, so both are released even when parsing throws.
        Files.newInputStream(path).use { input ->
            val reader = factory.createXMLStreamReader(input)
            try {
                // Set once any TestRun start tag is seen, wherever it appears in the document.
                var sawTestRun = false
                // The case being built between a UnitTestResult start and end tag; it is null
                // outside one, so a Message element there is ignored.
                var pending: TestCase? = null
                while (reader.hasNext()) {
                    when (reader.next()) {
                        XMLStreamConstants.START_ELEMENT -> when (reader.localName) {
                            "TestRun" -> sawTestRun = true
                            "UnitTestResult" -> {
                                val testName =
                                    reader.getAttributeValue(null, "testName")
                                        ?.trim()
                                        .orEmpty()
                                // A missing or whitespace-only testName aborts the whole parse,
                                // not just this entry.
                                if (testName.isEmpty()) {
                                    throw IllegalArgumentException("Each UnitTestResult needs a testName.")
                                }
                                // A missing outcome or any unlisted value, such as "Failed" or
                                // "Timeout", maps to FAILED.
                                val status =
                                    when (reader.getAttributeValue(null, "outcome")) {
                                        "Passed" -> CaseStatus.PASSED
                                        "NotRunnable",
                                        "Inconclusive",
                                        "NotExecuted",
                                        "Pending",
                                        -> CaseStatus.SKIPPED
                                        else -> CaseStatus.FAILED
                                    }
                                pending =
                                    TestCase(
                                        name = testName,
                                        status = status,
                                    )
                            }
                            "Message" ->
                                pending =
                                    pending?.copy(
                                        message =
                                            AssertionDiffParser.stripAnsi(
                                                reader.elementText,
                                            ),
                                    )
                        }
                        XMLStreamConstants.END_ELEMENT ->
                            if (reader.localName == "UnitTestResult") {
                                // Clearing pending after adding keeps each result from being added
                                // twice and stops later Message text from reaching it.
                                pending?.let(cases::add)
                                pending = null
                            }
                    }
                }
                // Cases already collected are discarded when this throws.
                if (!sawTestRun) throw IllegalArgumentException("Invalid TRX report.")
            } finally {
                reader.close()
            }
        }

        return cases
    }
}
