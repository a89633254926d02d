/*
 * Keeps a connection alive while no client is attached by scheduling pings through the session
 * bridge. Each Ping records a count, the connection's last activity time and its name.
 * restartPinging schedules the first ping after the stickiness timeout. Each good reply schedules
 * the next after intervalMillis with the count raised by one, until the count reaches maxIdle and
 * the connection is dropped as idle. Ping work runs through ThreadScheduler under the connection's
 * named lock, and dispose clears the state so pending pings see themselves as invalid.
 */
package io.renbeza.client.meta.bundle

import android.util.Log
import io.renbeza.client.ClientStickiness
import io.renbeza.client.FailureException
import io.renbeza.client.meta.activity.RequestMessages
import io.renbeza.client.meta.activity.KeyNames
import io.renbeza.client.meta.bundle3.ClientSession
import io.renbeza.client.meta.dispatch.ClientRegistry
import io.renbeza.client.meta.dispatch.Disposable
import io.renbeza.client.meta.util.newNamedLock
import io.renbeza.client.meta.util.Owned
import io.renbeza.client.meta.util.ThreadScheduler
import io.renbeza.client.meta.util.formatNamed
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * With the defaults, pings repeat every 20 seconds, each reply is awaited for up to 5 seconds, and
 * the ping scheduled with count 4 disconnects.
 */
internal class Pinger(
    private val connection: ClientConnection,
    private val bridge: ClientSession,
    private val intervalMillis: Long = 20_000,
    private val timeoutMillis: Long = 5_000,
    private val maxIdle: Int = 4
) : Disposable {

    private val log get() = bridge.log
    /**
     * Only the Ping stored here is valid, because valid compares by identity; scheduling a new
     * ping or disposing makes every earlier Ping stale.
     */
    private var lastPing: Ping? = null
    private var pingTask: Runnable? = null
    override var disposed = false

    override fun toString(): String = formatNamed(this, "Pinger", bridge.log, stickinessTimeout(), intervalMillis, lastPing, maxIdle)

    private val lock = newNamedLock(connection.name)

    inner class Ping(public val pingCount: Int, public val timestamp: Long, public val id: String?) {

        val valid: Boolean
            get() = !disposed && !connection.disposed &&
                    (lastPing === this && isClientDetached)

        fun sendPing() {
            // The lock's type decides the guard: an Owned lock whose owner is a ReentrantLock is
            // taken with lockWithTimeout, and any other lock is used as a monitor.
            val lockCopy = lock

            val innerBody: () -> Unit = f@{

                if (!valid) return@f

                val cName: String? = connection.name

                when {
                    // A name that changed since the ping was created means the ping belongs to an
                    // older connection, so it is only logged and nothing is rescheduled.
                    id != null && id != cName -> log.log(5, "Ignoring ping with different id: %s != %s -> %s", cName, id, this)
                    pingCount >= maxIdle -> {
                        // TimeUnit.convert truncates, so 150000 ms of idleness reports 2 minutes.
                        val minutes = TimeUnit.MINUTES.convert(System.currentTimeMillis() - timestamp, TimeUnit.MILLISECONDS)
                        connection.disconnect(490, 70, "connection idle for ${minutes}m: ${cName ?: "no id"}", false)
                    }
                    // Only a named, non-active connection is pinged; otherwise restartPinging
                    // starts over from the stickiness timeout.
                    cName != null && !connection.active -> connection.request(RequestMessages.pingMessage(), KeyNames.pingKey, true, timeoutMillis) { pid, failure ->

                        if (lockCopy is Owned) {
                            val lock = lockCopy.owner

                            if (lock is ReentrantLock) {
                                ThreadScheduler.run(lockCopy) block2@{


                                    lockWithTimeout(lock)
                                    try {
                                        pingResultBody(pid, failure, cName)
                                    } finally {
                                        lock.unlock()
                                    }
                                }
                            } else {
                                synchronized(lockCopy.owner ?: lockCopy) {
                                    ThreadScheduler.run(lockCopy) {
                                        pingResultBody(pid, failure, cName)
                                    }
                                }
                            }
                        } else {
                            synchronized(lockCopy) {
                                ThreadScheduler.run(lockCopy) {
                                    pingResultBody(pid, failure, cName)
                                }
                            }
                        }
                    }
                    else -> restartPinging()
                }

            }

            if (lockCopy is Owned) {
                val lock = lockCopy.owner

                if (lock is ReentrantLock) {
                    ThreadScheduler.run(lockCopy) block3@{
                        lockWithTimeout(lock)
                        try {
                            innerBody()
                        } finally {
                            lock.unlock()
                        }
                    }
                } else {
                    synchronized(lockCopy.owner ?: lockCopy) {
                        ThreadScheduler.run(lockCopy) {
                            innerBody()
                        }
                    }
                }
            } else {
                synchronized(lockCopy) {
                    ThreadScheduler.run(lockCopy) {
                        innerBody()
                    }
                }
            }
        }

        // The body is a lambda that is invoked at once, so the function returns Unit after acting
        // on the reply.
        private fun pingResultBody(pid: Any?, failure: FailureException?, cName: String?) = {

            when {
                // A busy connection shows fresh activity, so the idle count starts over instead of
                // advancing.
                connection.active -> {
                    if (log.isLoggable(Log.DEBUG))
                        log.log(Log.DEBUG, "Ignoring ping reply, connection is busy: %s -> %s", pid ?: failure, this)

                    restartPinging()
                }
                !valid -> {
                }
                // The reply id must equal the name captured when the request was sent.
                cName != pid -> log.log(5, "Ignoring ping response with different id: %s != %s -> %s", cName, pid, this)
                // A failure on a connection that is no longer connected falls to the last branch
                // and still schedules the next ping.
                failure != null && connection.connected -> {
                    connection.disconnect(490, 80, "connection invalid: $cName - $failure", false)
                }
                else -> schedulePing(pingCount + 1)
            }

        }()

        override fun toString(): String = formatNamed(this, "Ping", pingCount, timestamp, id)

    }

    // Detached when no client is currently attached
    private val isClientDetached: Boolean
        get() = ClientRegistry.currentClient == null

    // Waits up to a second for the lock, then blocks until it is free
    private fun lockWithTimeout(lock: ReentrantLock) {
        val locked = try {
            lock.tryLock(1000L, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // An interruption counts as a failed attempt, so the code falls through to the
            // blocking lock below.
            false
        }
        if (!locked) lock.lock()
    }

    internal fun restartPinging() {
        synchronized(lock) {
            pingTask?.also { bridge.cancel(it) }

            // Pinging only starts over while a stickiness timeout applies and the client is detached
            stickinessTimeout()?.also {
                // The first ping waits the full stickiness timeout, not intervalMillis.
                if (isClientDetached) schedulePing(0, it)
            }
        }
    }

    internal fun schedulePing(count: Int, timeout: Long = intervalMillis) {
        // The timestamp comes from the connection's last activity, so the idle minutes reported
        // later count from that activity.
        val ping = Ping(count, connection.lastActivity(), connection.name)
        val scheduled = bridge.schedule(timeout, "P$count=>") { ping.sendPing() }
        // A null task means the bridge refused to schedule, and the pinger shuts itself down.
        if (scheduled != null) {
            pingTask = scheduled
            lastPing = ping
        } else
            dispose()
    }

    override fun dispose(transfer: Boolean) {
        synchronized(lock) {
            disposed = true
            pingTask?.also {
                bridge.cancel(it)
                pingTask = null
            }
            // Clearing lastPing makes valid false for any ping that is already queued.
            lastPing = null
        }
    }

    internal fun stickinessTimeout(): Long? {

        // Timeouts are in milliseconds, for example HIGH is 179 × 60000 = 10740000 ms, and NONE
        // turns pinging off in restartPinging.
        return when (connection.stickiness) {
            ClientStickiness.NONE -> null
            ClientStickiness.LOW -> 9L * 60_000
            ClientStickiness.MEDIUM -> 59L * 60_000
            ClientStickiness.HIGH -> 179L * 60_000
            ClientStickiness.MAXIMUM -> 419L * 60_000
        }

    }

}
