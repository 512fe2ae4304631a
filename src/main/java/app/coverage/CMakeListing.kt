package app.coverage

import java.nio.file.Files

/** The CMake project in [dir] (root-relative, "" for the root). */
class CMakeListing(private val dir: String) {
    /** The build folder, which holds the generated CTestTestfile.cmake once CMake has run. */
    fun resolvedDir(): String = WorkspaceView.normalizeDir(WorkspaceView.join(dir, "build"))

    companion object {
        private val testCommand = Regex("""^\s*(enable_testing|add_test)\s*\(""", RegexOption.IGNORE_CASE)

        /** True when the CMakeLists.txt at [file] calls enable_testing() or add_test(). */
        fun isTestProject(file: String, workspace: WorkspaceView): Boolean {
            val path = workspace.rootPath().resolve(file)
            if (!Files.isRegularFile(path)) return false
            return Files.readAllLines(path).any { testCommand.containsMatchIn(it.substringBefore('#')) }
        }
    }
}
