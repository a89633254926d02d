package io.renbeza.client.meta.format2

import io.renbeza.client.meta.format3.FormatTemplate

/** Handles a template that fails to load: returns the template to use instead, or null to rethrow. */
fun interface ActionContext {

    fun handle(e: Exception, fallback: FormatTemplate): FormatTemplate?

    companion object {
        /** Rethrows every failure. */
        @JvmField
        val DEFAULT = ActionContext { _, _ -> null }
    }
}
