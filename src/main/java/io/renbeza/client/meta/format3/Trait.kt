package io.renbeza.client.meta.format3

import kotlin.math.sign

/** Meta data property defining render style traits, such as [bold] or text alignment. Traits are
 * queried via [Template.hasTrait], [Template.containsTrait], [Template.getTrait] and [Template.traits]. */
sealed class Trait(
    /** Trait name, used to determine trait equality. */
    val name: String,
    /** Trait render order, used to compare traits. */
    val order: Int,
    /** Whether the trait is unknown. */
    protected val unknown: Boolean = false,
) : Comparable<Trait> {

    companion object {

        const val padStart = "padstart"
        const val padEnd = "padend"
        const val maskStart = "maskstart"
        const val maskEnd = "maskend"
        const val split = "split"
        const val fill = "fill"
        const val bold = "bold"
        const val italic= "italic"
        const val large = "large"
        const val small = "small"
        const val uppercase = "uppercase"
        const val lowercase = "lowercase"
        const val underline = "underline"
        const val left = "left"
        const val right = "right"
        const val centre = "centre"
        const val vari = "var"
        const val fun_ = "fun"
        const val unknown = "unknown"
        const val locale = "locale"
        const val remove = "remove"
        const val exclude = "exclude"
        const val include = "include"
        const val optional = "optional"
        const val mandatory = "mandatory"
        const val default = "default"
        const val merge = "merge"
        const val format = "format"
        
    }

    /**
     * Compares by order only and returns -1, 0 or 1; uppercase and lowercase (both 410) compare as
     * 0 while equals still tells them apart by name.
     */
    override fun compareTo(other: Trait): Int {
        return (order - other.order).sign
    }

    /** Returns if the trait is a [NamedTrait]. */
    val isTrait: Boolean get() = this is NamedTrait

    /** Returns ***!isTrait***. */
    val isNotTrait: Boolean get() = !isTrait

    /** Returns if the trait is unknown. */
    open val isUnknown: Boolean get() = unknown

    /**
     * Equality and hash use only the name, so two FormatTraits with different values are equal.
     */
    override fun equals(other: Any?): Boolean =
        when {
            other !is Trait -> false
            other === this -> true
            else -> name == other.name
        }

    override fun hashCode(): Int =
        name.hashCode()

    override fun toString(): String {
        // Unknown traits print as !name, traits that are not a NamedTrait as (name), NamedTraits
        // as the bare name.
        return if (isUnknown) "!$name"
        else if (isNotTrait) "($name)"
        else name
    }

}
