/*
 * Reads a Go coverage profile and groups its block records by source file. The first line must be
 * one of the three mode headers. Every later non-blank line must match the block pattern and pass
 * the bounds checks, or the parse fails. The result is one FileCoverage per path, with no source
 * hash.
 */
package app.coverage

import com.altatix.unittests.coverage.FileCoverage
import com.altatix.unittests.coverage.StatementBlock
import java.nio.file.Files
import java.nio.file.Path

/** Parses the Go coverage profile written by `-coverprofile`. */
class GoCoverageParser : CoverageSource {
    companion object {
        private val validModes: Set<String> = setOf("mode: set", "mode: count", "mode: atomic")
        /**
         * Captures the path, start line, end line, statement count and hit count, and drops the
         * column numbers. The greedy path group ends at the last colon before the position, so
         * "a/b.go:3.2,5.10 2 1" gives a/b.go, 3, 5, 2 and 1.
         */
        private val blockPattern: Regex = Regex("""(.+):(\d+)\.\d+,(\d+)\.\d+\s+(\d+)\s+(\d+)""")
    }

    override fun listFileCoverage(path: Path): List<FileCoverage> {
        // Insertion order keeps files in the order they first appear. Repeated records for a file
        // are appended, not merged.
        val blocksByFile = LinkedHashMap<String, MutableList<StatementBlock>>()

        Files.newBufferedReader(path).use { reader ->
            require(reader.readLine() in validModes) { "Invalid Go coverprofile mode." }

            reader
                .lineSequence()
                .filter(String::isNotBlank)
                .forEach { line ->
                    val match = requireNotNull(blockPattern.matchEntire(line)) { "Invalid Go coverprofile record." }
                    val filePath = match.groupValues[1].trim()
                    require(filePath.isNotEmpty() && '\u0000' !in filePath) { "Invalid Go coverprofile path." }
                    val startLine = match.groupValues[2].toInt()
                    val endLine = match.groupValues[3].toInt()
                    val statementCount = match.groupValues[4].toInt()
                    val hits = match.groupValues[5].toLong()
                    require(startLine >= 1 && endLine >= startLine && statementCount >= 0 && hits >= 0) {
                        "Invalid Go coverprofile block bounds."
                    }
                    blocksByFile
                        .getOrPut(filePath) { mutableListOf() }
                        .add(StatementBlock(startLine, endLine, statementCount, hits))
                }
        }

        return blocksByFile.map { (filePath, blocks) ->
            FileCoverage(
                path = filePath,
                blocks = blocks,
                sourceHash = null,
            )
        }
    }
}
