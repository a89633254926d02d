package io.renbeza.client.meta.dispatch

/**
 * Exception for the Xamarin platform.
 */
internal class XamarinException(
    callbackId: Int?,
    message: String?,
    detailedCode: Int? = null,
    cause: Throwable? = null
) : RenbezaException("Xamarin", callbackId, message, detailedCode, cause)
