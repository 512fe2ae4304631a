/*
 * Declares the records of a radar report for one test file, keyed by its path and source hash.
 * Each test method lists its assertion sites and calls, each production target carries its branch
 * points and line counts, and the test file's own branches and coverage can be attached.
 */
package com.altatix.unittests.radar

import com.altatix.unittests.coverage.FileCoverage

data class AssertionSite(val line: Int, val kind: String, val text: String)

enum class BranchKind { THROW, CATCH, LOOP, BRANCH, GUARD }

enum class BranchStatus { HIT, PARTIAL, MISSED, UNMEASURED }

/**
 * A point built without coverage counts is UNMEASURED, with hit and total left null.
 */
data class BranchPoint(
    val line: Int,
    val endLine: Int,
    val kind: BranchKind,
    val label: String,
    val text: String,
    val status: BranchStatus = BranchStatus.UNMEASURED,
    val hit: Int? = null,
    val total: Int? = null,
)

data class CallLocation(val callee: String, val line: Int, val column: Int, val targetKey: String)

/** A production declaration a test call may reach. */
data class ResolvedTarget(
    val name: String,
    val qualified: String,
    val kind: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val signature: String,
    val owner: String,
)

/**
 * Repeats a ResolvedTarget's fields and adds referencedBy, a tally of branches per status, line
 * totals and the branch points themselves.
 */
data class TargetSymbolRadar(
    val key: String,
    val name: String,
    val qualified: String,
    val kind: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val signature: String,
    val referencedBy: List<String>,
    val branchHit: Int,
    val branchPartial: Int,
    val branchMissed: Int,
    val branchUnmeasured: Int,
    val coveredLines: Int,
    val totalLines: Int,
    val measured: Boolean,
    val branches: List<BranchPoint>,
)

data class TestMethodRadar(
    val name: String,
    val startLine: Int,
    val endLine: Int,
    val assertions: List<AssertionSite>,
    val callTargetKeys: List<String>,
    val calls: List<CallLocation>,
)

/**
 * coverageAttemptId and testFileCoverage default to null and testFileBranches to empty, so a
 * report can be built from parsing alone.
 */
data class TestCaseRadarReport(
    val relPath: String,
    val sourceHash: String,
    val parsed: Boolean,
    val tests: List<TestMethodRadar>,
    val targets: List<TargetSymbolRadar>,
    val coverageAttemptId: String? = null,
    val testFileBranches: List<BranchPoint> = emptyList(),
    val testFileCoverage: FileCoverage? = null,
)
