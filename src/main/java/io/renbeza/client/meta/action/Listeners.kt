package io.renbeza.client.meta.action

/** Receives the state an action delivers. */
interface SingleListener<S> {

    /** The state the listener holds before delivery, if any. */
    val state: S?

    operator fun invoke(state: S)
}

/** Receives the result and state an action delivers. */
interface BiListener<R, S> {

    /** The state the listener holds before delivery, if any. */
    val state: S?

    operator fun invoke(result: R, state: S)
}

/** Called when a registered receiver got no action in time (ActionReceiver.registerWithTimeout). */
fun interface TimeoutCallback {
    fun onTimeout()
}

/** A reply awaited for an action: its [timeout] and the [callback] that takes it. */
data class PendingCall<C>(val timeout: Long?, val callback: C?)

/** The receiver a collated callback holder is attached to. */
internal typealias MessageReceiver = ActionReceiver

/** Defaults of the action receivers. */
internal object Defaults {

    /** Calls are meant to come from the other process: one from this process fails. */
    const val enforceProcess = true
}
