package app.coverage

import com.altatix.unittests.report.CaseStatus
import com.altatix.unittests.report.TestCase
import java.io.IOException
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

object JunitXmlParser {

    /**
     * Parse a JUnit-style `<testsuites>` report into [TestCase]s. Returns null
     * if the XML can't be parsed at all (a corrupt or missing file). A file that
     * parses but holds no `<testcase>` rows just yields an empty list.
     *
     * [relative] maps the suite's source file path stored on each test case.
     */
    fun parseTestCases(path: Path, relative: (String) -> String): List<TestCase>? {
        val doc = try {
            val factory = DocumentBuilderFactory.newInstance().apply {
                // Any DOCTYPE makes parsing throw, so such a report returns null and no entities
                // are resolved.
                setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            }
            val builder = factory.newDocumentBuilder().apply {
                setErrorHandler(DefaultHandler()) // keeps warnings and recoverable errors off stderr
            }
            builder.parse(path.toFile())
        } catch (e: IOException) { return null } catch (e: SAXException) { return null }

        val suites = doc.getElementsByTagName(TAG_TESTSUITE)
        val suiteElements = (0 until suites.length).map { suites.item(it) as Element }
        // Only the first non-blank suite `file` is considered. Suites without a usable file of
        // their own inherit it.
        val inheritedFile = suiteElements
            .mapNotNull { it.getAttribute(ATTR_FILE).takeIf(String::isNotBlank) }
            .firstOrNull()?.takeIf { '\u0000' !in it } // reject paths containing NUL
        return suiteElements.flatMap { suite ->
            val suiteFile = suite.getAttribute(ATTR_FILE)
                .takeIf { it.isNotBlank() && '\u0000' !in it }
                ?: inheritedFile
            // Only direct children are read. Nested suites are in the list themselves, so their
            // cases aren't counted twice.
            val childNodes = suite.childNodes
            (0 until childNodes.length).mapNotNull { childNodes.item(it) as? Element }
                .filter { it.tagName == TAG_TESTCASE }
                .mapNotNull { parseTestCase(it, suiteFile, relative) }
        }
    }

    private fun parseTestCase(e: Element, file: String?, relative: (String) -> String): TestCase? {
        val name = e.getAttribute(ATTR_NAME).trim()
        // A blank classname falls back to name. If both are blank, the row is dropped.
        val className = e.getAttribute(ATTR_CLASSNAME).trim().ifEmpty { name }
        if (className.isEmpty()) return null

        // When `name` ends with " <classname>", the part before it is the case name; otherwise the
        // name is.
        val caseName = if (name.endsWith(" $className")) {
            // Name `adds item Cart spec` with classname `Cart spec` gives `adds item`.
            name.removeSuffix(" $className").trim()
        } else name

        // First <failure> or <error> element, if any.
        val failure = listOf(TAG_FAILURE, TAG_ERROR).firstNotNullOfOrNull {
            // This searches all descendants, and a <failure> is preferred over an <error>.
            e.getElementsByTagName(it).item(0) as? Element
        }
        val skipped = e.getElementsByTagName(TAG_SKIPPED).length > 0

        val status = when {
            failure != null -> CaseStatus.FAILED // a <failure> can co-occur with <skipped>: failure wins
            skipped -> CaseStatus.SKIPPED
            else -> CaseStatus.PASSED
        }
        val failureMessage = failure?.textContent.orEmpty()
        // The ANSI-stripped message attribute is used when non-blank; otherwise the message is
        // extracted from the element text. It is null unless the case failed.
        val message = failure?.let { f ->
            f.getAttribute(ATTR_MESSAGE)
                .let(AssertionDiffParser::stripAnsi)
                .trim()
                .takeIf { it.isNotEmpty() }
                ?: AssertionDiffParser.extractMessage(failureMessage)
        }
        val diff = message?.let {
            AssertionDiffParser.extractExpectedActual(it)
                ?: AssertionDiffParser.extractExpectedActual(failureMessage)
        }

        // Without a case name, fall back to the basename of `file`.
        val displayName = caseName.ifEmpty { file?.substringAfterLast('/').orEmpty() }
        // `time` is in seconds, truncated to whole milliseconds: `0.25` gives 250. Negative,
        // non-finite or non-numeric values give null.
        val durationMs = e.getAttribute(ATTR_TIME).toDoubleOrNull()
            ?.takeIf { it.isFinite() && it >= 0 }
            ?.let { (it * 1000).toLong() }
        return TestCase(
            displayName = displayName,
            suite = className,
            status = status,
            message = message,
            expected = diff?.first,
            actual = diff?.second,
            file = file?.let(relative),
            durationMs = durationMs,
            selector = name.ifEmpty { className },
        )
    }

    private const val ATTR_TIME = "time"

    private const val TAG_TESTSUITE = "testsuite"

    private const val TAG_TESTCASE = "testcase"

    private const val TAG_FAILURE = "failure"

    private const val TAG_ERROR = "error"

    private const val TAG_SKIPPED = "skipped"

    private const val ATTR_NAME = "name"

    private const val ATTR_CLASSNAME = "classname"

    private const val ATTR_MESSAGE = "message"

    private const val ATTR_FILE = "file"
}
