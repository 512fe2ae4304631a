package app.coverage

// Maps a test name to the source files that test likely relates to.
internal fun interface SourceFinder {
    fun findSources(name: String, context: ProjectContext): List<String>

    companion object {
        // An unknown or null language gives no finder.
        fun forLanguage(language: String?): SourceFinder? =
            when (language) {
                "jvm" -> JvmSourceFinder
                "go" -> GoSourceFinder
                "cargo" -> CargoSourceFinder
                else -> null
            }
    }
}
