package app.coverage

import com.altatix.process.ProcessSpec
import java.io.IOException
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Runs a process with stdout and stderr merged, handing each output line on as it arrives. */
class ProcessExecutor {
    /** One line of output, without its line break. */
    data class Line(val text: String)

    /**
     * Returns the exit code. Cancelling the calling coroutine, or the [timeout], ends the process
     * and everything it started.
     */
    suspend fun run(spec: ProcessSpec, timeout: Duration, onLine: (Line) -> Unit): Int {
        val builder = ProcessBuilder(spec.command).directory(spec.cwd.toFile()).redirectErrorStream(true)
        builder.environment().putAll(spec.env)
        val process = builder.start()
        process.outputStream.close()
        val reader = thread(name = "process-output") {
            // Ending the process closes its output; the thread then ends quietly.
            try {
                process.inputStream.bufferedReader().forEachLine { onLine(Line(it)) }
            } catch (_: IOException) {
            }
        }
        try {
            withTimeoutOrNull(timeout) { process.onExit().await() } ?: destroy(process)
            runInterruptible { reader.join() }
            return process.waitFor()
        } catch (e: CancellationException) {
            destroy(process)
            withContext(NonCancellable) { reader.join() }
            throw e
        }
    }

    private fun destroy(process: Process) {
        process.descendants().forEach { it.destroyForcibly() }
        process.destroyForcibly()
        process.waitFor()
    }
}
