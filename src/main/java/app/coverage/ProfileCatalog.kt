package app.coverage

import com.altatix.client.Json
import com.altatix.runner.toolchain.TestCommand
import java.io.IOException
import java.nio.file.Files
import tools.jackson.core.JacksonException

/** Test commands read from a JavaScript package's package.json. */
interface ProfileSource {
    val label: String

    /** One command per test script (test, test:*), run in the package folder. */
    fun testCommands(packageJsonPath: String, workspace: WorkspaceView): List<TestCommand>
}

/** A toolchain found for one file: [commandsFor] gives the commands that run that file's tests. */
class ToolchainProvider(
    val label: String,
    private val commands: (target: String, workspace: WorkspaceView, path: String) -> List<TestCommand>,
) {
    fun commandsFor(target: String, workspace: WorkspaceView, path: String): List<TestCommand> =
        commands(target, workspace, path)
}

/**
 * Test commands for the toolchains that are found from test files rather than one build file:
 * Maven and Gradle modules and Python projects, for a folder and for one file. Cargo, Go, Swift,
 * CTest and the rest of the folder profiles are TestProfileDetector's own table.
 */
class ProfileCatalog(private val packages: ProfileSource = PackageScripts()) {
    /** Commands for the Maven/Gradle modules and Python projects that hold [testFiles]. */
    fun commandsFor(workspace: WorkspaceView, testFiles: List<String>): List<TestCommand> {
        fun has(dir: String, names: List<String>) =
            names.any { workspace.exists(WorkspaceView.join(dir, it)) }
        val jvm =
            testFiles
                .filter { extensionOf(it) in jvmExtensions }
                .mapNotNull { file ->
                    selfAndParents(WorkspaceView.parentDir(file))
                        .firstOrNull { has(it, gradleFiles + "pom.xml") }
                }
                .distinct()
                .flatMap { dir ->
                    listOfNotNull(
                        if (has(dir, listOf("pom.xml"))) mavenCommand(dir, emptyList()) else null,
                        if (has(dir, gradleFiles)) gradleCommand(workspace, dir, emptyList()) else null,
                    )
                }
        val python =
            testFiles
                .filter { it.endsWith(".py") }
                .groupBy { pythonProject(workspace, WorkspaceView.parentDir(it)) }
                .map { (dir, files) ->
                    TestCommand("python", WorkspaceView.scopeOf(dir), pythonRunner(workspace, dir, files))
                }
        return jvm + python
    }

    fun profileSources(): List<ProfileSource> = listOf(packages)

    /** The toolchains that run a file with extension [ext] from [root], each with its build file. */
    fun matching(workspace: WorkspaceView, root: String, ext: String): List<Pair<ToolchainProvider, String>> {
        fun at(name: String) = WorkspaceView.join(root, name).takeIf(workspace::exists)
        return when (ext) {
            in jvmExtensions ->
                listOfNotNull(
                    at("pom.xml")?.let { maven to it },
                    gradleFiles.firstNotNullOfOrNull(::at)?.let { gradle to it },
                )
            "py" -> {
                // A Python file outside any Python project runs from the workspace root.
                val marker = pythonMarkers.firstNotNullOfOrNull(::at) ?: if (root.isEmpty()) "." else null
                listOfNotNull(marker?.let { python to it })
            }
            "go" -> listOfNotNull(at("go.mod")?.let { go to it })
            "rs" -> listOfNotNull(at("Cargo.toml")?.let { cargo to it })
            "swift" -> listOfNotNull(at("Package.swift")?.let { swift to it })
            in jsExtensions ->
                listOfNotNull(
                    at("package.json")
                        ?.takeIf { packages.testCommands(it, workspace).isNotEmpty() }
                        ?.let { node to it }
                )
            else -> emptyList()
        }
    }

    private val maven = ToolchainProvider("Maven") { target, _, path ->
        listOf(mavenCommand(WorkspaceView.parentDir(target), listOf("-Dtest=${stemOf(path)}")))
    }

    private val gradle = ToolchainProvider("Gradle") { target, workspace, path ->
        listOf(gradleCommand(workspace, WorkspaceView.parentDir(target), listOf("--tests", stemOf(path))))
    }

    private val python = ToolchainProvider("Python") { target, workspace, path ->
        val dir = WorkspaceView.parentDir(target)
        val runner = pythonRunner(workspace, dir, listOf(path))
        val relative = relativeTo(dir, path)
        val file = if ("pytest" in runner) relative else relative.removeSuffix(".py").replace('/', '.')
        listOf(TestCommand("python", WorkspaceView.scopeOf(dir), runner + file))
    }

    private val go = ToolchainProvider("Go") { target, _, path ->
        val dir = WorkspaceView.parentDir(target)
        val pkg = relativeTo(dir, WorkspaceView.parentDir(path)).let { if (it.isEmpty()) "." else "./$it" }
        listOf(TestCommand("go", WorkspaceView.scopeOf(dir), listOf("go", "test", pkg)))
    }

    private val cargo = ToolchainProvider("Rust") { target, _, path ->
        val dir = WorkspaceView.parentDir(target)
        val relative = relativeTo(dir, path)
        // A file directly in tests/ is an integration test target of its own name.
        val args =
            if (WorkspaceView.parentDir(relative) == "tests") {
                listOf("cargo", "test", "--test", stemOf(path))
            } else {
                listOf("cargo", "test")
            }
        listOf(TestCommand("cargo", WorkspaceView.scopeOf(dir), args))
    }

    private val swift = ToolchainProvider("Swift") { target, _, path ->
        val cwd = WorkspaceView.scopeOf(WorkspaceView.parentDir(target))
        listOf(TestCommand("swift", cwd, listOf("swift", "test", "--filter", stemOf(path))))
    }

    private val node = ToolchainProvider(packages.label) { target, workspace, path ->
        val dir = WorkspaceView.parentDir(target)
        val relative = relativeTo(dir, path)
        // Scripts whose runner takes test files run just this file; otherwise the whole suite runs.
        packages.testCommands(target, workspace)
            .filter { command -> command.args.any { it in fileRunners } || command.args.contains("--test") }
            .map { it.copy(args = it.args + relative) }
            .ifEmpty { listOf(TestCommand("node", WorkspaceView.scopeOf(dir), listOf("npm", "run", "test"))) }
    }

    private fun mavenCommand(dir: String, selector: List<String>) =
        TestCommand("maven", WorkspaceView.scopeOf(dir), listOf("mvn") + selector + "test")

    /**
     * Runs from the Gradle build root (the nearest folder with a settings file) with the module's
     * task path, e.g. ":app:test" for module "app".
     */
    private fun gradleCommand(workspace: WorkspaceView, module: String, extra: List<String>): TestCommand {
        val buildRoot =
            selfAndParents(module).firstOrNull { dir ->
                settingsFiles.any { workspace.exists(WorkspaceView.join(dir, it)) }
            } ?: module
        val task =
            if (module == buildRoot) "test" else ":" + relativeTo(buildRoot, module).replace('/', ':') + ":test"
        val gradlew = if (workspace.exists(WorkspaceView.join(buildRoot, "gradlew"))) "./gradlew" else "gradle"
        return TestCommand("gradle", WorkspaceView.scopeOf(buildRoot), listOf(gradlew, task) + extra)
    }

    /** The nearest folder from [dir] up with a Python project file, else the root (""). */
    private fun pythonProject(workspace: WorkspaceView, dir: String): String =
        selfAndParents(dir).firstOrNull { folder ->
            pythonMarkers.any { workspace.exists(WorkspaceView.join(folder, it)) }
        } ?: ""

    /**
     * pytest where the project uses it (pytest.ini, a conftest.py by the tests, or pytest named
     * in its requirements or config files), else unittest.
     */
    private fun pythonRunner(workspace: WorkspaceView, dir: String, files: List<String>): List<String> {
        val conftest =
            files.any { file ->
                selfAndParents(WorkspaceView.parentDir(file))
                    .takeWhile { it.length >= dir.length }
                    .any { workspace.exists(WorkspaceView.join(it, "conftest.py")) }
            }
        val folder = workspace.rootPath().resolve(dir)
        val requirements =
            Files.list(folder).use { entries ->
                entries.map { it.fileName.toString() }
                    .filter { it.startsWith("requirements") && it.endsWith(".txt") }
                    .toList()
            }
        val configs = (pytestConfigs + requirements).map(folder::resolve).filter { Files.isRegularFile(it) }
        val named = configs.any { pytestWord.containsMatchIn(String(Files.readAllBytes(it))) }
        val pytest = workspace.exists(WorkspaceView.join(dir, "pytest.ini")) || conftest || named
        return listOf("python3", "-m", if (pytest) "pytest" else "unittest")
    }

    /** Reads the test scripts of a package.json. */
    private class PackageScripts : ProfileSource {
        override val label = "Node"

        override fun testCommands(packageJsonPath: String, workspace: WorkspaceView): List<TestCommand> {
            val cwd = WorkspaceView.normalizeDir(WorkspaceView.parentDir(packageJsonPath))
            val manifest =
                try {
                    Json.mapper.readTree(Files.readString(workspace.rootPath().resolve(packageJsonPath)))
                } catch (e: IOException) {
                    return emptyList()
                } catch (e: JacksonException) {
                    return emptyList()
                }
            val scripts = manifest.get("scripts") ?: return emptyList()
            return scripts.properties()
                .filter { (name, _) -> name == "test" || name.startsWith("test:") }
                .mapNotNull { (_, script) -> script.takeIf { it.isString }?.asString() }
                .map { script -> script.trim().split(Regex("\\s+")).filter { it.isNotEmpty() } }
                .filter { it.isNotEmpty() }
                .map { words -> TestCommand("node", cwd, runnable(words)) }
        }

        /** A bare tool name, as npm finds it in node_modules/.bin, runs through npx. */
        private fun runnable(words: List<String>): List<String> {
            val first = words.first()
            return if (first in launchers || '/' in first || '=' in first) words else listOf("npx") + words
        }
    }

    companion object {
        fun createDefault(): ProfileCatalog = ProfileCatalog()

        private val jvmExtensions = setOf("java", "kt", "groovy", "scala")
        private val jsExtensions = setOf("js", "jsx", "ts", "tsx", "mjs", "cjs", "mts", "cts")
        private val gradleFiles = listOf("build.gradle", "build.gradle.kts")
        private val settingsFiles = listOf("settings.gradle", "settings.gradle.kts")
        private val pythonMarkers =
            listOf("pyproject.toml", "setup.py", "setup.cfg", "pytest.ini", "tox.ini", "requirements.txt")
        private val pytestConfigs = listOf("pyproject.toml", "setup.cfg", "setup.py", "tox.ini")
        private val pytestWord = Regex("\\bpytest\\b")
        private val fileRunners = setOf("vitest", "jest", "mocha", "playwright")
        private val launchers = setOf("npx", "npm", "pnpm", "yarn", "bun", "bunx", "node", "deno")

        private fun extensionOf(path: String) =
            path.substringAfterLast('/').substringAfterLast('.', "").lowercase()

        private fun stemOf(path: String) = path.substringAfterLast('/').substringBeforeLast('.')

        /** [path] relative to folder [dir] ("" for the root) that holds it. */
        private fun relativeTo(dir: String, path: String) =
            when (path) {
                dir -> ""
                else -> if (dir.isEmpty()) path else path.removePrefix("$dir/")
            }

        /** [dir] and the folders above it, nearest first, ending with "". */
        private fun selfAndParents(dir: String): List<String> =
            if (dir.isEmpty()) listOf("") else listOf(dir) + WorkspaceView.parentsOf(dir)
    }
}
