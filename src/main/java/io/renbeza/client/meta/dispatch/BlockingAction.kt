/*
 * Adapts an Action for callers that block on a lock condition: failures are reported through a
 * ResponseCallback, and onFailure wakes one thread waiting on cond.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.Tier
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

/**
 * `Action` adapter for blocking call
 */
abstract class BlockingAction<R>() : Action<R> {

    internal var didFail = false

    internal val lock = ReentrantLock()

    /**
     * Bound to lock, so a thread must hold lock before awaiting or signalling it.
     */
    internal val cond: Condition = lock.newCondition()

    /**
     * The callback must be a ResponseCallback, or the cast throws ClassCastException; no detail
     * value is passed on.
     */
    fun fail(action: Action.Callback<*>, request: Request, code: Int, reason: Any?, origin: Tier = Tier.REMOTE): Boolean {
        return (action as ResponseCallback<*>).fail(request, code, null, reason, origin)
    }

    fun fail(callback: Action.Callback<*>, request: Request, failure: Failure): Boolean {
        return (callback as ResponseCallback<*>).failWith(request, failure)
    }

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        withLock(lock) {
            cond.signal()
        }
    }

}
