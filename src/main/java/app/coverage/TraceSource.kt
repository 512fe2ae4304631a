package app.coverage

import com.altatix.unittests.trace.TraceWords
import java.nio.file.Path

// Reads and deletes the trace words recorded for a run; [noop] finds none.
interface TraceSource {
    /**
     * Returns null when no trace exists for runId.
     */
    suspend fun readTrace(path: Path, runId: String): TraceWords?

    suspend fun deleteTrace(runId: String)

    companion object {
        val noop: TraceSource = object : TraceSource {
            override suspend fun readTrace(path: Path, runId: String): TraceWords? = null

            override suspend fun deleteTrace(runId: String) = Unit
        }
    }
}
