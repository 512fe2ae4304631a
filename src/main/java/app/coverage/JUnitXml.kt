package app.coverage

import com.altatix.unittests.report.CaseStatus
import com.altatix.unittests.report.TestCase
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

/** Shared dialect for JUnit-style XML reports. */
object JUnitXml {
    /**
     * These names are skipped at any depth, as is every other dot-prefixed directory.
     */
    private val ignoredDirs = setOf("node_modules", ".git", ".gradle", ".idea", "src", ".venv", "dist", ".next")
    private val reportDirs = setOf("test-results", "surefire-reports", "failsafe-reports")
    private val buildDirs = setOf("build", "target")

    // A stack frame such as `at pkg.Class.method(File.kt:12)`: captures the frame, the file name and the line.
    private val stackFrameRegex = Regex("at\\s+(?:[^\\s/(]*/)*([^(\\n]+)\\(([\\w.\$-]+):(\\d+)\\)")

    /** All `TEST-*.xml` reports under [root], minus ignored and source directories. */
    fun findReports(root: Path, minModified: Long): List<Path> {
        val found = mutableListOf<Path>()
        try {
            // With no FOLLOW_LINKS option, symbolic links to directories are not descended into.
            // The walk stops 12 levels below root.
            Files.walkFileTree(
                root,
                emptySet(),
                12,
                object : SimpleFileVisitor<Path>() {
                    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                        // The root is always walked, even when its own name is ignored or
                        // dot-prefixed.
                        if (dir == root) return FileVisitResult.CONTINUE
                        val name = dir.fileName.toString()
                        if (name in ignoredDirs || name.startsWith(".")) return FileVisitResult.SKIP_SUBTREE
                        // Outside a recognised report directory, build dirs are build output; skip them.
                        if (dir.parent?.fileName?.toString() in buildDirs && name !in reportDirs) {
                            return FileVisitResult.SKIP_SUBTREE
                        }
                        return FileVisitResult.CONTINUE
                    }

                    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                        val name = file.fileName.toString()
                        // Path elements above root count too, so a root inside `test-results`
                        // accepts every TEST-*.xml below it.
                        if (name.startsWith("TEST-") &&
                            name.endsWith(".xml") &&
                            attrs.lastModifiedTime().toMillis() >= minModified &&
                            file.any { it.toString() in reportDirs }
                        ) {
                            found.add(file)
                        }
                        return FileVisitResult.CONTINUE
                    }

                    // An unreadable entry is skipped instead of aborting the whole walk.
                    override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult =
                        FileVisitResult.CONTINUE
                },
            )
        } catch (_: IOException) {
            // An IOException escaping the walk yields no reports rather than a partial list.
            return emptyList()
        }
        // Sorting makes the result independent of directory traversal order.
        return found.sorted()
    }

    /**
     * Parses one report into TestCase records, or null when the file can't be read or isn't valid XML.
     *
     * @param relativize maps an absolute file path to a workspace-relative one
     * @param className keep the full class name as the suite; otherwise keep only
     *   the last dot segment
     * @param zeroBasedLine the `line` attribute is 0-based and gets +1
     */
    fun parseReport(
        path: Path,
        relativize: (String) -> String = { it },
        className: Boolean = false,
        zeroBasedLine: Boolean = false,
    ): List<TestCase>? = try {
        val factory = DocumentBuilderFactory.newInstance().apply {
            // A document declaring a DOCTYPE fails with SAXException and parses to null, so no
            // entities or external DTDs are processed.
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        }
        // DefaultHandler ignores warnings and recoverable errors instead of printing them; fatal
        // errors still throw SAXException.
        val document = factory.newDocumentBuilder().apply { setErrorHandler(DefaultHandler()) }
            .parse(path.toFile())
        // This matches `testcase` elements at any depth, including inside nested suites.
        val nodes = document.getElementsByTagName("testcase")
        (0 until nodes.length).mapNotNull { index ->
            parseTestCase(nodes.item(index) as Element, relativize, className, zeroBasedLine)
        }
    } catch (_: IOException) {
        null
    } catch (_: SAXException) {
        null
    }

    private fun parseTestCase(
        element: Element,
        relativize: (String) -> String,
        className: Boolean,
        zeroBasedLine: Boolean,
    ): TestCase? {
        val suite = element.getAttribute("classname")
        val name = element.getAttribute("name")
        // A testcase with a missing or blank name is dropped.
        if (name.isBlank()) return null
        // Seconds become milliseconds, e.g. time="1.5" gives 1500. Negative, NaN, infinite or
        // non-numeric values give null.
        val duration = element.getAttribute("time").toDoubleOrNull()
            ?.takeIf { it.isFinite() && it >= 0 }
            ?.let { (it * 1000).toLong() }
        // getAttribute returns "" for a missing attribute, so empty is treated as absent.
        val testFile = element.getAttribute("file").ifEmpty { null }
        val narrowedLine = element.getAttribute("line").toIntOrNull()
        // Lines below 1 (below 0 when 0-based) count as missing, leaving room for the stack-trace fallbacks.
        val caseLine = if (zeroBasedLine) narrowedLine?.takeIf { it >= 0 }?.plus(1) else narrowedLine?.takeIf { it >= 1 }
        // For example, "com.a.FooTest" becomes "FooTest". The id always keeps the full classname.
        val classSuite = if (className) suite else suite.substringAfterLast('.')
        // When both are present, the first `failure` is used over `error`. Descendants are
        // searched, not only direct children.
        val failure = listOf("failure", "error").firstNotNullOfOrNull {
            element.getElementsByTagName(it).item(0) as? Element
        }
        if (failure == null) {
            // `skipped` is only consulted when there is neither a failure nor an error.
            val skipped = element.getElementsByTagName("skipped").length > 0
            return TestCase(
                suite = classSuite,
                name = name,
                status = if (skipped) CaseStatus.SKIPPED else CaseStatus.PASSED,
                file = testFile?.let(relativize),
                line = caseLine,
                durationMs = duration,
                selector = "$suite#$name",
            )
        }
        val detail = failure.textContent ?: ""
        val rawMessage = failure.getAttribute("message")
        // Prefer the message attribute; fall back to a message taken from the detail text.
        val message = AssertionDiffParser.stripAnsi(rawMessage).trim().ifEmpty { null }
            ?: AssertionDiffParser.extractMessage(detail)
        val diff = AssertionDiffParser.extractExpectedActual(message)
            ?: AssertionDiffParser.extractExpectedActual(detail)
        // Without a `file`, recover the location from a stack frame of the suite's class; with a `file`
        // but no usable line, from a `path:line:col` marker. Only used when no reported line survived.
        val stackFrame = if (testFile == null) {
            // Requiring "." or "$" after the suite accepts its methods and nested classes, but not
            // a class like FooTestHelper for suite FooTest.
            stackFrameRegex.findAll(detail).firstOrNull {
                it.groupValues[1].startsWith("$suite.") || it.groupValues[1].startsWith("$suite\$")
            }
        } else {
            null
        }
        val stackLine = if (testFile != null && caseLine == null) {
            Regex("${Regex.escape(testFile)}:(\\d+):\\d+").find(detail)?.groupValues?.get(1)?.toIntOrNull()
                ?.takeIf { it >= 1 }
        } else {
            null
        }
        val frameLine = stackFrame?.groupValues?.get(3)?.toIntOrNull()?.takeIf { it >= 1 }
        // The file falls back to the frame's bare file name, which is not relativized. The line
        // order is reported, then `path:line:col` marker, then frame.
        return TestCase(
            suite = classSuite,
            name = name,
            status = CaseStatus.FAILED,
            message = message,
            expected = diff?.first,
            actual = diff?.second,
            file = testFile?.let(relativize) ?: stackFrame?.groupValues?.get(2),
            line = caseLine ?: stackLine ?: frameLine,
            durationMs = duration,
            selector = "$suite#$name",
        )
    }
}
