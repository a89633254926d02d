/*
 * Calls the wrapped function on each invoke and returns its result unchanged.
 */
package io.renbeza.client.meta.util

class DelegatingSupplier(private val function: () -> Any?) : () -> Any? {

    override fun invoke(): Any? {
        return function.invoke()
    }

}
