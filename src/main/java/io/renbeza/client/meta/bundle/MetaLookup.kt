/*
 * Resolves a value to its registered constant, returning ConstantValue instances unchanged and
 * null when resolution fails.
 */
package io.renbeza.client.meta.bundle

internal fun lookup(any: Any): Any? = when (any) {

    is ConstantValue -> any

    else -> {
        val types = any.javaClass.interfaces
        // Only directly declared interfaces count; zero or several yield null.
        if (types.size != 1) {
            null
        } else try {
            ConstantRegistry.resolve(types[0], any.toString())
        } catch (t: Throwable) {
            null
        }
    }
}

internal fun <T> lookup(name: String, type: Class<T>) = ConstantRegistry.resolve(type, name)
