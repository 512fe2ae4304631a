package app.coverage

/** Tells test files from other files by the usual naming and folder conventions. */
object TestPathMatcher {
    private val testFolders = setOf("test", "tests", "__tests__")
    private val jsExtensions = setOf("js", "jsx", "ts", "tsx", "mjs", "cjs", "mts", "cts")
    private val classTestExtensions = setOf("java", "kt", "groovy", "scala", "php", "cs")

    fun isTestPath(path: String): Boolean {
        val normalized = path.replace('\\', '/')
        val folders = normalized.split('/').dropLast(1)
        // Covers src/test/ of Maven and Gradle and the tests/ folder of a Rust crate.
        if (folders.any { it in testFolders }) return true
        val fileName = normalized.substringAfterLast('/')
        val ext = fileName.substringAfterLast('.', "")
        val stem = fileName.substringBeforeLast('.')
        return stem.endsWith("Tests") ||
            (stem.endsWith("Test") && ext in classTestExtensions) ||
            stem.startsWith("test_") ||
            stem.endsWith("_test") ||
            stem.endsWith("_spec") ||
            (stem.endsWith(".test") && ext in jsExtensions) ||
            stem.endsWith(".spec")
    }
}
