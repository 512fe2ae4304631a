package app.coverage

/** Told how a finished run ended. */
interface ResultListener {
    fun onCanceled()

    fun onFailed(message: String)

    fun onStatus(status: String)
}
