package com.altatix.process

import java.nio.file.Path

/** A process to start: argv, working directory, extra environment. */
data class ProcessSpec(val command: List<String>, val cwd: Path, val env: Map<String, String>, val retainTrace: Boolean)
