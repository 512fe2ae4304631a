/*
 * Feeds two framework result parsers a finished run and checks the cases they extract: one reads a
 * JUnit-style XML report written into the run's folder, the other reads console text.
 */
package app.coverage

import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.report.CaseStatus
import com.altatix.unittests.report.TestRun
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class FrameworkResultsTest {
    @TempDir lateinit var tmp: Path

    /**
     * Both folder arguments of the run point at the temporary folder, and the console text is
     * whatever the case passes in.
     */
    private fun run(console: String = "") = TestRun(TestCommand("custom", ".", emptyList()), tmp, tmp, 0, console)

    @Test
    fun `cypress cases are named by their report rows`() {
        project(
            tmp,
            "cypress-1.xml" to """
                <testsuites><testsuite name="Cart" file="cypress/e2e/cart.cy.js">
                <testcase name="adds item Cart spec" classname="Cart spec"/><testcase name="removes item" classname="Cart spec"/>
                </testsuite></testsuites>
            """,
        )
        // The first row's name ends with its classname 'Cart spec', and the expected display name
        // drops that suffix; the second row has none to drop.
        assertEquals(listOf("adds item", "removes item"), CypressFramework().parseResults(run())!!.cases.map { it.displayName })
    }

    @Test
    fun `gtest output gives each test once, with the failed test's time and message`() {
        val console = """
            [ RUN      ] Math.Add
            math_test.cc:5: Failure
            [  FAILED  ] Math.Add (3 ms)
            [ RUN      ] Math.Sub
            [       OK ] Math.Sub (0 ms)
            [==========] 2 tests from 1 test suite ran. (3 ms total)
            [  PASSED  ] 1 test.
            [  FAILED  ] 1 test, listed below:
            [  FAILED  ] Math.Add
        """.trimIndent()
        // Add is expected once even though the closing FAILED summary lines name it again, with
        // the failure line printed between its RUN and FAILED markers as its message; the passing
        // test has no message.
        assertEquals(
            listOf(Triple("Add", CaseStatus.FAILED, "math_test.cc:5: Failure"), Triple("Sub", CaseStatus.PASSED, null)),
            NativeTestFramework().parseResults(run(console))!!.cases.map { Triple(it.name, it.status, it.message) },
        )
    }
}
