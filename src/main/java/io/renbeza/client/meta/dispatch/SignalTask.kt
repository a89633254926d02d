package io.renbeza.client.meta.dispatch

import kotlin.jvm.internal.Ref

/**
 * Clears the flag if the blocking call failed, then signals its condition.
 */
class SignalTask(
    private val blocking: BlockingAction<*>,
    private val hasFailed: Ref.BooleanRef
) : () -> Unit {

    override fun invoke() {
        // The flag is cleared only for a failed call; the signal always runs.
        if (blocking.didFail) {
            hasFailed.element = false
        }
        blocking.cond.signal()
    }
}
