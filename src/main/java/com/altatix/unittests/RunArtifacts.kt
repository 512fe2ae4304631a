/*
 * Decides whether a run produced each report by comparing file stamps taken at construction with
 * stamps taken later. Construct it before the run and call resolveReport afterwards. Paths may use
 * {out} for the output directory.
 */
package com.altatix.unittests

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime

class RunArtifacts(reports: List<String>, private val root: Path, private val cwd: Path, private val out: Path) {
  private val before = reports.filter(String::isNotBlank).associateWith(::stampOf)

  // Success requires a file with this run's identity to be created or replaced.
  fun resolveReport(path: String, problems: MutableList<String>): Path? {
    if (path.isBlank()) return null
    val now = stampOf(path)
    // Stamps compare by resolved path, file key, size and modification time. A path with no
    // earlier stamp counts as fresh whenever the file now exists.
    if (now == null || now == before[path]) {
      problems += if (path.startsWith("{out}/")) "The run wrote no ${path.removePrefix("{out}/")}." else "No fresh report at $path"
      return null
    }
    // 64 shl 20 is 67,108,864 bytes.
    if (now.size > 64L shl 20) { problems += "Report exceeds the 64 MiB import limit: $path"; return null }
    return now.path
  }

  private fun stampOf(path: String): Stamp? {
    val file = cwd.resolve(path.replace("{out}", out.toString()))
    val real = runCatching { file.toRealPath() }.getOrNull() ?: return null
    // Symlinks are resolved first, so a link pointing outside root and out is rejected.
    if (!real.startsWith(root) && !real.startsWith(out)) return null
    val attrs = runCatching { Files.readAttributes(real, BasicFileAttributes::class.java) }.getOrNull() ?: return null
    if (!attrs.isRegularFile) return null
    // On Unix inode identity catches same-size same-mtime replacement; on
    // Windows only regular size/mtime stamps are available.
    return Stamp(real, attrs.fileKey(), attrs.size(), attrs.lastModifiedTime())
  }

  private data class Stamp(val path: Path, val key: Any?, val size: Long, val modified: FileTime)
}
