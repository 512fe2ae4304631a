/*
 * Streams the coverage XML one event at a time, tracking the current package, the current source
 * file and whether the reader is inside a method element. Each usable line element adds its hit
 * count, and any branch counts, to per-file maps keyed by line number. The closing tags of class
 * and sourcefile clear the current file, so line elements outside those blocks are dropped. After
 * the stream is read, the maps become FileCoverage records in the order each file was first seen.
 */
package app.coverage

import com.altatix.unittests.coverage.BranchCount
import com.altatix.unittests.coverage.FileCoverage
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants
import javax.xml.stream.XMLStreamReader

/**
 * StAX-based parser for Cobertura/JaCoCo XML.
 *
 * Notes on hardening against malformed/hostile XML:
 * - DTD/external entity processing is disabled to reduce XXE risk.
 * - File names are trimmed and rejected when empty or containing NUL.
 * - Missing optional attributes are treated as non-fatal.
 * - Duplicate file/class blocks for the same filename are merged.
 * - Duplicate line numbers within a file are merged by taking max hit count.
 */
internal class CoverageXmlParser : CoverageSource {
  override fun listFileCoverage(xmlPath: Path): List<FileCoverage> {
    // Maps file path to line number to hit count; the insertion order of the linked maps sets the
    // output order.
    val byFile = linkedMapOf<String, LinkedHashMap<Int, Long>>()
    // Holds, per file and line, a pair of covered branches and total branches.
    val byBranchFile = linkedMapOf<String, LinkedHashMap<Int, Pair<Int, Int>>>()
    val factory = XMLInputFactory.newFactory()
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false)
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)

    var currentPackage = ""
    var currentFileName: String? = null
    var inMethod = false

    Files.newInputStream(xmlPath).use { stream ->
      val reader: XMLStreamReader = factory.createXMLStreamReader(stream)
      try {
        while (reader.hasNext()) {
          when (reader.next()) {
            XMLStreamConstants.START_ELEMENT -> {
              when (reader.localName) {
                "package" -> {
                  currentPackage = getAttribute(reader, "name").orEmpty()
                }

                "sourcefile" -> {
                  val rel = getAttribute(reader, "name").orEmpty()
                  // For example, package "app/core" and sourcefile "Main.kt" give
                  // "app/core/Main.kt", and an empty package gives just "Main.kt"; a null result
                  // makes later line elements be skipped.
                  currentFileName = listOf(currentPackage, rel)
                    .filter { it.isNotEmpty() }
                    .joinToString("/")
                    .trim()
                    .takeIf { it.isNotEmpty() && !it.contains('\u0000') }
                }

                "class" -> {
                  // A class filename is used as given, without the current package as a prefix.
                  currentFileName = getAttribute(reader, "filename")?.trim()?.takeIf { it.isNotEmpty() && !it.contains('\u0000') }
                }

                "method" -> {
                  // This is a flag, not a depth counter: the first closing method tag clears it
                  // even when method elements are nested.
                  inMethod = true
                }

                "line" -> {
                  // This continue resumes the outer while loop, skipping the rest of this element.
                  val file = currentFileName ?: continue
                  // Line counters nested inside a method element are ignored
                  if (inMethod) continue

                  val lineNoRaw = getAttribute(reader, "number") ?: getAttribute(reader, "nr")
                  // Missing, non-numeric, zero or negative line numbers drop the line.
                  val lineNo = lineNoRaw?.toIntOrNull()?.takeIf { it >= 1 } ?: continue

                  // The hits attribute is used as is, for example "3" gives 3. Without it, ci is
                  // reduced to 1 when positive and 0 when zero. With neither, the line is dropped
                  // along with its branch data.
                  val hits = getAttribute(reader, "hits")?.toLongOrNull()?.takeIf { it >= 0 }
                    ?: getAttribute(reader, "ci")
                      ?.toLongOrNull()
                      ?.takeIf { it >= 0 }
                      ?.let { if (it > 0L) 1L else 0L }
                    ?: continue
                  byFile.getOrPut(file) { linkedMapOf() }.merge(lineNo, hits, ::maxOf)

                  // For example, cb="2" with mb="1" gives (2, 3), and a missing mb counts as 0. A
                  // total of zero or more than Int.MAX_VALUE yields null, which falls through to
                  // condition-coverage.
                  val branchCounts = getAttribute(reader, "cb")
                    ?.toIntOrNull()
                    ?.takeIf { it >= 0 }
                    ?.let { covered ->
                      val missed = getAttribute(reader, "mb")?.toIntOrNull() ?: 0
                      if (missed < 0) null else {
                        // Adding as Long keeps the sum from overflowing Int before the range
                        // check.
                        val total = covered.toLong() + missed.toLong()
                        if (total < 1 || total > Int.MAX_VALUE.toLong()) null else covered to total.toInt()
                      }
                    }
                    ?: getAttribute(reader, "condition-coverage")?.let { coverage ->
                      BRANCH_PATTERN.find(coverage)
                        ?.let {
                          // For example, "50% (1/2)" gives (1, 2), and numbers too large for Int
                          // give null.
                          val covered = it.groupValues[1].toIntOrNull()
                          val total = it.groupValues[2].toIntOrNull()
                          if (covered == null || total == null || covered < 0 || total < 1 || covered > total) null else covered to total
                        }
                    }
                  if (branchCounts != null) {
                    byBranchFile.getOrPut(file) { linkedMapOf() }.merge(
                      lineNo,
                      branchCounts,
                    ) { current, updated ->
                      val total = maxOf(current.second, updated.second)
                      // Keeps the larger total and the larger covered count, capped at that total.
                      // For example, (3, 4) merged with (1, 6) gives (3, 6).
                      minOf(maxOf(current.first, updated.first), total) to total
                    }
                  }
                }
              }
            }

            XMLStreamConstants.END_ELEMENT -> {
              when (reader.localName) {
                "class" -> currentFileName = null
                "sourcefile" -> currentFileName = null
                "method" -> inMethod = false
              }
            }
          }
        }
      } finally {
        reader.close()
      }
    }
    // Raised even when line elements exist but none had a usable file, line number and hit count.
    if (byFile.isEmpty()) {
      throw IllegalArgumentException("No Cobertura or JaCoCo source lines found.")
    }
    return byFile.map { (file, lineToHits) ->
      val branchesByLine = byBranchFile[file]?.mapValues { (_, pair) ->
        BranchCount(hit = pair.first, total = pair.second)
      }
      // The branch sums stay null when a file has no branch data, as opposed to zero.
      FileCoverage(
        path = file,
        hits = lineToHits,
        hitBranches = branchesByLine?.values?.sumOf { it.hit },
        totalBranches = branchesByLine?.values?.sumOf { it.total },
        branches = branchesByLine.orEmpty(),
      )
    }
  }

  private fun getAttribute(reader: XMLStreamReader, name: String): String? {
    // A null namespace URI makes StAX match the attribute by local name, without checking its
    // namespace.
    return reader.getAttributeValue(null, name)
  }

  private companion object {
    /**
     * Only the first "(covered/total)" group in the attribute is read.
     */
    val BRANCH_PATTERN = Regex("""\((\d+)/(\d+)\)""")
  }
}
