// Stand-in for the trace recorder behind TraceSource (its agent jar, Node import, Python path,
// Go tool and LLDB driver are outside code that cannot be had here). It records nothing: it hands
// out hooks that load and do nothing, so a traced command runs as it would untraced, and it
// removes the recording's folder when the run no longer needs it.
package stubs

import app.coverage.TraceSource
import com.altatix.unittests.trace.TraceWords
import java.nio.file.Files
import java.nio.file.Path

class StandInTraceSource(private val recordings: Path) : TraceSource {
    override suspend fun readTrace(path: Path, runId: String): TraceWords {
        val folder = Files.createDirectories(recordings.resolve(runId))
        val nodeHook = Files.writeString(folder.resolve("hook.mjs"), "// Stand-in trace hook: records nothing.\n")
        val pythonPath = Files.createDirectories(folder.resolve("python"))
        Files.writeString(pythonPath.resolve("sitecustomize.py"), "# Stand-in trace hook: records nothing.\n")
        return TraceWords(
            recording = runId,
            nodeImport = nodeHook.toUri().toString(),
            pythonPath = pythonPath.toString(),
        )
    }

    override suspend fun deleteTrace(runId: String) {
        recordings.resolve(runId).toFile().deleteRecursively()
    }
}
