/*
 * Turns a `::`-separated test name into root-relative paths of Rust sources that exist. The name's
 * segments are cleaned, and candidate module paths are built from the longest prefix down to the
 * shortest. Each candidate is resolved under every Cargo package root, which comes from the start
 * directory or from the listed Cargo.toml files. relativeToRoot keeps only regular files inside
 * the root, and duplicates are removed with first-seen order kept.
 */
package app.coverage

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

// Maps a `::`-separated test path to candidate module files under each Cargo package's src/; an
// empty name also takes the package's tests/*.rs targets.
internal object CargoSourceFinder : SourceFinder {
    override fun findSources(name: String, context: ProjectContext): List<String> {
        // Empty, NUL-containing, slash-containing and dot segments are dropped, so `a::..::b`
        // gives [a, b] and no segment can climb out of src/.
        val base =
            name
                .split("::")
                .filter { segment ->
                    segment.isNotEmpty() &&
                        '\u0000' !in segment &&
                        '/' !in segment &&
                        '\\' !in segment &&
                        segment != "." &&
                        segment != ".."
                }
        // Example: `net::http` gives src/net/http.rs, src/net/http/mod.rs, src/net.rs,
        // src/net/mod.rs, src/lib.rs, src/main.rs; an empty base gives only the last two.
        val candidates =
            base.indices
                .reversed()
                .flatMap { end ->
                    val path = base.take(end + 1).joinToString("/")
                    listOf("src/$path.rs", "src/$path/mod.rs")
                } + listOf("src/lib.rs", "src/main.rs")
        // Candidates that do not exist or resolve outside the root drop out here; distinct removes
        // repeats from overlapping roots.
        return findCargoRoots(context)
            .flatMap { root ->
                val extras = if (name.isEmpty()) listTestFiles(root) else emptyList()
                (candidates.mapNotNull { relative -> runCatching { root.resolve(relative) }.getOrNull() } +
                    extras).mapNotNull(context::relativeToRoot)
            }.distinct()
    }

    private fun findCargoRoots(context: ProjectContext): List<Path> {
        // This is empty when start equals root, and then every listed Cargo.toml counts.
        val relativeStart = context.root.relativize(context.start).toString()
        // A top-level "Cargo.toml" maps to directory "", which passes the filter only when
        // relativeStart is also empty.
        val rootsFromFiles =
            context.files
                .filter { file -> file == "Cargo.toml" || file.endsWith("/Cargo.toml") }
                .map { file -> file.removeSuffix("Cargo.toml").removeSuffix("/") }
                .filter { directory ->
                    relativeStart.isEmpty() || directory == relativeStart || directory.startsWith("$relativeStart/")
                }.map(context.root::resolve)
        // A Cargo.toml directly in start makes start a root even if files does not list it, and it
        // comes first.
        val startRoot = context.start.takeIf { it.resolve("Cargo.toml").isRegularFile() }
        return (listOfNotNull(startRoot) + rootsFromFiles).distinct()
    }

    private fun listTestFiles(root: Path): List<Path> {
        val tests = root.resolve("tests")
        if (!tests.isDirectory()) return emptyList()
        // Only direct .rs children of tests/ are taken, sorted by path.
        return Files.list(tests).use { stream -> stream.filter { it.isRustFile() }.sorted().toList() }
    }

    private fun Path.isRustFile() = isRegularFile() && extension == "rs"
}
