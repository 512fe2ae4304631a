package com.altatix.unittests.trace

/** What the trace recorder hands a run: its recording and the hooks each runtime loads. */
data class TraceWords(
    val recording: String,
    val env: Map<String, String> = emptyMap(),
    val nodeImport: String? = null,
    val pythonPath: String? = null,
    val goTool: List<String> = emptyList(),
    val lldbDriver: String? = null,
    val agent: String? = null,
    val include: List<String> = emptyList(),
)

/** A traced command: its argv, extra environment, and files to write into the artifact folder. */
data class TraceLaunch(
    val args: List<String>,
    val env: Map<String, String> = emptyMap(),
    val files: Map<String, String> = emptyMap(),
)
