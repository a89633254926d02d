/*
 * Maps constant values to field names by reading the public fields of the holder objects given.
 * nameOf can then render a value such as 3 as "3=DONE", or just its name.
 */
package io.renbeza.client.meta.dispatch

class ConstantNames<T>(private val type: Class<T>, vararg names: Any) {

    private val valueNames = HashMap<T?, String>()

    init {
        for (name in names) {
            register(name)
        }
    }

    fun register(names: Any) {
        for (field in names.javaClass.fields) {
            // Only fields whose names have at least four characters, and whose type fits T boxed
            // or unboxed, are read. A later field with an equal value replaces the earlier name.
            val assignable = field.name.length >= 4 && type.isAssignableFromOrBoxed(field.type)
            if (assignable) {
                @Suppress("UNCHECKED_CAST")
                val value = field[null] as T
                valueNames[value] = field.name
            }
        }
    }

    fun nameOf(value: T?, prefixed: Boolean): String? {
        var name = valueNames[value]
        if (name != null) {
            if (prefixed) {
                name = "$value=$name"
            }
        } else {
            // Unregistered values fall back to toString, which gives null for a null value.
            name = value?.toString()
        }
        return name
    }

}
