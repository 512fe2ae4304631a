/*
 * Checks ChangedCoverage.collectChanged, which cuts per-file coverage down to the lines a Git diff
 * changed between two revisions and orders what remains. It also checks GitRepository.diffLines
 * and the runner's getChangedCoverage. Changed files without coverage go to unmeasured, and
 * coverage whose recorded hash differs from the file on disk goes to unmatched. Unusable revisions
 * or folders outside a repository give 400. Each test builds a real repository with JGit in a
 * temporary folder.
 */
package com.altatix.unittests.coverage

import app.coverage.ApiException
import app.coverage.CoverageEnricher
import app.coverage.GitRepository
import app.coverage.RunStore
import app.coverage.newRunner
import com.altatix.unittests.UnitTestAttempt
import com.altatix.unittests.UnitTestProfile
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ChangedCoverageTest {
    @TempDir
    lateinit var root: Path

    private fun write(path: String, vararg lines: String) {
        val file = root.resolve(path)
        Files.createDirectories(file.parent)
        // Every written file ends with a newline, so the hashes and diffs below see whole lines.
        Files.writeString(file, lines.joinToString("\n", postfix = "\n"))
    }

    private fun commit(git: Git): String {
        // The first add stages new and changed files. The second, with setUpdate, stages removals
        // such as the deleted old.kt.
        git.add().addFilepattern(".").call()
        git.add().addFilepattern(".").setUpdate(true).call()
        // Signing is turned off and the identities are fixed, so the commit needs nothing from the
        // user's Git settings. The commit id comes back as hex.
        return git.commit().setMessage("change").setAuthor("t", "t@example.com")
            .setCommitter("t", "t@example.com").setSign(false).call().name
    }

    /** As an lcov import gives it: branch totals summed, hash of the file on disk. */
    private fun covered(
        path: String,
        hits: Map<Int, Long>,
        branches: Map<Int, BranchCount> = emptyMap(),
        blocks: List<StatementBlock> = emptyList(),
        hash: String = CoverageEnricher.sha256Hex(Files.readAllBytes(root.resolve(path))),
    ) = FileCoverage(
        path, hits, branches.values.sumOf { it.hit }.takeIf { branches.isNotEmpty() },
        branches.values.sumOf { it.total }.takeIf { branches.isNotEmpty() }, branches, blocks, hash,
    )

    @Test
    fun `keeps only the changed lines between two commits, riskiest file first`() {
        // Only the fifth of six lines changes, so the deleted old.kt and the added new.kt read as
        // one renamed file with a single edited line.
        val moved = Array(6) { "val value$it = $it" }
        val git = Git.init().setDirectory(root.toFile()).call()
        write("src/a.kt", "fun a() {", "    one()", "    two()", "}")
        write("src/old.kt", *moved)
        write("src/keep.kt", "k1", "k2", "k3")
        write("src/plain.kt", "p1")
        write("src/stale.kt", "s1")
        val base = commit(git)
        write("src/a.kt", "fun a() {", "    one(1)", "    two()", "    three()", "    four()", "}")
        Files.delete(root.resolve("src/old.kt"))
        write("src/new.kt", *moved.copyOf().also { it[4] = "val value4 = 40" })
        write("src/keep.kt", "k1", "k2", "k3 changed")
        write("src/plain.kt", "p2")
        // The coverage for stale.kt below carries the hash of its old contents, which no longer
        // match the file.
        write("src/stale.kt", "s2")
        write("src/added.kt", "x1", "x2")
        val head = commit(git)
        git.close()

        // keep.kt changes only its third line, which has no hit entry, so it lands in none of the
        // three lists.
        val result = ChangedCoverage.collectChanged(
            root, base, head,
            listOf(
                covered(
                    "src/a.kt", mapOf(1 to 1L, 2 to 0L, 3 to 1L, 4 to 2L, 5 to 0L, 6 to 1L),
                    mapOf(1 to BranchCount(2, 2), 2 to BranchCount(1, 2)),
                    listOf(StatementBlock(1, 1, 1, 1), StatementBlock(3, 3, 1, 1), StatementBlock(4, 5, 2, 0)),
                ),
                covered("src/new.kt", mapOf(1 to 1L, 5 to 0L, 6 to 1L)),
                covered("src/keep.kt", mapOf(1 to 1L, 2 to 1L)),
                covered("src/added.kt", mapOf(1 to 0L, 2 to 0L), mapOf(2 to BranchCount(0, 4))),
                covered("src/stale.kt", mapOf(1 to 1L), hash = CoverageEnricher.sha256Hex("s1\n".toByteArray())),
            ),
        )

        assertEquals(
            ChangedCoverage(
                measured = listOf(
                    // Risk 2 lines + 4 edges; then 2 lines + 1 edge + 2 statements; then 1 line.
                    covered("src/added.kt", mapOf(1 to 0L, 2 to 0L), mapOf(2 to BranchCount(0, 4))),
                    covered(
                        "src/a.kt", mapOf(2 to 0L, 4 to 2L, 5 to 0L), mapOf(2 to BranchCount(1, 2)),
                        listOf(StatementBlock(4, 5, 2, 0)),
                    ),
                    // Renamed: only its edited line counts.
                    covered("src/new.kt", mapOf(5 to 0L)),
                ),
                unmeasured = listOf("src/plain.kt"),
                unmatched = listOf("src/stale.kt"),
            ),
            result,
        )
    }

    @Test
    fun `takes the working tree as head only and refuses unknown revisions and other folders`(@TempDir outside: Path) = runBlocking<Unit> {
        val git = Git.init().setDirectory(root.toFile()).call()
        write(".gitignore", "build/")
        write("src/a.kt", "a1", "a2")
        val base = commit(git)
        git.close()
        write("src/a.kt", "a1", "a2 changed")
        write("src/loose.kt", "l1")
        write("src/fresh.kt", "f1")
        // build/ is ignored, so gen.kt must not show up in any list.
        write("build/gen.kt", "g1")
        val coverage = listOf(covered("src/a.kt", mapOf(1 to 1L, 2 to 0L)), covered("src/fresh.kt", mapOf(1 to 3L)))

        // Opened from a subfolder; modified and untracked files count, ignored ones do not.
        assertEquals(
            ChangedCoverage(
                listOf(covered("src/a.kt", mapOf(2 to 0L)), covered("src/fresh.kt", mapOf(1 to 3L))),
                listOf("src/loose.kt"),
                emptyList(),
            ),
            newRunner(outside).run {
                val attempt = UnitTestAttempt(UUID.randomUUID().toString(), root.toString(), UnitTestProfile("p", listOf("true")), 0, "true", coverage = coverage)
                RunStore(outside).saveAttempt(attempt)
                // Asked from the src subfolder with an empty head, the changes are taken against
                // the working tree. The edited a.kt line counts, the untracked fresh.kt counts,
                // and the untracked loose.kt has no coverage.
                getChangedCoverage(root.resolve("src"), base, "", attempt.id)
            },
        )
        // The working tree as base, an unknown head, a folder outside any repository.
        val refused = listOf(root to ("WORKTREE" to "worktree"), root to (base to "nope"), outside to (base to ""))
        for ((folder, revs) in refused) {
            val error = assertFailsWith<ApiException> {
                ChangedCoverage.collectChanged(folder, revs.first, revs.second, coverage)
            }
            assertEquals(400, error.status)
        }
    }

    @Test
    fun `diffLines gives 1-based head starts and zero head lines for deletions`() {
        assertEquals(
            listOf(GitRepository.LineEdit(2, 1), GitRepository.LineEdit(4, 0), GitRepository.LineEdit(5, 2)),
            GitRepository.diffLines("a\nb\nc\nd\ne\n", "a\nB\nc\ne\nf\ng\n"),
        )
    }
}
