package io.renbeza.client.meta.format3

import java.util.Objects

/** A line element, that is a single [text] block. */
class TextTemplate(text: CharSequence?, vararg traits: Trait) : Template(*traits) {

    /** Text, or rather character sequence. */
    var text: String = text?.toString() ?: ""

    /**
     * The named null argument selects the primary constructor, giving empty text.
     */
    constructor(vararg traits: Trait) : this(text = null, *traits)

    /**
     * Hash and equality use text and traits; text is a var, so changing it alters both.
     */
    override fun hashCode(): Int {
        return Objects.hash(text, traits)
    }

    override fun equals(other: Any?): Boolean =
        other is TextTemplate && (other === this || text == other.text && traits == other.traits)

    override fun toString(): String {
        return if (traits.isEmpty()) "'$text'"
        else "'$text'+" + traits.keys
    }

}
