/*
 * Adapts Vitest to the test framework interface. It recognizes commands that contain a "vitest"
 * argument and adds the default and JSON reporters, with the JSON report written as vitest.json in
 * the given directory. parseResults later reads that file from run.out and returns the cases
 * tagged "js-json". Reruns go through CommandSupport, and snapshot updates add -u to them.
 */
package app.coverage

import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.coverage.CoverageLaunch
import com.altatix.unittests.report.TestCase
import com.altatix.unittests.report.TestResults
import com.altatix.unittests.report.TestRun
import java.nio.file.Path
import kotlin.io.path.isRegularFile

internal class VitestRunner : TestFramework {
    override val id = "vitest"
    /**
     * The same {out} placeholder appears in the reporter directory and the lcov path, so the file
     * read back is the one written.
     */
    override val coverageLaunch =
        CoverageLaunch(
            listOf("--coverage", "--coverage.reporter=lcov", "--coverage.reportsDirectory={out}/coverage"),
            "{out}/coverage/lcov.info",
        )
    override val label = "Vitest"
    override val isSupported = true

    val supportsSnapshotUpdate = true

    /**
     * This is list membership, so only an argument exactly equal to "vitest" matches, not a path
     * ending in it.
     */
    override fun matches(command: TestCommand) = "vitest" in command.args

    /**
     * parseResults looks for vitest.json in run.out, so the report is found only when path is that
     * directory.
     */
    override fun prepareCommand(command: TestCommand, path: Path) =
        command.copy(
            args =
                command.args +
                    listOf(
                        "--reporter=default",
                        "--reporter=json",
                        "--outputFile.json=${path.resolve("vitest.json")}",
                    ),
        )

    override fun rerunArgsFor(command: TestCommand, testCase: TestCase, path: Path) =
        CommandSupport.rerunArgs(command, testCase, path, "vitest")

    /**
     * Appends "-u" to the rerun command. A null result stays null.
     */
    override fun snapshotUpdateArgsFor(command: TestCommand, testCase: TestCase, path: Path) =
        rerunArgsFor(command, testCase, path)?.plus("-u")

    override fun parseResults(run: TestRun): TestResults? {
        val report = run.out.resolve("vitest.json")
        // A missing report, or one that CommandSupport cannot parse, gives null rather than empty
        // results.
        if (!report.isRegularFile()) return null
        // run::relative is passed so that CommandSupport can make file paths in the report
        // relative to the run.
        val testCases = CommandSupport.parseJsonReport(report, run::relative) ?: return null
        return TestResults(testCases, "js-json", listOf(report.toString()))
    }
}
