package io.renbeza.client.meta.util

/** A client context marked with an optional tag, as given to outcome callbacks. */
interface ContextTag
