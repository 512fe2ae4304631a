/*
 * Feeds LCOV, Cobertura, JaCoCo and Go coverprofile text through the coverage parsers, then checks
 * the FileCoverage lists they return and the messages they fail with. Each case writes its text,
 * with indentation trimmed, to a fresh file in the temp folder and parses that path.
 */
package app.coverage

import com.altatix.unittests.coverage.BranchCount
import com.altatix.unittests.coverage.FileCoverage
import com.altatix.unittests.coverage.StatementBlock
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.io.TempDir

class CoverageParsersTest {
    @TempDir lateinit var tmp: Path

    private fun read(parser: CoverageSource, text: String): List<FileCoverage> =
        parser.listFileCoverage(Files.writeString(Files.createTempFile(tmp, "cov", ""), text.trimIndent()))

    /**
     * Any IllegalArgumentException passes here, including its subclass NumberFormatException; the
     * message is returned so that a case can compare it.
     */
    private fun fails(parser: CoverageSource, text: String): String =
        assertFailsWith<IllegalArgumentException>(text) { read(parser, text) }.message.orEmpty()

    @Test
    fun `lcov merges repeated files, lines and branches`() {
        val files = read(
            LcovParser(),
            """
                TN:
                SF:a.js
                DA:5,0
                DA:5,3
                DA:6,0
                BRDA:5,0,0,-
                BRDA:5,0,1,2
                BRDA:6,1,0,0
                end_of_record
                SF:empty.js
                end_of_record
                SF:a.js
                BRDA:5,0,0,1
                end_of_record
            """,
        )
        assertEquals(
            listOf(
                FileCoverage("a.js", mapOf(5 to 3L, 6 to 0L), 2, 3, mapOf(5 to BranchCount(2, 2), 6 to BranchCount(0, 1))),
                FileCoverage("empty.js"),
            ),
            files,
        )
    }

    @Test
    fun `lcov rejects records out of place and bad numbers`() {
        val lcov = LcovParser()
        assertEquals("LCOV DA record before SF.", fails(lcov, "DA:1,1"))
        // end_of_record closes the file, so a later DA needs a new SF.
        assertEquals("LCOV DA record before SF.", fails(lcov, "SF:a.js\nend_of_record\nDA:1,1"))
        assertEquals("LCOV BRDA record before SF.", fails(lcov, "BRDA:1,0,0,1"))
        assertEquals("Invalid LCOV BRDA record.", fails(lcov, "SF:a.js\nBRDA:1,0,1"))
        assertEquals("Invalid LCOV DA record.", fails(lcov, "SF:a.js\nDA:1"))
        assertEquals("LCOV line number must be >= 1.", fails(lcov, "SF:a.js\nDA:0,1"))
        assertEquals("LCOV hit count must be >= 0.", fails(lcov, "SF:a.js\nDA:1,-1"))
        assertEquals("Invalid LCOV source path.", fails(lcov, "SF: "))
        assertEquals("No LCOV source records found.", fails(lcov, "TN:"))
        // A non-numeric line number surfaces as a NumberFormatException rather than as one of the
        // worded messages.
        assertFailsWith<NumberFormatException> { read(lcov, "SF:a.js\nDA:x,1") }
    }

    @Test
    fun `Cobertura and JaCoCo xml give lines and branches per file`() {
        val cobertura = read(
            CoverageXmlParser(),
            """
                <coverage><packages><package name="pkg">
                <classes>
                <class filename="pkg/a.py"><methods><method name="f"><lines><line number="9" hits="7"/></lines></method></methods>
                <lines><line number="1" hits="2"/><line number="2" hits="0" branch="true" condition-coverage="25% (1/4)"/><line number="3"/></lines></class>
                <class filename="pkg/a.py"><lines><line number="1" hits="5"/><line number="2" hits="1" condition-coverage="100% (3/3)"/></lines></class>
                </classes></package></packages>
                <line number="4" hits="1"/></coverage>
            """,
        )
        assertEquals(listOf(FileCoverage("pkg/a.py", mapOf(1 to 5L, 2 to 1L), 3, 4, mapOf(2 to BranchCount(3, 4)))), cobertura)

        val jacoco = read(
            CoverageXmlParser(),
            """
                <report name="r"><package name="com/x"><class name="com/x/A" sourcefilename="A.java"/>
                <sourcefile name="A.java"><line nr="3" mi="0" ci="4" mb="1" cb="2"/><line nr="4" mi="2" ci="0" mb="0" cb="0"/></sourcefile></package>
                <package name=""><sourcefile name="B.java"><line nr="1" mi="0" ci="1"/></sourcefile></package></report>
            """,
        )
        assertEquals(
            listOf(FileCoverage("com/x/A.java", mapOf(3 to 1L, 4 to 0L), 2, 3, mapOf(3 to BranchCount(2, 3))), FileCoverage("B.java", mapOf(1 to 1L))),
            jacoco,
        )

        // A line outside any class or sourcefile is not counted as a source line.
        assertEquals("No Cobertura or JaCoCo source lines found.", fails(CoverageXmlParser(), "<coverage><line number=\"1\" hits=\"1\"/></coverage>"))
    }

    @Test
    fun `go coverprofile gives statement blocks per file and rejects bad records`() {
        val files = read(
            GoCoverageParser(),
            """
                mode: count
                m/a.go:3.21,4.11 1 2
                m/b.go:1.1,1.9 2 0

                m/a.go:4.11,6.3 1 0
            """,
        )
        assertEquals(
            listOf(
                FileCoverage("m/a.go", blocks = listOf(StatementBlock(3, 4, 1, 2), StatementBlock(4, 6, 1, 0))),
                FileCoverage("m/b.go", blocks = listOf(StatementBlock(1, 1, 2, 0))),
            ),
            files,
        )
        val go = GoCoverageParser()
        // Empty text fails the mode check before any record is read.
        assertEquals("Invalid Go coverprofile mode.", fails(go, ""))
        assertEquals("Invalid Go coverprofile mode.", fails(go, "mode: fast\nm/a.go:1.1,2.1 1 1"))
        assertEquals("Invalid Go coverprofile record.", fails(go, "mode: set\nm/a.go 1 1"))
        // An end line of 4 before a start line of 5 is rejected.
        assertEquals("Invalid Go coverprofile block bounds.", fails(go, "mode: set\nm/a.go:5.1,4.1 1 1"))
    }
}
