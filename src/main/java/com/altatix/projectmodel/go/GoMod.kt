package com.altatix.projectmodel.go

/** A go.mod file's text. */
class GoMod(private val text: String) {
    /** The module path named by the `module` directive. */
    fun modulePath(): String =
        text.lineSequence()
            .map { it.substringBefore("//").trim() }
            .firstOrNull { it.startsWith("module ") || it.startsWith("module\t") }
            ?.removePrefix("module")?.trim()?.trim('"')
            ?: throw IllegalArgumentException("go.mod names no module.")
}
