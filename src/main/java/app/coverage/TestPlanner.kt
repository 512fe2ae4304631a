/*
 * Decides which test runs can be offered for one workspace file, returning whether the file counts
 * as a test along with the plans found. The roots from `rootsFor` are tried in order, and the
 * first that yields anything decides the result. A root first looks for configured profiles whose
 * working directory is that root, then for detected toolchains and for build files known for the
 * extension. Each plan carries a copy of a profile, named after the file and tagged with a run
 * scope label.
 */
package app.coverage

import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.FileTestActions
import com.altatix.unittests.FileTestPlan
import com.altatix.unittests.UnitTestProfile

class TestPlanner(
    private val toolchains: ProfileCatalog = ProfileCatalog.createDefault(),
    private val labels: FrameworkRegistry = FrameworkRegistry.createDefault(),
) {
    fun planFiles(
        workspace: WorkspaceView,
        path: String,
        profiles: List<UnitTestProfile>,
        force: Boolean,
    ): FileTestActions {
        // The extension is lowercased and has no dot, so "src/App.KT" gives "kt"; a path with no
        // dot gives an empty extension.
        val ext = path.substringAfterLast('.', "").lowercase()
        // When `force` is set, any file counts as a test, whatever its path.
        val testFile = force ||
            TestPathMatcher.isTestPath(path) ||
            path.startsWith("Tests/") ||
            path.contains("/Tests/") ||
            path.endsWith(".bats")
        val extProfiles =
            TestProfileDetector.getProfilesByFile().filter { ext in it.value.fileExtensions }
        val byDir =
            profiles
                .filter { ext in it.fileExtensions }
                .groupBy { workspace.rootPath().resolve(it.cwd).normalize() }
        // With no test path and no configured profile for this extension there is nothing to plan,
        // so the file is reported as not a test.
        if (!testFile && byDir.isEmpty()) return FileTestActions(false, emptyList())
        for (root in workspace.rootsFor(WorkspaceView.parentsOf(path))) {
            // A root of "" means the workspace root, so the path is used as is; root "app" turns
            // "app/src/t.py" into "src/t.py".
            val fileName = if (root.isEmpty()) path else path.removePrefix("$root/")
            val direct = byDir[workspace.rootPath().resolve(root)] ?: emptyList()
            val planned = direct.map { buildFilePlan(it, WorkspaceView.scopeOf(root), path, fileName) }
            // Configured profiles for a root end the search, and they are used even when the path
            // is not a test path.
            if (planned.isNotEmpty()) return FileTestActions(true, planned)
            val detected = toolchains.matching(workspace, root, ext)
            val extraPlans =
                extProfiles.mapNotNull { (buildFile, profile) ->
                    val target = WorkspaceView.join(root, buildFile)
                    if (workspace.exists(target)) {
                        buildFilePlan(profile.copy(cwd = WorkspaceView.scopeOf(root)), target, path, fileName)
                    } else {
                        null
                    }
                }
            // A root with nothing detected is skipped, so the next root in the list gets a chance.
            if (detected.isEmpty() && extraPlans.isEmpty()) continue
            // A non-test file under a root that has only detected toolchains or build files gets
            // no plans and is marked as not a test.
            if (!testFile) return FileTestActions(false, emptyList())
            val fromProviders =
                detected.flatMap { (provider, target) ->
                    provider.commandsFor(target, workspace, path).map { command ->
                        val framework = labels.findFor(command)
                        val base = framework?.label ?: provider.label
                        val scope = scopeName(command)
                        FileTestPlan(
                            scope = scope,
                            target = target,
                            profile =
                                UnitTestProfile(
                                    name = "$base · $path",
                                    args = command.args,
                                    cwd = command.cwd,
                                    toolchain = command.toolchain,
                                    runScope = scope,
                                    sourceFile = path,
                                ),
                        )
                    }
                }
            val all = fromProviders + extraPlans
            val seen = HashSet<Pair<String?, List<String>>>()
            // Plans are deduplicated on working directory plus arguments; provider plans come
            // first, so they win over build-file plans with the same command.
            return FileTestActions(true, all.filter { seen.add(it.profile.cwd to it.profile.args) })
        }
        // No root yielded anything, so only the test flag is returned.
        return FileTestActions(testFile, emptyList())
    }

    private fun buildFilePlan(
        profile: UnitTestProfile,
        target: String,
        path: String,
        fileName: String,
    ): FileTestPlan {
        // Each "{file}" placeholder becomes the root-relative file name, such as "src/t.py".
        val fileArgs = profile.fileArgs.map { it.replace("{file}", fileName) }
        val usesFile = profile.fileArgs.any { it.contains("{file}") }
        // The scope is "file" only if some file argument names the file; otherwise the whole suite
        // runs.
        val scope = if (usesFile) "file" else "suite"
        return FileTestPlan(
            scope = scope,
            target = target,
            profile =
                profile.copy(
                    name = "${profile.name} · $path",
                    args = profile.args + fileArgs,
                    fileArgs = emptyList(),
                    fileExtensions = emptyList(),
                    runScope = scope,
                    sourceFile = path,
                ),
        )
    }

    /**
     * Labels how much a command runs, based on its toolchain and arguments; any unlisted toolchain
     * is labeled "file".
     */
    private fun scopeName(command: TestCommand) =
        when (command.toolchain) {
            "gradle", "maven" -> "matching classes"
            "go" -> "package"
            "node" -> if (command.args.takeLast(2) == listOf("run", "test")) "suite" else "file"
            "cargo" -> if (command.args.contains("--test")) "test target" else "suite"
            "swift" -> if (command.args.contains("--filter")) "matching suites" else "suite"
            else -> "file"
        }
}
