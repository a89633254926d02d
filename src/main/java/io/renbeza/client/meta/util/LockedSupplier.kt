/*
 * Runs a function while holding a shared ReentrantLock, so callers passing the same lock run their
 * functions one at a time, and unlocks in finally so the lock is released even when the function
 * throws.
 */
package io.renbeza.client.meta.util

import io.renbeza.client.meta.logging.LogEvent
import io.renbeza.client.meta.logging.Logger2
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

class LockedSupplier(private val lock: ReentrantLock, private val logger: Logger2?, private val function: () -> Any?) : () -> Any? {

    // Waits up to a second for the lock, logs a warning if that fails, then waits without limit.
    override fun invoke(): Any? {
        val start = System.currentTimeMillis()
        val time = 1000L
        val locked = try {
            lock.tryLock(time, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // An interrupt during the timed wait counts as a failed attempt, so control goes on to
            // the warning and then blocks in lock().
            false
        }
        if (!locked) {
            if (logger != null && logger.isLoggable(5)) {
                val event = logger.toLogMessage(
                    IllegalStateException(),
                    "__84bf43fd235228c36bb8c56e038b2d5e099f03645a240280564ff4d2e1270f01__%d__114e8b8e244b30c04b29030fb8186dafa2ff2c10a75d0b31efbca39ef1024955__",
                    time
                )
                if (event is LogEvent) {
                    logger.log(logger.tag, 5, event)
                } else if (event != null) {
                    logger.log(logger.tag, 5, event)
                }
            }
            // Either path leaves the lock held exactly once here, matching the single unlock in
            // the finally block.
            lock.lock()
        }
        try {
            return function.invoke()
        } finally {
            lock.unlock()
            val finish = System.currentTimeMillis()
        }
    }

}
