// The example: runs the unit-test engine on a folder. It lists the folder's test profiles, runs
// the first one (or the one named by the second argument), follows the attempt until it ends and
// prints its status, note and cases.
//   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=ExampleKt -Dexec.args="FOLDER [PROFILE]"
import app.coverage.CoverageEnricher
import app.coverage.ProcessExecutor
import app.coverage.UnitTestRunner
import app.coverage.WorkTracker
import com.altatix.testindexer.IndexedTests
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import stubs.SourceSymbolIndex
import stubs.StandInTraceSource

fun main(args: Array<String>) = runBlocking {
    val folder = Path.of(args.getOrElse(0) { "." }).toRealPath()
    val data = Path.of(System.getProperty("java.io.tmpdir"), "unit-tests-example")
    // The caller's hooks: a data folder per opened folder, the files git lists there, no test
    // index, and profiles run as they are.
    UnitTestRunner(
        fileLister = ::gitFiles,
        rootResolver = { dir -> data.resolve(CoverageEnricher.sha256Hex(dir.toString().toByteArray()).take(16)) },
        processExecutor = ProcessExecutor(),
        progress = WorkTracker(),
        indexer = { _, _ -> IndexedTests("", null, emptyList()) },
        runner = StandInTraceSource(data.resolve("traces")),
        targetResolver = SourceSymbolIndex(::gitFiles)::resolve,
        profileResolver = { _, profile -> profile },
    ).use { runner ->
        val profiles = runner.listProfiles(folder)
        profiles.forEach { println("profile: ${it.name}  [${it.preview}] in ${it.cwd}") }
        val profile = profiles.firstOrNull { args.size < 2 || it.name == args[1] }
            ?: return@use println("No test profile found.")
        val started = runner.runAttempt(folder, profile, "", "")
        println("running: ${started.command}")
        val attempt = runner.observeAttempts(folder).first { it?.id == started.id && it.ended != null }!!
        println("status: ${attempt.status}")
        if (attempt.note.isNotEmpty()) println("note: ${attempt.note}")
        attempt.cases.orEmpty().forEach {
            val at = it.file?.let { file -> " at $file:${it.line ?: 1}" }.orEmpty()
            println("  ${it.suite} > ${it.name}: ${it.status}$at" + (it.message?.let { m -> " - $m" } ?: ""))
        }
    }
}

/** The folder's files as git lists them (tracked, and untracked ones that are not ignored). */
fun gitFiles(folder: Path): List<String> {
    val process = ProcessBuilder("git", "ls-files", "-co", "--exclude-standard").directory(folder.toFile()).start()
    val files = process.inputStream.bufferedReader().readLines()
    return if (process.waitFor() == 0) files.filter { Files.isRegularFile(folder.resolve(it)) } else emptyList()
}
