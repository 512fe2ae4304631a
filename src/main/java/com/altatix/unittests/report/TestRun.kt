package com.altatix.unittests.report

import com.altatix.runner.toolchain.TestCommand
import java.nio.file.Path

/** A finished test command: [dir] is the project root, [out] the run's artifact folder. */
data class TestRun(val command: TestCommand, val dir: Path, val out: Path, val since: Long, val console: String) {
    /** A reported path made root-relative where it lies in the root, else returned as given. */
    fun relative(path: String): String {
        val absolute = runCatching { dir.resolve(path).normalize() }.getOrNull() ?: return path
        val root = dir.normalize()
        return if (absolute.startsWith(root) && absolute != root) root.relativize(absolute).joinToString("/") else path
    }
}

/** The cases a run reported, and where they were read from. */
data class TestResults(val cases: List<TestCase>, val source: String, val sourceFiles: List<String> = emptyList())
