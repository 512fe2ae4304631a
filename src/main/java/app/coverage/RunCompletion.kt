/*
 * Saves a finished attempt, publishes it on the run state, then reports its status to the
 * listener; if saving throws an exception, the error is added to the attempt's note instead of
 * propagating.
 */
package app.coverage

import com.altatix.unittests.UnitTestAttempt

fun completeRun(
    store: RunStore,
    attempt: UnitTestAttempt,
    runState: UnitTestRunner.RunState,
    listener: ResultListener
) {
    val saved =
        try {
            store.saveAttempt(attempt)
            attempt
        } catch (error: Exception) {
            // Empty parts are dropped, so an attempt with no note gets only the save message, with
            // no leading newline.
            val note =
                listOf(attempt.note, "History could not be saved: ${error.message}")
                    .filter { it.isNotEmpty() }
                    .joinToString("\n")
            attempt.copy(note = note)
        }
    runState.attempt.value = saved
    when (saved.status) {
        "canceled" -> listener.onCanceled()
        "failed" -> listener.onFailed(saved.note.ifEmpty { saved.command })
        else -> listener.onStatus(saved.status)
    }
}
