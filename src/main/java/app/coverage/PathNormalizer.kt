package app.coverage

object PathNormalizer {
    /** File names that mark the folder of a JavaScript package. */
    fun defaultMarkers(): Set<String> =
        setOf("package.json", "package-lock.json", "yarn.lock", "pnpm-lock.yaml", "bun.lock", "bun.lockb")

    /**
     * [path] with "/" separators, "." segments and empty segments dropped, and ".." folded into
     * the segment before it where there is one. "/a/./b/../c" gives "/a/c".
     */
    fun normalize(path: String): String {
        val unixPath = path.replace('\\', '/')
        val parts = ArrayDeque<String>()
        for (part in unixPath.split('/')) {
            when {
                part.isEmpty() || part == "." -> {}
                part == ".." && parts.isNotEmpty() && parts.last() != ".." -> parts.removeLast()
                else -> parts.addLast(part)
            }
        }
        val joined = parts.joinToString("/")
        return if (unixPath.startsWith("/")) "/$joined" else joined.ifEmpty { "." }
    }
}
