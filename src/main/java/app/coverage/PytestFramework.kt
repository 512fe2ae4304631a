package app.coverage

import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.coverage.CoverageLaunch
import com.altatix.unittests.report.TestCase
import com.altatix.unittests.report.TestResults
import com.altatix.unittests.report.TestRun
import com.altatix.unittests.trace.TraceLaunch
import com.altatix.unittests.trace.TraceWords
import java.nio.file.Files
import java.nio.file.Path

class PytestFramework : TestFramework {
    override val id = "pytest"
    override val label = "pytest"
    override val isSupported = true

    override fun traceFor(command: TestCommand, words: TraceWords): TraceLaunch? {
        return TraceLaunchFactory.pythonLaunch(command, words)
    }

    override fun matches(command: TestCommand): Boolean {
        // Matches "-m pytest" as an adjacent pair anywhere, as in "python -m pytest".
        val isExplicitModule = command.args.windowed(2).any {
            it == listOf("-m", "pytest")
        }
        val isPytestEntrypoint = command.args.firstOrNull()
            ?.substringAfterLast('/') == "pytest"
        return isExplicitModule || isPytestEntrypoint
    }

    override fun prepareCommand(command: TestCommand, outDir: Path): TestCommand {
        // parseResults reads pytest.xml from run.out. xunit1 keeps the file and line attributes on
        // each testcase, which zeroBasedLine relies on.
        return command.copy(
            args = command.args + listOf(
                "--junitxml=${outDir.resolve("pytest.xml")}",
                "-o",
                "junit_family=xunit1"
            )
        )
    }

    override val coverageLaunch = CoverageLaunch(
        args = listOf(
            "--cov=.",
            "--cov-report=xml:{out}/coverage.xml"
        ),
        coverageFile = "{out}/coverage.xml"
    )

    override fun rerunArgsFor(
        command: TestCommand,
        testCase: TestCase,
        projectRoot: Path
    ): List<String>? {
        val pytestIndex = command.args.indexOfFirst { it.substringAfterLast('/') == "pytest" }
        val file = testCase.file ?: return null
        // Reject blank values and NUL characters.
        if (file.isBlank() || file.contains('\u0000') || testCase.name.isBlank() || testCase.name.contains('\u0000')) return null
        val fileName = runCatching { Path.of(file).fileName?.toString() }.getOrNull() ?: return null
        val fileBase = fileName.removeSuffix(".py")
        val selector = testCase.selector ?: return null
        // Anything after '#' in the selector is ignored.
        val parts = selector.substringBefore('#').let {
            if (it.contains('\u0000')) return null
            it.split('.')
        }
        // The module must appear exactly once in the selector and no options may follow pytest.
        if (pytestIndex < 0 || parts.count { it == fileBase } != 1) return null
        val options = command.args.drop(pytestIndex + 1)
        if (options.any { it.startsWith('-') }) return null
        // Only files inside projectRoot are accepted.
        val resolved = runCatching { projectRoot.resolve(file).normalize() }.getOrNull() ?: return null
        // Path.startsWith compares whole name elements after normalize, so a file reaching outside
        // projectRoot with ".." is rejected.
        if (!resolved.startsWith(projectRoot)) return null
        // The node id is the resolved file, then the selector segments after the module, then the
        // test name, joined by "::". For selector "tests.test_api.TestUser", file
        // "tests/test_api.py" and name "test_login", this gives
        // "<projectRoot>/tests/test_api.py::TestUser::test_login".
        val target = listOf(resolved.toString()) + parts.drop(parts.indexOf(fileBase) + 1) + testCase.name
        return command.args.take(pytestIndex + 1) + target.joinToString("::")
    }

    override fun rerunArgsForAll(
        command: TestCommand,
        tests: List<TestCase>,
        projectRoot: Path
    ): List<String>? {
        val commands = tests.map { test ->
            rerunArgsFor(command, test, projectRoot) ?: return null
        }
        // An empty test list gives null rather than a bare pytest command.
        val first = commands.firstOrNull() ?: return null
        val prefix = first.dropLast(1)
        // Tests can be merged into one command only when every command has the same arguments
        // before its node id. Duplicate node ids are dropped. One test that cannot be rerun
        // makes the whole result null.
        return if (commands.all { it.dropLast(1) == prefix }) {
            prefix + commands.map { it.last() }.distinct()
        } else null
    }

    override fun classArgsFor(
        command: TestCommand,
        selector: String,
        file: String,
        projectRoot: Path
    ): List<String>? {
        val pytestIndex = command.args.indexOfFirst { it.substringAfterLast('/') == "pytest" }
        // Reject blank values and NUL characters.
        if (selector.isBlank() || selector.contains('\u0000') || file.isBlank() || file.contains('\u0000')) return null
        val fileName = runCatching { Path.of(file).fileName?.toString() }.getOrNull() ?: return null
        val fileBase = fileName.removeSuffix(".py")
        val parts = selector.split('.')
        // The module must appear exactly once in the selector and no options may follow pytest.
        if (pytestIndex < 0 || parts.count { it == fileBase } != 1) return null
        val options = command.args.drop(pytestIndex + 1)
        if (options.any { it.startsWith('-') }) return null
        // Unlike rerunArgsFor, there is no test name to append, so the selector must name
        // something after the module.
        val rest = parts.drop(parts.indexOf(fileBase) + 1).takeIf { it.isNotEmpty() } ?: return null
        // Only files inside projectRoot are accepted.
        val resolved = runCatching { projectRoot.resolve(file).normalize() }.getOrNull()
            ?.takeIf { it.startsWith(projectRoot) } ?: return null
        return command.args.take(pytestIndex + 1) + (listOf(resolved.toString()) + rest).joinToString("::")
    }

    override fun parseResults(run: TestRun): TestResults? {
        val report = run.out.resolve("pytest.xml")
        if (!Files.isRegularFile(report)) return null
        val tests = JUnitXml.parseReport(report, run::relative, zeroBasedLine = true) ?: return null
        return TestResults(tests, "junit-xml", listOf(report.toString()))
    }
}
