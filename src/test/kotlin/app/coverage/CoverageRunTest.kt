package app.coverage

import com.altatix.unittests.UnitTestAttempt
import com.altatix.unittests.UnitTestProfile
import com.altatix.unittests.coverage.BranchCount
import com.altatix.unittests.coverage.StatementBlock
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.io.TempDir

/** Runs with coverage as a caller turns it on: the profile's coverageLaunch joins its args and names its coverage file. */
class CoverageRunTest {
    @TempDir lateinit var tmp: Path

    /**
     * Needs a coverageLaunch, or !! throws. Its args are appended after the profile's own, its
     * coverage file becomes the profile's coverage, and the call waits until the attempt ends.
     */
    private suspend fun runWithCoverage(folder: Path, profile: UnitTestProfile): UnitTestAttempt {
        val launch = profile.coverageLaunch!!
        val runner = newRunner(tmp.resolve("data"))
        val started = runner.runAttempt(folder, profile.copy(args = profile.args + launch.args, coverage = launch.coverageFile), "", "")
        return runner.awaitEnd(folder, started.id)
    }

    /**
     * Recomputes the hash that each imported sourceHash is compared with.
     */
    private fun hashOf(file: Path) = CoverageEnricher.sha256Hex(Files.readAllBytes(file))

    /**
     * True only when the command starts and exits with 0. Its output is discarded, and a failure
     * to start counts as false.
     */
    private fun runs(vararg command: String) =
        runCatching { ProcessBuilder(*command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() == 0 }
            .getOrDefault(false)

    @Test
    fun `a Vitest run imports its lcov coverage`() = runBlocking<Unit> {
        // .ci/run installs Vitest and its v8 coverage here.
        val modules = Path.of("/opt/coverage-js/node_modules")
        assumeTrue(Files.isDirectory(modules.resolve("@vitest/coverage-v8")), "no Vitest in $modules")
        val folder = project(
            Files.createDirectories(tmp.resolve("vitest")),
            "src/sum.js" to """
                export function sum(a, b) {
                  if (a > 10) {
                    return 0;
                  }
                  return a + b;
                }
            """,
            "src/sum.test.js" to """
                import { test, expect } from 'vitest';
                import { sum } from './sum.js';
                test('adds', () => expect(sum(1, 2)).toBe(3));
            """,
        )
        // The link lets npx find Vitest from the project without installing it into the temp
        // folder.
        Files.createSymbolicLink(folder.resolve("node_modules"), modules)
        val attempt = runWithCoverage(folder, UnitTestProfile("vitest", listOf("npx", "vitest", "run"), toolchain = "node"))
        assertEquals("passed", attempt.status, attempt.note)
        val sum = attempt.coverage.single()
        assertEquals("src/sum.js", sum.path)
        assertEquals(1L, sum.hits[2])
        assertEquals(0L, sum.hits[3])
        assertEquals(1L, sum.hits[5])
        // The if's line records 0 of 1 branches hit, while the file as a whole totals 1 of 2.
        assertEquals(BranchCount(0, 1), sum.branches[2])
        assertEquals(1 to 2, sum.hitBranches to sum.totalBranches)
        assertEquals(hashOf(folder.resolve("src/sum.js")), sum.sourceHash)
    }

    @Test
    fun `a Go run imports the coverprofile's blocks through the module path`() = runBlocking<Unit> {
        assumeTrue(runs("go", "version"), "no go")
        val folder = project(
            Files.createDirectories(tmp.resolve("go")),
            "go.mod" to "module example.com/calc\n\ngo 1.19",
            "abs/abs.go" to "package abs\n\nfunc Abs(x int) int {\n\tif x < 0 {\n\t\treturn -x\n\t}\n\treturn x\n}",
            "abs/abs_test.go" to "package abs\n\nimport \"testing\"\n\nfunc TestAbs(t *testing.T) {\n\tif Abs(2) != 2 {\n\t\tt.Fatal(\"abs\")\n\t}\n}",
        )
        // go test reports paths under example.com/calc, the module path from go.mod, yet the
        // imported path is abs/abs.go.
        val attempt = runWithCoverage(folder, UnitTestProfile("go", listOf("go", "test", "./..."), toolchain = "go"))
        assertEquals("passed", attempt.status, attempt.note)
        val abs = attempt.coverage.single()
        assertEquals("abs/abs.go", abs.path)
        // The body up to the if (3-4) ran once, the negating return (4-6) never ran, and return x
        // (7-7) ran once. The blocks are compared as a set, so their order is not checked.
        assertEquals(setOf(StatementBlock(3, 4, 1, 1), StatementBlock(4, 6, 1, 0), StatementBlock(7, 7, 1, 1)), abs.blocks.toSet())
        assertEquals(hashOf(folder.resolve("abs/abs.go")), abs.sourceHash)
    }

    @Test
    fun `pytest without pytest-cov runs without the --cov args and says so`() = runBlocking<Unit> {
        assumeTrue(runs("python3", "-m", "pytest", "--version"), "no pytest")
        val folder = project(Files.createDirectories(tmp.resolve("py")), "test_one.py" to "def test_one():\n    assert 1 + 1 == 2")
        val attempt = runWithCoverage(folder, UnitTestProfile("pytest", listOf("python3", "-m", "pytest"), toolchain = "python"))
        assertEquals("passed", attempt.status, attempt.note)
        // Without pytest-cov the run goes ahead without the --cov args, the note's first line says
        // why, and no coverage is imported.
        assertFalse(attempt.command.contains("--cov"))
        assertEquals(
            "Coverage needs pytest-cov in this project's environment (with uv: uv add --dev pytest-cov). The tests ran without it.",
            attempt.note.lines().first(),
        )
        assertEquals(emptyList(), attempt.coverage)
    }

    @Test
    fun `a Gradle run gets the JaCoCo init script and imports jacoco xml`() = runBlocking<Unit> {
        // Stands in for Gradle: checks the init script names {out}/jacoco.xml, then writes that report.
        val gradle = UnitTestProfile(
            "gradle",
            listOf("sh", "-c", """grep -q "$(dirname "$1")/jacoco.xml" "$1" && cp jacoco.xml "$(dirname "$1")""""),
            toolchain = "gradle",
        )
        // The same profile with toolchain maven has no coverage launch.
        assertNull(gradle.copy(toolchain = "maven").coverageLaunch)
        val launch = gradle.coverageLaunch!!
        // With these args appended, sh -c gets $0 = --init-script and $1 = the init script's path.
        // The script greps that file for its own folder's jacoco.xml and then copies the project's
        // jacoco.xml there.
        assertEquals(listOf("--init-script", "{out}/coverage.init.gradle"), launch.args)
        assertEquals("{out}/jacoco.xml", launch.coverageFile)
        assertTrue(launch.files.getValue("coverage.init.gradle").contains("apply('jacoco')"))

        val folder = project(
            Files.createDirectories(tmp.resolve("gradle")),
            "src/main/java/com/x/Calc.java" to "package com.x;\n\nclass Calc {\n    int abs(int x) { return x < 0 ? -x : x; }\n}",
            "jacoco.xml" to """
                <?xml version="1.0" encoding="UTF-8" standalone="yes"?><!DOCTYPE report PUBLIC "-//JACOCO//DTD Report 1.1//EN" "report.dtd">
                <report name="calc"><package name="com/x"><class name="com/x/Calc" sourcefilename="Calc.java"/>
                <sourcefile name="Calc.java"><line nr="4" mi="0" ci="5" mb="1" cb="1"/><line nr="3" mi="3" ci="0" mb="0" cb="0"/></sourcefile></package></report>
            """,
        )
        val attempt = runWithCoverage(folder, gradle)
        // The status expected for this run is "command passed", not the "passed" of the runs
        // above.
        assertEquals("command passed", attempt.status, attempt.note)
        val calc = attempt.coverage.single()
        // The report's com/x/Calc.java is found under src/main/java. ci 5 gives hit 1, ci 0 gives
        // 0, and mb 1 with cb 1 gives 1 of 2.
        assertEquals("src/main/java/com/x/Calc.java", calc.path)
        assertEquals(mapOf(4 to 1L, 3 to 0L), calc.hits)
        assertEquals(mapOf(4 to BranchCount(1, 2)), calc.branches)
        assertEquals(hashOf(folder.resolve("src/main/java/com/x/Calc.java")), calc.sourceHash)
    }
}
