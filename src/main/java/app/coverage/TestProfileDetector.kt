/*
 * Builds the list of unit test run profiles for a workspace by running several detection passes
 * and merging their results. detectProfiles first makes one profile per marker build file found,
 * using the defaults in the companion map with the file's directory as working directory. It then
 * adds CTest profiles for CMake test projects, package.json profiles from the first profile
 * source, and profiles built from catalog commands for test paths. Results are deduplicated by
 * working directory and arguments, keeping the first one seen.
 */
package app.coverage

import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.UnitTestProfile

/**
 * Both collaborators default to their createDefault instances, so callers only pass them to
 * replace the command catalog or the framework labelling.
 */
class TestProfileDetector(
    private val commandProvider: ProfileCatalog = ProfileCatalog.createDefault(),
    private val labelResolver: FrameworkRegistry = FrameworkRegistry.createDefault(),
) {
  /**
   * The order of the added groups matters, because distinctBy keeps the first profile for each
   * (cwd, args) pair: a marker-file profile wins over a later package or catalog profile with the
   * same pair.
   */
  fun detectProfiles(workspace: WorkspaceView): List<UnitTestProfile> {
    val files = workspace.files()
    // Only files accepted by TestPathMatcher.isTestPath reach the catalog, so the commands come
    // from test paths rather than from the whole workspace.
    val commands =
        commandProvider.commandsFor(workspace, files.filter(TestPathMatcher::isTestPath))
    return buildList {
          // This view over all workspace files is shared by the marker, CMake and package passes.
          val fileView = WorkspaceFiles(workspace.files())
          profilesByFile.forEach { (file, profile) ->
            val matches = fileView.filter(setOf(file))
            if (matches.isNotEmpty()) {
              matches.forEach {
                val dir = WorkspaceView.normalizeDir(WorkspaceView.parentDir(it))
                add(
                    profile.copy(
                        name = "${profile.name} · $dir",
                        cwd = dir,
                    )
                )
              }
            }
          }
          // CTest profiles only apply where a generated CTestTestfile.cmake already exists.
          fileView
              .filter(setOf("CMakeLists.txt"))
              .filter { CMakeListing.isTestProject(it, workspace) }
              .forEach { file ->
            val dir = CMakeListing(WorkspaceView.parentDir(file)).resolvedDir()
            // The key is present in profilesByFile, so getValue finds it here, and copy keeps its
            // args, report and file extensions while changing only the name and cwd.
            val profile =
                profilesByFile.getValue("CTestTestfile.cmake").copy(
                    name = "CTest · $dir",
                    cwd = dir,
                )
            if (workspace.exists("$dir/CTestTestfile.cmake")) {
              add(profile)
            }
          }
          // Package profiles come after the marker and CTest profiles, so they are dropped if an
          // earlier profile already has the same cwd and args.
          addAll(detectPackageProfiles(workspace, fileView))
          addAll(
              commands.map { command ->
                val target = command.args.firstOrNull { it.startsWith(":") }
                UnitTestProfile(
                    name = listOfNotNull(command.toolchain, command.cwd, target).joinToString(" · "),
                    args = command.args,
                    cwd = command.cwd,
                    toolchain = command.toolchain,
                )
              }
          )
        }
        .distinctBy { profile -> profile.cwd to profile.args }
  }

  /**
   * Collects the parent directory of every file matching the default markers once, keeps those
   * whose package.json exists, and turns each test command the source reports for that file into a
   * profile.
   */
  private fun detectPackageProfiles(
      workspace: WorkspaceView,
      fileView: WorkspaceFiles,
  ): List<UnitTestProfile> {
    // Only the first source is used. With none, no package profiles are produced.
    val source = commandProvider.profileSources().firstOrNull() ?: return emptyList()
    return fileView.filter(PathNormalizer.defaultMarkers())
        .map { WorkspaceView.parentDir(it) }
        .distinct()
        .map { prefix -> WorkspaceView.join(prefix, "package.json") }
        .filter(workspace::exists)
        .flatMap { packagePath ->
          source.testCommands(packagePath, workspace).map { sourceProfile(it, source) }
        }
  }

  /**
   * The label comes from the framework registry when it recognises the command, otherwise from the
   * source. For base label "L", args containing "--component" and cwd "web", the name is "L
   * component · web".
   */
  private fun sourceProfile(
      command: TestCommand,
      sourceFor: ProfileSource,
  ): UnitTestProfile {
    val framework = labelResolver.findFor(command)
    val base = framework?.label ?: sourceFor.label
    val name = if (command.args.contains("--component")) {
      "$base component"
    } else {
      base
    }
    return UnitTestProfile(
        name = "$name · ${command.cwd}",
        args = command.args,
        cwd = command.cwd,
        toolchain = command.toolchain,
    )
  }

  /**
   * Several keys map to equal profiles: the three Bazel files, and phpunit.xml and
   * phpunit.xml.dist. If two of these sit in one directory, their copies share cwd and args, and
   * the final distinctBy keeps only the first.
   */
  companion object {
    // Default profiles keyed by the build file that marks a project directory.
    private val profilesByFile =
        mapOf(
            "Cargo.toml" to UnitTestProfile("Rust", listOf("cargo", "test"), toolchain = "cargo"),
            "go.mod" to
                UnitTestProfile(
                    "Go",
                    listOf("go", "test", "./..."),
                    toolchain = "go",
                ),
            "Package.swift" to
                UnitTestProfile("Swift", listOf("swift", "test"), toolchain = "swift"),
            "build.sbt" to UnitTestProfile("Scala", listOf("sbt", "test"), fileExtensions = listOf("scala")),
            "build.mill" to
                UnitTestProfile(
                    "Mill",
                    listOf("mill", "__.test"),
                    fileExtensions = listOf("scala"),
                ),
            ".rspec" to
                UnitTestProfile(
                    name = "RSpec",
                    args = listOf("bundle", "exec", "rspec"),
                    fileExtensions = listOf("rb"),
                    fileArgs = listOf("{file}"),
                ),
            "phpunit.xml" to
                UnitTestProfile(
                    name = "PHPUnit",
                    args = listOf("vendor/bin/phpunit", "--log-junit", "{out}/cases.xml"),
                    report = "{out}/cases.xml",
                    fileExtensions = listOf("php"),
                    fileArgs = listOf("{file}"),
                ),
            "phpunit.xml.dist" to
                UnitTestProfile(
                    name = "PHPUnit",
                    args = listOf("vendor/bin/phpunit", "--log-junit", "{out}/cases.xml"),
                    report = "{out}/cases.xml",
                    fileExtensions = listOf("php"),
                    fileArgs = listOf("{file}"),
                ),
            "dart_test.yaml" to
                UnitTestProfile(
                    name = "Dart",
                    args = listOf("dart", "test"),
                    fileExtensions = listOf("dart"),
                    fileArgs = listOf("{file}"),
                ),
            ".busted" to
                UnitTestProfile(
                    name = "Busted",
                    args = listOf("busted"),
                    fileExtensions = listOf("lua"),
                    fileArgs = listOf("{file}"),
                ),
            "CTestTestfile.cmake" to
                UnitTestProfile(
                    "CTest",
                    listOf("ctest", "--output-junit", "{out}/cases.xml"),
                    report = "{out}/cases.xml",
                    fileExtensions = listOf("c", "cc", "cpp", "cxx"),
                ),
            "MODULE.bazel" to
                UnitTestProfile(
                    "Bazel",
                    listOf("bazel", "test", "//..."),
                ),
            "WORKSPACE.bazel" to
                UnitTestProfile(
                    "Bazel",
                    listOf("bazel", "test", "//..."),
                ),
            "WORKSPACE" to
                UnitTestProfile(
                    "Bazel",
                    listOf("bazel", "test", "//..."),
                ),
        )

    /**
     * Returns the shared map itself. Its declared type is the read-only Map interface.
     */
    fun getProfilesByFile(): Map<String, UnitTestProfile> = profilesByFile
  }
}
