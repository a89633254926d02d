/*
 * Looks up a request under a shared lock and pairs it with a flag telling the caller whether to go
 * on. Storage is searched by the record's name and then, unless attempting, by its request id
 * string. A missing request still counts as found unless a stored record under that key has a
 * state past NOT_PROCESSED.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.RequestState
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.bundle3.MessageRecord
import io.renbeza.client.meta.bundle3.requestIdString
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

internal class LookupRequestAction<T>(
        private val lock: ReentrantLock,
        private val logger: Logger2?,
        private val engine: RequestDispatcher<*>,
        private val info: MessageRecord,
        private val attempting: Boolean) : () -> Pair<ClientRequest?, Boolean> {

    override fun invoke() = run()

    fun run(): Pair<ClientRequest?, Boolean> {
        System.currentTimeMillis()
        var found = false
        // The wait lasts at most 1000 ms, and an interrupt counts as a failed wait. After a failed
        // wait the code logs at level 5 and then blocks in lock(), so the body always runs holding
        // the lock that finally releases.
        val locked = try { lock.tryLock(1000, TimeUnit.MILLISECONDS) } catch (ignore: InterruptedException) { false }
        if (!locked) {
            if (logger?.isLoggable(5) == true) {
                logger.log(5, IllegalStateException(), "__84bf43fd235228c36bb8c56e038b2d5e099f03645a240280564ff4d2e1270f01__%d__114e8b8e244b30c04b29030fb8186dafa2ff2c10a75d0b31efbca39ef1024955__", 1000L)
            }
            // Wait without timeout once the timed attempt has failed
            lock.lock()
        }
        try {
            val store = engine.requests.storage
            val requestId = info.requestIdString()
            // Example: with attempting true and nothing under info.name, the id is never
            // consulted. The result is then (null, true) unless records holds an entry under
            // info.name that is past NOT_PROCESSED.
            val request = store.requests[info.name] ?: if (attempting) null else store.requests[requestId]
            if (request == null) {
                val record = store.records[info.name] ?: if (attempting) null else store.records[requestId]
                if (record != null && record.state > RequestState.NOT_PROCESSED) {
                    val log = engine.log
                    if (log?.isLoggable(4) == true) log.log(4, "Already completed, ignoring: %s", record)
                } else {
                    found = true
                }
            } else {
                found = true
            }
            return request to found
        } finally {
            lock.unlock()
            System.currentTimeMillis()
        }
    }
}
