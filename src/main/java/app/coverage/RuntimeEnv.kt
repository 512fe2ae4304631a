/*
 * Builds NODE_OPTIONS and PYTHONPATH values: the Node import flag goes after any non-blank
 * existing options, and the Python path goes before the existing path.
 */
package app.coverage

import java.io.File

object RuntimeEnv {
    fun nodeImportOption(path: String, existing: String? = System.getenv("NODE_OPTIONS")): String =
        listOf(existing?.trim()?.takeIf(String::isNotEmpty), "--import=$path").filterNotNull().joinToString(" ")

    fun joinPaths(path: String, existing: String? = System.getenv("PYTHONPATH")): String =
        listOf(path, existing?.takeIf(String::isNotEmpty)).filterNotNull().joinToString(File.pathSeparator)
}
