package com.altatix.unittests.report

import com.altatix.unittests.TestSource

enum class CaseStatus { PASSED, FAILED, SKIPPED }

/** One reported test case. Lines are 1-based; the selector is what reruns this case. */
data class TestCase(
    val suite: String = "",
    val name: String = "",
    val status: CaseStatus?,
    val message: String? = null,
    val expected: String? = null,
    val actual: String? = null,
    val file: String? = null,
    val line: Int? = null,
    val durationMs: Long? = null,
    val selector: String? = null,
    val displayName: String? = null,
    val snapshot: Boolean = false,
    val attachments: List<String>? = null,
    val logs: List<String>? = null,
    val source: TestSource? = null,
)
