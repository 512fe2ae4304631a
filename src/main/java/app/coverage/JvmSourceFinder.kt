package app.coverage

internal object JvmSourceFinder : SourceFinder {
    override fun findSources(name: String, context: ProjectContext): List<String> {
        // For example, "a.B$C" maps to a/B, the outer class's file.
        val outerClass = name.substringBefore('$').replace('.', '/')
        val candidates =
            listOfNotNull(
                context.workspace.resolveSourcePath("$outerClass.kt"),
                context.workspace.resolveSourcePath("$outerClass.java"),
            )
        // Returns empty when both .kt and .java resolve, or when neither does.
        return candidates.singleOrNull()?.let(::listOf).orEmpty()
    }
}
