/*
 * Shared helpers: writing a small project tree, listing its files as relative paths, building a
 * runner wired with fixed collaborators, and waiting for an attempt to end.
 */
package app.coverage

import com.altatix.testindexer.IndexedTests
import com.altatix.unittests.UnitTestAttempt
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.isRegularFile
import kotlin.io.path.relativeTo
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import stubs.StandInTraceSource

/** Writes [files] (path to text) under [root] and returns [root]. */
fun project(root: Path, vararg files: Pair<String, String>): Path {
    // Texts are trimIndent-ed and end with a newline; a path with .. segments lands outside root,
    // as the radar test uses.
    for ((path, text) in files) Files.writeString(Files.createDirectories(root.resolve(path).parent).resolve(root.resolve(path).fileName), text.trimIndent() + "\n")
    return root
}

fun listFiles(root: Path): List<String> =
    Files.walk(root).use { paths -> paths.filter { it.isRegularFile() }.map { it.relativeTo(root).invariantSeparatorsPathString }.toList() }

/** A runner wired as the example wires it, keeping its data under [data]. */
fun newRunner(data: Path): UnitTestRunner =
    UnitTestRunner(
        fileLister = ::listFiles,
        rootResolver = { data },
        processExecutor = ProcessExecutor(),
        progress = WorkTracker(),
        indexer = { _, _ -> IndexedTests("", null, emptyList()) },
        runner = StandInTraceSource(data.resolve("traces")),
        targetResolver = { _, _, _ -> emptyList() },
        profileResolver = { _, profile -> profile },
    )

/** Waits for the attempt to end. */
suspend fun UnitTestRunner.awaitEnd(folder: Path, id: String): UnitTestAttempt =
    withTimeout(300_000) { observeAttempts(folder).first { it?.id == id && it.ended != null }!! }
