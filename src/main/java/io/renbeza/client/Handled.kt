package io.renbeza.client

import android.os.Handler

/**
 * Provides an optional [Handler] and whether threads are named.
 */
interface Handled {
    /**
     * Threads are named unless overridden; both members default so implementers override only what
     * they need.
     */
    val threadNaming: Boolean
        get() = true

    val handler: Handler?
        get() = null
}
