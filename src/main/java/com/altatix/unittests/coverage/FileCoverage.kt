package com.altatix.unittests.coverage

/** Coverage of one file: hits per 1-based line, branch counters per line and statement blocks. */
data class FileCoverage(
    val path: String,
    val hits: Map<Int, Long> = emptyMap(),
    val hitBranches: Int? = null,
    val totalBranches: Int? = null,
    val branches: Map<Int, BranchCount> = emptyMap(),
    val blocks: List<StatementBlock> = emptyList(),
    val sourceHash: String? = null,
)

data class BranchCount(val hit: Int, val total: Int)

data class StatementBlock(val first: Int, val last: Int, val statements: Int, val count: Long)

/** Arguments that turn on coverage, the file they write (`{out}` is the run's artifact folder), and files to write first. */
data class CoverageLaunch(val args: List<String>, val coverageFile: String, val files: Map<String, String> = emptyMap())
