package app.coverage

import org.eclipse.jgit.api.Git
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.diff.HistogramDiff
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.diff.RawTextComparator
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.treewalk.CanonicalTreeParser
import org.eclipse.jgit.treewalk.FileTreeIterator
import org.eclipse.jgit.treewalk.TreeWalk
import org.eclipse.jgit.util.io.DisabledOutputStream
import java.io.Closeable
import java.nio.file.Files
import java.nio.file.Path

/**
 * A Git repository read through JGit. Paths are relative to its work tree, with '/' separators.
 */
class GitRepository private constructor(private val repository: Repository) : Closeable {
    /** A commit, or the working tree when [commit] is null. */
    class Revision internal constructor(internal val commit: RevCommit?) {
        val isWorktree: Boolean get() = commit == null
        val sha: String? get() = commit?.name
    }

    /** One changed file: [basePath] is null for an added file, [headPath] for a deleted one. */
    data class Change(val basePath: String?, val headPath: String?)

    /** Head lines [headStart] (1-based) to headStart + headLines - 1 replace some base lines. */
    data class LineEdit(val headStart: Int, val headLines: Int)

    /** "", "WORKTREE" and "worktree" name the working tree; anything else must be a commit. */
    fun resolveRevision(rev: String): Revision? {
        if (rev in WORKTREE_NAMES) return Revision(null)
        // Unknown names, bad syntax and non-commit objects all give null.
        return runCatching {
            repository.resolve("$rev^{commit}")?.let { id -> RevWalk(repository).use { Revision(it.parseCommit(id)) } }
        }.getOrNull()
    }

    /** The HEAD commit, or null before the first commit. */
    fun head(): Revision? = resolveRevision(Constants.HEAD)

    /** True with uncommitted changes to tracked files or with untracked files that are not ignored. */
    fun isDirty(): Boolean = !Git.wrap(repository).status().call().isClean

    /** Changed files from [base] to [head], renames detected; against the working tree, ignored files are left out. */
    fun diff(base: Revision, head: Revision): List<Change> =
        DiffFormatter(DisabledOutputStream.INSTANCE).use { formatter ->
            formatter.setRepository(repository)
            formatter.isDetectRenames = true
            formatter.scan(treeOf(base), treeOf(head)).map { entry ->
                Change(
                    basePath = entry.oldPath.takeIf { entry.changeType != DiffEntry.ChangeType.ADD },
                    headPath = entry.newPath.takeIf { entry.changeType != DiffEntry.ChangeType.DELETE },
                )
            }
        }

    /** The file's text at [revision], or null when it has no such file. */
    fun readFile(revision: Revision, path: String): String? {
        val commit = revision.commit ?: return repository.workTree.toPath().resolve(path)
            .takeIf { Files.isRegularFile(it) }?.let { Files.readString(it) }
        return TreeWalk.forPath(repository, path, commit.tree)?.use { walk ->
            String(repository.open(walk.getObjectId(0), Constants.OBJ_BLOB).bytes, Charsets.UTF_8)
        }
    }

    override fun close() = repository.close()

    private fun treeOf(revision: Revision) =
        revision.commit?.let { commit ->
            repository.newObjectReader().use { CanonicalTreeParser(null, it, commit.tree) }
        } ?: FileTreeIterator(repository)

    companion object {
        private val WORKTREE_NAMES = setOf("", "WORKTREE", "worktree")

        /** The repository that holds [path] (which may be a subfolder), or null outside one. */
        fun open(path: Path): GitRepository? {
            val builder = FileRepositoryBuilder().findGitDir(path.toAbsolutePath().toFile())
            if (builder.gitDir == null) return null
            return GitRepository(builder.setMustExist(true).build())
        }

        /** Line edits from [baseText] to [headText] (histogram diff); a pure deletion has headLines 0. */
        fun diffLines(baseText: String, headText: String): List<LineEdit> =
            HistogramDiff().diff(
                RawTextComparator.DEFAULT,
                RawText(baseText.toByteArray()),
                RawText(headText.toByteArray()),
            ).map { LineEdit(it.beginB + 1, it.lengthB) }
    }
}
