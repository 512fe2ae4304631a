package com.altatix.unittests

import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.coverage.CoverageLaunch
import app.coverage.FrameworkRegistry

/**
 * Describes one unit-test launch: the runner argv, its working directory and
 * the related report and coverage paths.
 */
data class UnitTestProfile(
    val name: String,
    val args: List<String>,
    val cwd: String = ".",
    val toolchain: String = "custom",
    /** Path to the test report. */
    val report: String = "",
    /** Path to the coverage report. */
    val coverage: String = "",
    val selectorArgs: List<String> = emptyList(),
    val fileExtensions: List<String> = emptyList(),
    val fileArgs: List<String> = emptyList(),
    val runScope: String? = null,
    val sourceFile: String? = null,
    val target: TestSource? = null,
    val trace: Boolean = false,
    /** Extra environment variables for this launch. */
    val env: Map<String, String> = emptyMap(),
) {

    /**
     * Builds the coverage launch for this profile's toolchain + argv.
     * Returns null if no registered framework recognizes the invocation.
     */
    val coverageLaunch: CoverageLaunch?
        get() {
            // Rebuilt on every read, so the result follows the current toolchain, cwd and args and
            // is never cached.
            val cmd = TestCommand(toolchain, cwd, args)
            // Gives null when no framework matches the command.
            return frameworks.findFor(cmd)?.coverageFor(cmd)
        }

    /** Human-readable preview of the argv line. */
    val preview: String get() = TestCommand(toolchain, cwd, args).line

    /**
     * Built once and shared by every profile. Being in the companion, it stays out of the data
     * class's equals, hashCode and copy.
     */
    private companion object {
        /** Shared framework registry. */
        val frameworks: FrameworkRegistry = FrameworkRegistry.createDefault()
    }
}
