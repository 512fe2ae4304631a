package com.altatix.testindexer

enum class TestKind { TEST, SUITE }

/** A test or suite declared in a file; [owners] are its enclosing suites, outermost first. */
data class DeclaredTest(
    val name: String,
    val kind: TestKind,
    val owners: List<String>,
    val first: Int,
    val last: Int,
)

/** The tests of one file as indexed for the file content whose hash is [hash]. */
data class IndexedTests(val hash: String, val pkg: String?, val tests: List<DeclaredTest>)
