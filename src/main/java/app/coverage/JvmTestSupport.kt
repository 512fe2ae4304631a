/*
 * Adapts Gradle, Maven and Android test commands for the runner. It rewrites their argument lists
 * to rerun chosen test methods or one class, and builds launches that add a Java agent or JaCoCo
 * through generated Gradle init scripts. Selectors of the form Class#method are parsed and checked
 * first. They are then turned into a Maven -Dtest list or Gradle --tests pairs, but only when the
 * original command already has the shape these rewrites expect. Results are read from JUnit XML
 * reports found in the run's folder.
 */
package app.coverage

import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.coverage.CoverageLaunch
import com.altatix.unittests.report.TestCase
import com.altatix.unittests.report.TestResults
import com.altatix.unittests.report.TestRun
import com.altatix.unittests.trace.TraceLaunch
import com.altatix.unittests.trace.TraceWords
import java.nio.file.Path

class JvmTestSupport : TestFramework {
    override val id: String = "jvm"

    override val label: String = "JVM tests"

    override val isSupported = true

    val parallelSafe: Boolean = true

    override fun matches(command: TestCommand) = command.toolchain in toolchains

    /**
     * Only Gradle gets coverage; Maven and Android commands get null.
     */
    override fun coverageFor(command: TestCommand): CoverageLaunch? =
        if (command.toolchain == "gradle") Companion.coverageLaunch else null

    override fun traceFor(command: TestCommand, words: TraceWords): TraceLaunch? {
        val jar = words.agent ?: return null
        if (words.include.isEmpty()) return null
        // Missing env entries become empty values, so include [a.b, c] with tag X and no wait
        // gives "include=a.b;c,tag=X,wait=,values=1".
        val options =
            "include=" + words.include.joinToString(";") +
                ",tag=" + words.env["WTFCODE_TRACE_TAG"].orEmpty() +
                ",wait=" + words.env["WTFCODE_TRACE_WAIT"].orEmpty() +
                ",values=1"
        val agentArg = "-javaagent:$jar=$options"
        // Maven receives the agent through an appended -DargLine and keeps the environment on the
        // launch, whereas for Gradle the environment is written into the init script as
        // task.environment calls.
        if (command.toolchain == "maven") {
            return TraceLaunch(
                args = command.args + "-DargLine=$agentArg",
                env = words.env,
            )
        }
        if (command.toolchain != "gradle") return null
        val environment = words.env.entries.joinToString("\n") { (key, value) ->
            "    task.environment(${quote(key)}, ${quote(value)})"
        }
        // upToDateWhen { false } stops Gradle from skipping test tasks whose inputs are unchanged,
        // so the agent records on every run.
        val script = """
            |// Written by wtfcode for Run with trace: each test JVM loads the execution recorder, reporting into this run's recording.
            |allprojects { project ->
            |  project.tasks.withType(Test).configureEach { task ->
            |    task.jvmArgs(${quote(agentArg)})
            |$environment
            |    task.outputs.upToDateWhen { false }
            |  }
            |}
        """.trimMargin()
        // The key of the files map matches the script name used in the {out}/trace.init.gradle
        // path.
        return TraceLaunch(
            args = command.args + listOf("--init-script", "{out}/trace.init.gradle"),
            files = mapOf("trace.init.gradle" to script),
        )
    }

    // Quotes a value as a Groovy single-quoted string literal.
    private fun quote(value: String): String =
        "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'"

    /**
     * The first original argument is kept as the executable; Maven is used only for the exact
     * three-argument -Dtest form, otherwise a Gradle task is required.
     */
    override fun rerunArgsFor(command: TestCommand, testCase: TestCase, projectRoot: Path): List<String>? {
        val (className, methodName) = parseSelector(testCase) ?: return null
        if (isMavenSingleTest(command)) {
            // A method name containing a Maven separator would be split by -Dtest, so no rerun is
            // offered.
            if (methodName.any { it in argSeparators }) return null
            return listOf(command.args.first(), "-Dtest=$className#$methodName", "test")
        }
        val task = gradleTaskName(command) ?: return null
        return listOf(command.args.first(), task, "--tests", "$className.$methodName")
    }

    override fun rerunArgsForAll(
        command: TestCommand,
        testCases: List<TestCase>,
        projectRoot: Path,
    ): List<String>? {
        // The return inside map aborts the whole rerun if any case lacks a valid selector;
        // distinct drops repeated selectors.
        val members = testCases
            .map { parseSelector(it) ?: return null }
            .distinct()
        if (members.isEmpty()) return null
        if (isMavenSingleTest(command)) {
            if (members.any { (_, method) -> method.any { it in argSeparators } }) return null
            // Methods are grouped per class, so A#x, A#y and B#z become -Dtest=A#x+y,B#z.
            val selectors = members.groupBy({ it.first }) { it.second }
                .entries.joinToString(",") { (className, methods) ->
                    "$className#${methods.joinToString("+")}"
                }
            return listOf(command.args.first(), "-Dtest=$selectors", "test")
        }
        val task = gradleTaskName(command) ?: return null
        // Gradle gets one --tests Class.method pair per member after the reused task name.
        return listOf(command.args.first(), task) +
            members.flatMap { (className, methodName) ->
                listOf("--tests", "$className.$methodName")
            }
    }

    override fun classArgsFor(
        command: TestCommand,
        className: String,
        file: String,
        projectRoot: Path,
    ): List<String>? {
        if (!classNamePattern.matches(className)) return null
        if (isMavenSingleTest(command)) {
            return listOf(command.args.first(), "-Dtest=$className", "test")
        }
        val task = gradleTaskName(command) ?: return null
        return listOf(command.args.first(), task, "--tests", className)
    }

    override fun parseResults(run: TestRun): TestResults? {
        val reports = JUnitXml.findReports(run.dir, run.since)
        val cases = reports.mapNotNull {
            JUnitXml.parseReport(it, run::relative)
        }.flatten()
        // Null means no report files were found; reports that fail to parse still appear in the
        // listed paths but add no cases.
        return if (reports.isEmpty()) {
            null
        } else {
            TestResults(cases, "junit-xml", reports.map(Path::toString))
        }
    }

    private fun parseSelector(testCase: TestCase): Pair<String, String>? {
        val selector = testCase.selector ?: return null
        if ('#' !in selector) return null
        val className = selector.substringBefore('#')
        // com.x.Foo#bar() yields (com.x.Foo, bar); the split happens at the first '#'.
        val methodName = selector.substringAfter('#').removeSuffix("()")
        return if (classNamePattern.matches(className) && memberNamePattern.matches(methodName)) {
            className to methodName
        } else {
            null
        }
    }

    /**
     * Matches only commands like [mvn, -Dtest=Foo, test].
     */
    private fun isMavenSingleTest(command: TestCommand): Boolean =
        command.toolchain == "maven" &&
            command.args.size == 3 &&
            command.args[1].startsWith("-Dtest=") &&
            command.args.last() == "test"

    private fun gradleTaskName(command: TestCommand): String? {
        if (command.toolchain != "gradle" || command.args.size < 2) return null
        val task = command.args[1]
        if (task.startsWith('-')) return null
        // The remaining arguments must be complete --tests pairs: [gradle, test, --tests, A.b]
        // gives test, while [gradle, test, --info] gives null because its last chunk has one
        // element.
        return task.takeIf {
            command.args.drop(2).chunked(2).all { pair ->
                pair.size == 2 && pair[0] == "--tests"
            }
        }
    }

    private companion object {
        val toolchains = setOf("gradle", "maven", "android")
        // Characters with a meaning of their own in a Maven -Dtest selector.
        val argSeparators = setOf(',', '+', '!', '?')
        /**
         * Dot-separated identifiers made of letters, digits, underscore and $, where each segment
         * starts with a letter or underscore.
         */
        val classNamePattern = Regex("[\\p{L}_][\\p{L}\\p{N}_\$]*(?:\\.[\\p{L}_][\\p{L}\\p{N}_\$]*)*")
        /**
         * The method name must be non-empty and free of dots, brackets, parentheses, slashes,
         * colons, semicolons, asterisks and control characters.
         */
        val memberNamePattern = Regex("[^.;\\[\\]/<>:\\\\*()\\p{Cntrl}]+")
        /**
         * JaCoCo is applied only to projects that have the java plugin, and every Test task is
         * finalized by jacocoTestReport, which writes the XML file named by coverageFile.
         */
        val coverageLaunch = CoverageLaunch(
            args = listOf("--init-script", "{out}/coverage.init.gradle"),
            coverageFile = "{out}/jacoco.xml",
            files = mapOf(
                "coverage.init.gradle" to """
                    |// Written by wtfcode for Run with coverage: JaCoCo on each test task, its XML report in this run's folder.
                    |// Applied through the plugin manager: Gradle 9 refuses a plugin applied from a plugin container's callback.
                    |allprojects { project ->
                    |  project.pluginManager.withPlugin('java') {
                    |    project.pluginManager.apply('jacoco')
                    |    def report = project.tasks.named('jacocoTestReport') {
                    |      reports {
                    |        xml.required = true
                    |        html.required = false
                    |        csv.required = false
                    |        xml.outputLocation = project.file('{out}/jacoco.xml')
                    |      }
                    |    }
                    |    project.tasks.withType(Test).configureEach { finalizedBy(report) }
                    |  }
                    |}
                    |""".trimMargin(),
            ),
        )
    }
}
