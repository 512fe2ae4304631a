/*
 * Reads an LCOV report line by line, keeping line hit counts from DA records and taken flags from
 * BRDA records under the source path of the most recent SF record. It then groups each file's
 * branches by line into hit/total counts and returns one FileCoverage per SF path, in first-seen
 * order. Malformed records throw IllegalArgumentException or NumberFormatException.
 */
package app.coverage

import com.altatix.unittests.coverage.BranchCount
import com.altatix.unittests.coverage.FileCoverage
import java.nio.file.Files
import java.nio.file.Path

class LcovParser : CoverageSource {
    override fun listFileCoverage(path: Path): List<FileCoverage> {
        // Insertion order of this map decides the order of the returned list.
        val lines = LinkedHashMap<String, MutableMap<Int, Long>>()
        val branches = LinkedHashMap<String, MutableMap<String, Boolean>>()
        var currentFile: String? = null

        Files.newBufferedReader(path).use { reader ->
            reader.lineSequence().forEach { line ->
                when {
                    line.startsWith("SF:") -> {
                        val file = line.removePrefix("SF:").trim()
                        require(file.isNotEmpty() && file.indexOf('\u0000') == -1) { "Invalid LCOV source path." }
                        currentFile = file
                        // Creating the map here means a file with no DA records is still reported
                        // with empty hits, and a repeated SF path adds to its existing entries.
                        lines.getOrPut(file) { LinkedHashMap() }
                    }
                    // Until the next SF, any DA or BRDA record fails.
                    line == "end_of_record" -> currentFile = null
                    line.startsWith("DA:") -> {
                        val parts = line.removePrefix("DA:").split(',')
                        require(parts.size >= 2) { "Invalid LCOV DA record." }
                        val file = currentFile ?: throw IllegalArgumentException("LCOV DA record before SF.")
                        val map = lines.getValue(file)
                        val lineNumber = parts[0].toInt()
                        require(lineNumber > 0) { "LCOV line number must be >= 1." }
                        val hits = parts[1].toLong()
                        require(hits >= 0) { "LCOV hit count must be >= 0." }
                        // A repeated line keeps the larger count, e.g. DA:5,2 then DA:5,7 leaves
                        // 7.
                        map.merge(lineNumber, hits, ::maxOf)
                    }
                    line.startsWith("BRDA:") -> {
                        val parts = line.removePrefix("BRDA:").split(',')
                        require(parts.size == 4) { "Invalid LCOV BRDA record." }
                        val lineNumber = parts[0].toInt()
                        require(lineNumber > 0) { "LCOV branch line must be >= 1." }
                        // A dash means the branch was never evaluated, so it counts as not taken.
                        val taken = if (parts[3] == "-") false else {
                            val hits = parts[3].toLong()
                            require(hits >= 0) { "LCOV branch hit count must be >= 0." }
                            hits > 0
                        }
                        // Keying on line, block and branch merges repeats of one branch with OR,
                        // so "-" then "3" ends as taken.
                        val identifier = "$lineNumber,${parts[1]},${parts[2]}"
                        val file = currentFile ?: throw IllegalArgumentException("LCOV BRDA record before SF.")
                        val map = branches.getOrPut(file) { LinkedHashMap() }
                        map.merge(identifier, taken, Boolean::or)
                    }
                }
            }
        }

        // Only files in lines are returned, so branches under a path missing from lines are
        // dropped.
        require(lines.isNotEmpty()) { "No LCOV source records found." }
        return lines.map { (file, hits) ->
            val branchEntries = branches[file].orEmpty()
            // The line number is read back from the key's first field.
            val branchesByLine = branchEntries.entries.groupBy { it.key.substringBefore(',').toInt() }
            val branchCounts = branchesByLine.mapValues { (_, values) ->
                BranchCount(hit = values.count { it.value }, total = values.size)
            }
            FileCoverage(
                path = file,
                hits = hits,
                hitBranches = if (branchCounts.isEmpty()) null else branchCounts.values.sumOf { it.hit },
                totalBranches = if (branchCounts.isEmpty()) null else branchCounts.values.sumOf { it.total },
                branches = branchCounts
            )
        }
    }
}
