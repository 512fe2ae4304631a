/*
 * Maps a Go import path under the workspace module to the _test.go files of that package
 * directory. The part after the module prefix is resolved against start. The directory must still
 * be inside root after symlinks resolve. Its direct regular files named *_test.go are listed
 * sorted and made root-relative.
 */
package app.coverage

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

internal object GoSourceFinder : SourceFinder {
    override fun findSources(name: String, context: ProjectContext): List<String> {
        // Without a module path no name can match, so the result is empty.
        val modulePath = context.workspace.modulePath ?: return emptyList()
        val directory =
            when {
                name == modulePath -> context.start
                name.startsWith("$modulePath/") -> {
                    runCatching { context.start.resolve(name.removePrefix("$modulePath/")) }.getOrNull() ?: return emptyList()
                }
                else -> return emptyList()
            }
        // toRealPath follows symlinks, so a link pointing outside root is rejected here.
        val realDirectory =
            runCatching { directory.toRealPath() }.getOrNull()?.takeIf { it.startsWith(context.root) && it.isDirectory() }
                ?: return emptyList()
        return Files.list(realDirectory).use { stream ->
            stream
                .filter { it.isGoTestFile() }
                .sorted()
                .toList()
        }.mapNotNull(context::relativeToRoot)
    }

    private fun Path.isGoTestFile() = isRegularFile() && name.endsWith("_test.go")
}
