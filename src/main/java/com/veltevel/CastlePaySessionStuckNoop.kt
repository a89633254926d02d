package com.veltevel

/**
 * Callback that does nothing.
 */
object CastlePaySessionStuckNoop : () -> Unit {
    /**
     * A shared singleton, so passing it allocates nothing, and calling it has no effect.
     */
    override fun invoke() {
        // Intentionally empty.
    }
}
