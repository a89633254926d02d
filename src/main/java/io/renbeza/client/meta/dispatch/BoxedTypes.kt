package io.renbeza.client.meta.dispatch

/**
 * Pairs each primitive class with its boxed class, so type checks accept either form.
 */
internal object BoxedTypes {

    /** [type] and its primitive or boxed counterpart, or null when it has none. */
    fun pairOf(type: Class<*>): Pair<Class<*>, Class<*>?> {
        val other: Class<*>? = if (type.isPrimitive) type.kotlin.javaObjectType else type.kotlin.javaPrimitiveType
        return type to other?.takeIf { it != type }
    }
}
