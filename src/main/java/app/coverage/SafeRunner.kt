package app.coverage

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** Lets one caller at a time into the native parser. */
object SafeRunner {
    private val lock = ReentrantLock()

    fun <T> call(block: () -> T): T = lock.withLock(block)
}
