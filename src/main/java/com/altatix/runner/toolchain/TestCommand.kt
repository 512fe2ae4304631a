package com.altatix.runner.toolchain

/** A test command: the toolchain that owns it, its working directory and its argv. */
data class TestCommand(val toolchain: String, val cwd: String, val args: List<String>) {
    /** The argv as one POSIX shell-quoted line. */
    val line: String
        get() = args.joinToString(" ") { arg ->
            if (arg.isNotEmpty() && arg.all { it.isLetterOrDigit() || it in "-_./=:,+@%{}^$" }) arg
            else "'" + arg.replace("'", "'\\''") + "'"
        }
}
