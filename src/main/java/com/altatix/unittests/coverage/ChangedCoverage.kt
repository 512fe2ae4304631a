/*
 * Narrows per-file coverage to the lines that a Git diff between two revisions added or changed,
 * and orders the result by how much of that changed code is uncovered. collectChanged resolves
 * both revisions and walks the diff. For each file it checks that the stored source hash matches
 * the head content, then keeps only the hits, branches and blocks that overlap edited line ranges.
 * Files without coverage go to unmeasured. Files whose head or base text can't be read, or whose
 * hash differs, go to unmatched.
 */
package com.altatix.unittests.coverage

import app.coverage.ApiException
import app.coverage.GitRepository
import app.coverage.CoverageEnricher
import java.nio.file.Path

data class ChangedCoverage(
    val measured: List<FileCoverage>,
    val unmeasured: List<String>,
    val unmatched: List<String>,
) {
    companion object {
        fun collectChanged(
            path: Path,
            baseRev: String,
            headRev: String,
            measured: List<FileCoverage>,
        ): ChangedCoverage {
            val repository = GitRepository.open(path)
                ?: throw ApiException(400, "Open a Git repository to review changed lines.")
            // `use` closes the repository on every exit, including the thrown ApiExceptions.
            return repository.use { repo ->
                val baseRevision = repo.resolveRevision(baseRev)
                // The base must be a real commit, so a worktree revision is rejected here, while
                // the head may still be one.
                if (baseRevision == null || baseRevision.isWorktree) {
                    throw ApiException(400, "Select a valid base commit.")
                }
                val headRevision = repo.resolveRevision(headRev) ?: throw ApiException(400, "Select a valid head revision.")
                val byPath = measured.associateBy(FileCoverage::path)
                val changed = mutableListOf<FileCoverage>()
                val unmeasured = mutableListOf<String>()
                val unmatched = mutableListOf<String>()

                repo.diff(baseRevision, headRevision).forEach { change ->
                    val filePath = change.headPath ?: return@forEach
                    val coverage = byPath[filePath] ?: run {
                        unmeasured += filePath
                        return@forEach
                    }
                    val headSource = repo.readFile(headRevision, filePath)
                    // A null basePath means the file was added, so the base is read as empty text
                    // and every head line counts as edited.
                    val baseSource = change.basePath?.let { repo.readFile(baseRevision, it) }
                    if (headSource == null
                        || coverage.sourceHash != CoverageEnricher.sha256Hex(headSource.toByteArray())
                        || (baseSource == null && change.basePath != null)
                    ) {
                        unmatched += filePath
                        return@forEach
                    }
                    // Only edits that occupy head lines are kept, since a pure deletion marks no
                    // line in the head source.
                    val edits = GitRepository.diffLines(baseSource.orEmpty(), headSource)
                        .filter { it.headLines > 0 }

                    // Walks the edits in order: skips those ending before `first`,
                    // then tells whether the next one starts at or before `last`.
                    var cursor = 0
                    fun touchesEdit(first: Int, last: Int): Boolean {
                        while (cursor < edits.size && edits[cursor].headStart + edits[cursor].headLines <= first) {
                            cursor++
                        }
                        return cursor < edits.size && edits[cursor].headStart <= last
                    }

                    val changedHits = coverage.hits.toSortedMap().filterKeys { touchesEdit(it, it) }
                    // The cursor is reset so the next ascending pass starts at the first edit
                    // again.
                    cursor = 0
                    val changedBranches = coverage.branches.toSortedMap().filterKeys { touchesEdit(it, it) }
                    cursor = 0
                    val changedBlocks = coverage.blocks.sortedBy { it.first }.filter { touchesEdit(it.first, it.last) }
                    if (changedHits.isNotEmpty() || changedBranches.isNotEmpty() || changedBlocks.isNotEmpty()) {
                        // These totals are null rather than zero when no changed lines carry
                        // branches.
                        val totalEdges = changedBranches.values.takeIf { it.isNotEmpty() }?.sumOf(BranchCount::total)
                        val coveredEdges = changedBranches.values.takeIf { it.isNotEmpty() }?.sumOf(BranchCount::hit)
                        changed += coverage.copy(
                            hits = changedHits,
                            hitBranches = coveredEdges,
                            totalBranches = totalEdges,
                            blocks = changedBlocks,
                            branches = changedBranches,
                        )
                    }
                }

                // Uncovered lines, missed branch edges and uncovered statements per file.
                val riskScores = changed.associate {
                    val lines = it.hits.values.count { hits -> hits == 0L }
                    val edges = it.branches.values.sumOf { edge -> edge.total - edge.hit }
                    val statements = it.blocks.filter { block -> block.count == 0L }.sumOf(StatementBlock::statements)
                    // For example, 2 zero-hit lines, branch edges with total 4 and hit 1, and one
                    // unrun block of 5 statements give a score of 2 + 3 + 5 = 10.
                    it.path to lines + edges + statements
                }

                ChangedCoverage(
                    measured = changed.sortedByDescending { riskScores.getValue(it.path) },
                    unmeasured = unmeasured,
                    unmatched = unmatched,
                )
            }
        }
    }
}
