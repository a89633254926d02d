package io.renbeza.client.meta.format2

/** A receipt template could not be read or rendered. */
open class FormatException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
