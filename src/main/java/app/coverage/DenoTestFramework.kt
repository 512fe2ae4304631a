package app.coverage

import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.report.TestResults
import com.altatix.unittests.report.TestRun
import java.nio.file.Files
import java.nio.file.Path

// Deno test runner with JUnit XML. Detected when the command runs `deno test`. Results are read from a
// report we ask Deno to write (--junit-path) in the run's output directory.
class DenoTestFramework : TestFramework {
    override val id = "deno"
    override val label = "Deno test"
    /**
     * Compares the basename only, so "/usr/bin/deno test" also matches.
     */
    override fun matches(c: TestCommand) = c.args.size >= 2 && c.args[0].substringAfterLast('/') == "deno" && c.args[1] == "test"
    /**
     * The flag goes right after `deno test`, ahead of user args, so it stays before any `--`;
     * ["deno","test","a.ts"] becomes ["deno","test","--junit-path=<out>/deno.xml","a.ts"].
     */
    override fun prepareCommand(c: TestCommand, out: Path) =
        c.copy(args = c.args.take(2) + "--junit-path=${out.resolve(reportFile)}" + c.args.drop(2))
    override val isSupported = true
    override fun parseResults(run: TestRun): TestResults? {
        // Null when Deno wrote no report.
        val report = run.out.resolve(reportFile).takeIf(Files::isRegularFile) ?: return null
        return JUnitXml.parseReport(report, run::relative)?.let { TestResults(it, "junit-xml", listOf(report.toString())) }
    }

    private companion object {
        const val reportFile = "deno.xml"
    }
}
