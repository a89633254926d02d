package io.renbeza.client.meta.dispatch

/**
 * Matcher of an argument against a value.
 */
fun interface ValueMatcher<T> {

    /**
     * Returns whether the argument matches the value; the result may be null.
     */
    fun matches(expected: Any?, actual: T): Boolean?

}
