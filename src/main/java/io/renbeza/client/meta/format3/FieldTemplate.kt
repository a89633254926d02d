package io.renbeza.client.meta.format3

import java.util.Objects

/**
 * A line element showing the data field [fieldName]: its value when [byValue], else its
 * (localised) name.
 */
class FieldTemplate(var fieldName: String, var byValue: Boolean, vararg traits: Trait) : Template(*traits) {

    override fun hashCode(): Int = Objects.hash(fieldName, byValue, traits)

    override fun equals(other: Any?): Boolean = other is FieldTemplate && (other === this
            || fieldName == other.fieldName && byValue == other.byValue && traits == other.traits)

    override fun toString(): String {
        val field = "{" + fieldName + (if (byValue) "" else ":name") + "}"
        return if (traits.isEmpty()) field else "$field+" + traits.keys
    }
}
