package app.coverage

import com.altatix.projectmodel.go.GoMod
import com.altatix.unittests.coverage.FileCoverage
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat

/**
 * Maps coverage file paths to repo-relative source paths and attaches the SHA-256 of the
 * file's current content.
 */
class CoverageEnricher(
    private val repoRoot: Path,
    private val moduleDir: Path,
    paths: List<String>,
) {
    private val pathsByFileName = paths.groupBy { it.substringAfterLast('/') }

    val modulePath: String? by lazy {
        val goModPath = moduleDir.resolve("go.mod")
        if (!Files.isRegularFile(goModPath)) return@lazy null
        // Any failure reading or parsing go.mod yields null.
        runCatching { GoMod(Files.readString(goModPath)).modulePath() }.getOrNull()
    }

    /** Resolves a coverage path to a repo-relative source path, or null if it isn't one. */
    fun resolveSourcePath(path: String): String? {
        val coveragePath = runCatching { Path.of(path) }.getOrNull() ?: return null
        // moduleDir wins over repoRoot when both resolve.
        val exact = listOf(moduleDir.resolve(coveragePath), repoRoot.resolve(coveragePath))
            .distinct()
            .firstNotNullOfOrNull(::toRelativePath)
        if (exact != null) return exact
        // An absolute path resolves to itself, so the fallbacks cannot help.
        if (coveragePath.isAbsolute) return null
        val normalized = coveragePath.normalize().toString()
        modulePath?.let { module ->
            if (normalized.startsWith("$module/")) {
                val packagePath = normalized.removePrefix("$module/")
                toRelativePath(moduleDir.resolve(packagePath))?.let { return it }
            }
        }
        val fileName = coveragePath.fileName?.toString() ?: return null
        // The candidate must be the only known path equal to or ending in "/" plus the normalized
        // path, so "pkg/a.go" matches "x/pkg/a.go" but not "xpkg/a.go"; two matches give null.
        val candidate = pathsByFileName[fileName]
            ?.filter { normalized == it || it.endsWith("/$normalized") }
            ?.singleOrNull()
            ?: return null
        return toRelativePath(repoRoot.resolve(candidate))
    }

    /**
     * Rewrites the entry's path to the resolved source path and attaches its content hash,
     * unless the file was modified after [modifiedBefore] or is larger than 8,000,000 bytes.
     */
    fun enrich(file: FileCoverage, modifiedBefore: Long): FileCoverage {
        val source = resolveSourcePath(file.path) ?: return file
        val fullPath = repoRoot.resolve(source)
        // A file changed after the cutoff keeps its rewritten path but gets a null hash.
        val hash = if (Files.getLastModifiedTime(fullPath).toMillis() <= modifiedBefore &&
            Files.size(fullPath) <= 8_000_000L
        ) sha256Hex(Files.readAllBytes(fullPath)) else null
        return file.copy(path = source, sourceHash = hash)
    }

    private fun toRelativePath(path: Path): String? {
        val normalized = runCatching { path.toRealPath() }.getOrNull() ?: return null
        // Only regular files that still lie under repoRoot after symlinks resolve are accepted.
        if (!normalized.startsWith(repoRoot) || !Files.isRegularFile(normalized)) return null
        return repoRoot.relativize(normalized).toString()
    }

    companion object {
        fun sha256Hex(bytes: ByteArray): String =
            HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))
    }
}
