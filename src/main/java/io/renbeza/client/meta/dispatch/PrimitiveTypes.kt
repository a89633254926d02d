/*
 * Maps between the eight Java primitive classes and their wrapper classes, and uses that mapping
 * to test whether a value is a boxed primitive.
 */
package io.renbeza.client.meta.dispatch

object PrimitiveTypes {


    /**
     * The type is paired with its counterpart: int gives (int, Integer), Integer gives (Integer,
     * int), and String gives (String, null).
     */
    fun toBoxedPair(type: Class<*>): Pair<Class<*>, Class<*>?> = type to if (type.isPrimitive) {
        when (type) {
            Boolean::class.javaPrimitiveType -> Boolean::class.javaObjectType
            Int::class.javaPrimitiveType -> Int::class.javaObjectType
            Float::class.javaPrimitiveType -> Float::class.javaObjectType
            Long::class.javaPrimitiveType -> Long::class.javaObjectType
            Short::class.javaPrimitiveType -> Short::class.javaObjectType
            Byte::class.javaPrimitiveType -> Byte::class.javaObjectType
            Char::class.javaPrimitiveType -> Char::class.javaObjectType
            Double::class.javaPrimitiveType -> Double::class.javaObjectType
            else -> null
        }
    } else {
        when (type) {
            Boolean::class.javaObjectType -> Boolean::class.javaPrimitiveType
            Int::class.javaObjectType -> Int::class.javaPrimitiveType
            Float::class.javaObjectType -> Float::class.javaPrimitiveType
            Long::class.javaObjectType -> Long::class.javaPrimitiveType
            Short::class.javaObjectType -> Short::class.javaPrimitiveType
            Byte::class.javaObjectType -> Byte::class.javaPrimitiveType
            Char::class.javaObjectType -> Char::class.javaPrimitiveType
            Double::class.javaObjectType -> Double::class.javaPrimitiveType
            else -> null
        }
    }



    fun isPrimitiveWrapper(value: Any?): Boolean {
        val boxPair = value?.let { it::class.java }?.let { toBoxedPair(it) }
        val boxed = boxPair?.first
        val primitive = boxPair?.second
        // This is true for a value of any of the eight wrapper types, because its class or that
        // class's counterpart is primitive. Null and all other types give false.
        return primitive != null && primitive.isPrimitive || boxed?.isPrimitive == true
    }
}
