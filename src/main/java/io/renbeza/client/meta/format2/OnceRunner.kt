package io.renbeza.client.meta.format2

import kotlin.jvm.internal.Ref

/** Runs the block at most once. Implementation checks whether the `done` variable is `null`, and then either stores
 * the current `position` to the `done` variable and performs the action, or does nothing. */
internal class OnceRunner(
    private val done: Ref.ObjectRef<Int?>,
    private val position: Ref.IntRef,
    private val block: () -> Unit
) : () -> Unit {

    override fun invoke() {
        if (done.element == null) {
            // done is set before block runs, so a re-entrant or throwing block never runs twice.
            done.element = position.element
            block()
        }
    }

}
