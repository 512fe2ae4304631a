package app.coverage

class WorkspaceFiles(private val files: List<String>) {
    /** The paths whose file name is one of [names], in list order. */
    fun filter(names: Set<String>): List<String> = files.filter { it.substringAfterLast('/') in names }
}
