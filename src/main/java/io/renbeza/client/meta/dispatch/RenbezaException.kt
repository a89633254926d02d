package io.renbeza.client.meta.dispatch

/**
 * An exception handed to a cross-platform binding (Maui, Xamarin) or named after another
 * integrator environment: it carries the environment name, the callback id it was raised in and
 * an optional detailed failure code.
 */
open class RenbezaException(
    val environment: String,
    val callbackId: Int?,
    message: String?,
    val detailedCode: Int? = null,
    cause: Throwable? = null
) : RuntimeException(message, cause)
