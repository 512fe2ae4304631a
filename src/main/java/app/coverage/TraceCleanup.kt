package app.coverage

import com.altatix.unittests.trace.TraceWords

/** Hands the trace recording to the runner's trace client; any failure is returned in the [Result]. */
suspend fun cleanUpTrace(runner: UnitTestRunner, words: TraceWords): Result<Unit> = runCatching {
    // runCatching captures any Throwable, including coroutine cancellation.
    UnitTestRunner.runnerOf(runner).deleteTrace(words.recording)
}
