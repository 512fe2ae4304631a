/*
 * Adapts Jest runs: commands are recognised by their arguments, and prepareCommand appends
 * JSON-report flags so Jest writes jest.json into the output directory. parseResults later reads
 * that same file, so it finds results only after a prepared command has run. Coverage is requested
 * through lcov flags templated on {out}, and snapshot updates reuse the single-test rerun
 * arguments.
 */
package app.coverage

import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.coverage.CoverageLaunch
import com.altatix.unittests.report.TestCase
import com.altatix.unittests.report.TestResults
import com.altatix.unittests.report.TestRun
import java.nio.file.Files
import java.nio.file.Path

class JestToolchain : TestFramework {
    override val id = "jest"
    override val label = "Jest"

    /**
     * Matches only an argument exactly equal to "jest": ["npx", "jest"] matches, but
     * ["node_modules/.bin/jest"] does not.
     */
    override fun matches(command: TestCommand): Boolean = "jest" in command.args

    override val isSupported: Boolean = true

    override val coverageLaunch = CoverageLaunch(
        args = listOf("--coverage", "--coverageReporters=lcov", "--coverageDirectory={out}/coverage"),
        coverageFile = "{out}/coverage/lcov.info",
    )

    override fun prepareCommand(command: TestCommand, out: Path): TestCommand = command.copy(
        args = command.args + listOf("--json", "--testLocationInResults", "--outputFile=${out.resolve("jest.json")}"),
    )

    override fun rerunArgsFor(command: TestCommand, test: TestCase, projectRoot: Path): List<String>? =
        CommandSupport.rerunArgs(command, test, projectRoot, "jest")

    override fun snapshotUpdateArgsFor(command: TestCommand, test: TestCase, projectRoot: Path): List<String>? =
        rerunArgsFor(command, test, projectRoot)?.plus("-u")

    override fun parseResults(run: TestRun): TestResults? {
        val file = run.out.resolve("jest.json")
        // A missing report yields no results, as does one that cannot be parsed.
        if (!Files.isRegularFile(file)) return null
        val cases = CommandSupport.parseJsonReport(file, run::relative) ?: return null
        return TestResults(cases, "js-json", listOf(file.toString()))
    }

}
