package io.renbeza.client.meta.dispatch

/**
 * Always reports "Maui" as the environment name to RenbezaException.
 */
class MauiError(callbackId: Int?, message: String?, detailedCode: Int? = null, cause: Throwable? = null) :
    RenbezaException("Maui", callbackId, message, detailedCode, cause)
