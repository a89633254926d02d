package io.renbeza.client.meta.dispatch

import io.renbeza.client.meta.CallbackIds

/**
 * Names of the callback ids, taken from the CALLBACK_ constants of [CallbackIds].
 */
internal object CallbackIdRules {

    private val names = ConstantNames(Int::class.javaPrimitiveType!!, CallbackIds)

    /** The constant's name of [id] ("110=CALLBACK_ON_FAILURE" when [prefixed]), else the id itself. */
    fun nameOf(id: Int?, prefixed: Boolean = false): String? = names.nameOf(id, prefixed)
}
