package app.coverage

import java.nio.file.Files
import java.nio.file.Path

/**
 * A folder and the root-relative paths ("/"-separated) listed in it. Lookups beyond the list go
 * to the disk, so a view listing a single file still answers exists and rootsFor.
 */
class WorkspaceView(root: Path, private val files: List<String>) {
    private val root: Path = root.toAbsolutePath().normalize()

    fun files(): List<String> = files

    fun rootPath(): Path = root

    /** True when [path], relative to the root, is on disk. */
    fun exists(path: String): Boolean = Files.exists(root.resolve(path))

    /** The [parents] that are folders on disk, in the given order. */
    fun rootsFor(parents: List<String>): List<String> = parents.filter { Files.isDirectory(root.resolve(it)) }

    companion object {
        /** The folders holding [path], nearest first, ending with "" for the root. */
        fun parentsOf(path: String): List<String> =
            generateSequence(parentDir(path)) { dir -> if (dir.isEmpty()) null else parentDir(dir) }.toList()

        /** The cwd of a profile run in [root]: "." for the workspace root. */
        fun scopeOf(root: String): String = root.ifEmpty { "." }

        fun join(dir: String, name: String): String = if (dir.isEmpty() || dir == ".") name else "$dir/$name"

        /** "" and "./" become "."; "a/b/" becomes "a/b". */
        fun normalizeDir(dir: String): String = dir.removePrefix("./").trimEnd('/').ifEmpty { "." }

        /** "a/b/c.kt" gives "a/b"; a path with no folder gives "". */
        fun parentDir(path: String): String = path.substringBeforeLast('/', "")
    }
}
