package io.renbeza.client.meta.format2

/** A receipt could not be rendered with its template (width, row fitting, unsupported parts). */
class FormatterException(message: String? = null, cause: Throwable? = null) : FormatException(message, cause)
