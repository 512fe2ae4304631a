/*
 * Holds the project root, start directory, listed files and workspace; relativeToRoot returns null
 * unless the real path is a regular file inside root.
 */
package app.coverage

import java.nio.file.Files
import java.nio.file.Path

internal class ProjectContext(val root: Path, val start: Path, val files: List<String>, val workspace: CoverageEnricher) {
    fun relativeToRoot(path: Path): String? {
        val real = runCatching { path.toRealPath() }.getOrNull()?.takeIf { it.startsWith(root) && Files.isRegularFile(it) } ?: return null
        return root.relativize(real).toString()
    }
}
