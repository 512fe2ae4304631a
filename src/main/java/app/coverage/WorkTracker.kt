package app.coverage

import com.altatix.notification.Work

/** Hands out an entry per piece of background work, which records how far it got and how it ended. */
class WorkTracker {
    fun begin(work: Work): Entry = Entry(work)

    class Entry(val work: Work) {
        @Volatile var status: String = "running"
            private set
        @Volatile var message: String = ""
            private set

        fun note(text: String) { message = text }

        fun cancel() = settle("canceled", "")

        fun fail(message: String) = settle("failed", message)

        fun settle(status: String, message: String) {
            this.status = status
            this.message = message
        }
    }
}
