/*
 * Reads an llvm-cov JSON export and turns it into one FileCoverage per source file, with execution
 * counts per line taken from segments and hit/total outcome counts per line taken from branches.
 * File records from every entry of the data array are merged by filename, so repeated records for
 * one file combine: line counts keep the maximum and branch counts add up. Files come out in the
 * order they were first seen.
 */
package app.coverage

import com.altatix.client.Json
import com.altatix.unittests.coverage.BranchCount
import com.altatix.unittests.coverage.FileCoverage
import tools.jackson.core.JacksonException
import java.nio.file.Files
import java.nio.file.Path

internal class LlvmCovReader : CoverageSource {
    override fun listFileCoverage(path: Path): List<FileCoverage> {
        val root =
            try {
                // A Jackson parse error becomes an IllegalArgumentException, and a null tree from
                // empty input is rejected too.
                Files.newBufferedReader(path).use { reader -> Json.mapper.readTree(reader) }
            } catch (e: JacksonException) {
                throw IllegalArgumentException("Invalid llvm-cov JSON: ${e.message}", e)
            } ?: throw IllegalArgumentException("Empty llvm-cov JSON.")

        val data = root.get("data")
        if (data == null || !data.isArray) {
            throw IllegalArgumentException("Invalid llvm-cov JSON: missing data array.")
        }

        val statementsByFile = LinkedHashMap<String, MutableMap<Int, Long>>()
        val branchesByFile = LinkedHashMap<String, MutableMap<Int, Pair<Int, Int>>>() // hit, total

        for (record in data) {
            // Records without a files array are skipped rather than rejected.
            val files = record.get("files") ?: continue
            if (!files.isArray) continue
            for (file in files) {
                val filename = file.get("filename")?.asString()?.trim().orEmpty()
                require(filename.isNotEmpty() && !filename.contains('\u0000')) { "Invalid llvm-cov filename." }

                // The entry is created before segments are read, so a file with no counted
                // segments still appears with empty hits.
                val stats = statementsByFile.getOrPut(filename) { LinkedHashMap() }

                val segments = file.get("segments")
                if (segments != null && segments.isArray) {
                    for (segment in segments) {
                        if (!segment.isArray || segment.size() < 4) continue

                        // Segment fields are read by position: 0 is the line, 2 the count, 3
                        // whether a count exists and 5 whether the segment is a region entry.
                        val line = segment.get(0).asInt()
                        val count = segment.get(2).asLong()
                        val hasCount = segment.get(3).asBoolean()
                        val isRegionEntry = segment.size() >= 6 && segment.get(5).asBoolean()
                        if (!hasCount || isRegionEntry) continue

                        require(line > 0) { "llvm-cov line number must be >= 1." }
                        require(count >= 0) { "llvm-cov execution count must be >= 0." }

                        // Several segments on one line keep the highest count, so counts 0 then 3
                        // give 3.
                        stats.merge(line, count, ::maxOf)
                    }
                }

                val branches = file.get("branches")
                if (branches != null && branches.isArray) {
                    val branchLines = branchesByFile.getOrPut(filename) { LinkedHashMap() }
                    for (branch in branches) {
                        if (!branch.isArray || branch.size() < 6) continue
                        val line = branch.get(0).asInt()
                        val countTrue = branch.get(4).asLong()
                        val countFalse = branch.get(5).asLong()
                        if (line <= 0) continue

                        // Each branch has two outcomes, and an outcome counts as hit when its
                        // count is above zero. True 5 and false 0 gives 1 of 2, and a second fully
                        // taken branch on that line makes it 3 of 4.
                        val hit =
                            (if (countTrue > 0) 1 else 0) +
                                (if (countFalse > 0) 1 else 0)
                        val total = 2

                        val prev = branchLines[line] ?: (0 to 0)
                        branchLines[line] = (prev.first + hit) to (prev.second + total)
                    }
                }
            }
        }

        require(statementsByFile.isNotEmpty()) { "No llvm-cov file records found." }

        return statementsByFile.map { (filename, statements) ->
            val branches = branchesByFile[filename].orEmpty()
            val branchTotalsByLine =
                branches
                    .mapValues { (_, pair) -> BranchCount(hit = pair.first, total = pair.second) }
            // Both totals are null when the file has no branch lines, which sets absent branch
            // data apart from zero hits.
            val branchTotal = branchTotalsByLine.values.sumOf { it.total }.takeIf { branchTotalsByLine.isNotEmpty() }
            val branchHit = branchTotalsByLine.values.sumOf { it.hit }.takeIf { branchTotalsByLine.isNotEmpty() }
            FileCoverage(
                path = filename,
                hits = statements,
                hitBranches = branchHit,
                totalBranches = branchTotal,
                branches = branchTotalsByLine,
            )
        }
    }
}
