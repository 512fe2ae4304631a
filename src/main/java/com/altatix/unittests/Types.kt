package com.altatix.unittests

import com.altatix.unittests.coverage.FileCoverage
import com.altatix.unittests.report.TestCase

/** Where a test is declared: its file, the SHA-256 hex of the file's bytes, and its 1-based line range. */
data class TestSource(val file: String, val version: String, val first: Int, val last: Int)

/** One run of a profile, as it runs and once it has ended. */
data class UnitTestAttempt(
    val id: String,
    val folder: String,
    val profile: UnitTestProfile,
    val started: Long,
    val command: String,
    val status: String = "running",
    val ended: Long? = null,
    val note: String = "",
    val cases: List<TestCase>? = null,
    val coverage: List<FileCoverage> = emptyList(),
    val consoleTail: List<String> = emptyList(),
    val exitCode: Int? = null,
    val revision: String? = null,
    val selected: List<String> = emptyList(),
    val recording: String? = null,
)

data class FileTestActions(val isTest: Boolean, val plans: List<FileTestPlan>, val options: List<TestLaunch> = emptyList())

data class FileTestPlan(val scope: String, val target: String, val profile: UnitTestProfile)

/** A launch of one declared test, or of a whole class when [scope] is "class". */
data class TestLaunch(val name: String, val source: TestSource, val args: List<String>, val scope: String = "test")

/** Orders launches by their first line, a class before the tests that start on its line. */
class LaunchOrder : Comparator<TestLaunch> by compareBy({ it.source.first }, { it.scope != "class" }, { it.name })

data class TestHealthFinding(val kind: String, val file: String, val line: Int, val summary: String, val advice: String)
