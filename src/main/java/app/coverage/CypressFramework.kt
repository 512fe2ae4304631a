package app.coverage

import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.report.TestResults
import com.altatix.unittests.report.TestRun
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.streams.asSequence

/**
 * Cypress support: adds the JUnit reporter to `cypress run` and reads the
 * `cypress-*.xml` reports it writes.
 *
 * Disabled by default.
 */
class CypressFramework : TestFramework {

    override val id = "cypress"
    override val label = "Cypress"
    override val isSupported = false

    /**
     * Matches when an argument whose last path segment is `cypress` is directly followed by `run`,
     * e.g. `node_modules/.bin/cypress run`.
     */
    override fun matches(command: TestCommand): Boolean =
        command.args.indices.any { i ->
            i + 1 < command.args.size &&
                command.args[i].substringAfterLast('/') == "cypress"
                && command.args[i + 1] == "run"
        }

    override fun prepareCommand(command: TestCommand, out: Path): TestCommand {
        // mochaFile goes inside --reporter-options, which is split on ',' and '=';
        // a path containing either can't be passed there, so the command is left as is.
        val mochaFile = out.resolve("cypress-[hash].xml").toString()
        if (',' in mochaFile || '=' in mochaFile) return command
        return command.copy(
            args = command.args +
                listOf("--reporter", "junit", "--reporter-options", "mochaFile=$mochaFile,includePending=true")
        )
    }

    override fun parseResults(run: TestRun): TestResults? {
        val reports = try {
            // Files.list holds the directory open until the stream is closed. Sorting by path
            // keeps case order the same across runs.
            Files.list(run.out).use { files ->
                files.asSequence().filter { it.isJunitReportFile() }.sorted().toList()
            }
        } catch (e: IOException) {
            // A missing or unreadable output directory is treated like having no reports.
            return null
        }.mapNotNull { report -> JunitXmlParser.parseTestCases(report, run::relative)?.let { report to it } }
        // Reports that fail to parse are dropped. A parsed report with zero cases still counts.
        if (reports.isEmpty()) return null
        return TestResults(
            cases = reports.flatMap { (_, cases) -> cases },
            source = "junit-xml",
            sourceFiles = reports.map { (report, _) -> report.toString() },
        )
    }

    /**
     * Matches names built from the mochaFile template. Directories with such names are skipped.
     */
    private fun Path.isJunitReportFile(): Boolean {
        val name = fileName.toString()
        return name.startsWith("cypress-") && name.endsWith(".xml") && Files.isRegularFile(this)
    }
}
