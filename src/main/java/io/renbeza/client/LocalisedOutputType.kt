package io.renbeza.client

import java.util.Locale

/**
 * An output type decorator, defining the [Locale] to be used for locale-specific formatting by the
 * [delegate] output type. The [displayCurrency] modulates how currencies are shown.
 */
class LocalisedOutputType<T>(
    val delegate: OutputType<T>,
    val locale: Locale,
    val displayCurrency: Int = 1
) : OutputType<T> by delegate {
    /**
     * locale and displayCurrency take no part; only delegate is compared with OutputUtil.delegate
     * of the other output type.
     */
    override fun equals(other: Any?): Boolean {
        return delegate == other?.let { it as? OutputType<*> }?.let { it.delegate() }
    }

    /**
     * Uses only delegate, consistent with equals.
     */
    override fun hashCode(): Int {
        return delegate.hashCode()
    }

    override fun toString(): String {
        return "$delegate:${locale}"
    }
}
