package io.renbeza.client.meta.util

/**
 * Converts a value to a string, yielding an empty string for `null` or when `toString()` throws.
 */
internal object SafeToString : Function1<Any?, CharSequence> {
    override fun invoke(value: Any?): CharSequence {
        return value?.let { try {
            value.toString()
        } catch (e: Exception) {
            // Only Exceptions are caught; an Error thrown by toString still propagates.
            null
        }} ?: ""
    }
}
