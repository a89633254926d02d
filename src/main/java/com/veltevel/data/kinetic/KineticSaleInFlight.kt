package com.veltevel.data.kinetic

import java.util.concurrent.atomic.AtomicBoolean

/** Marks a Kinetic sale or refund as running on the terminal, from its start until its result. */
object KineticSaleInFlight {
    private val active = AtomicBoolean(false)

    internal val isActive: Boolean get() = active.get()

    fun begin() {
        active.set(true)
    }

    fun end() {
        active.set(false)
    }
}
