package io.renbeza.client.meta.format3

import java.util.LinkedList
import java.util.Objects

/** Composite template as a list of [templates]. The template list is iterable for inspection of the content. */
open class TemplateSequence constructor(
    templates: Collection<Template> = setOf(),
    vararg traits: Trait,
) : Template(*traits), Iterable<Template> {

    /** Template sequence. */
    val templates: MutableList<Template> = LinkedList(templates)

    /**
     * Equality and hash cover the template list and traits, so mutating [templates] changes both;
     * don't mutate while used as a hash key.
     */
    override fun equals(other: Any?): Boolean =
        other is TemplateSequence &&
                (other === this || templates == other.templates && traits == other.traits)

    override fun hashCode(): Int =
        Objects.hash(templates, traits)

    /**
     * Final, so iteration always walks [templates] in list order.
     */
    final override fun iterator(): Iterator<Template> {
        return templates.iterator()
    }

    override fun toString(): String {
        return if (traits.isEmpty()) templates.toString()
        else templates.toString() + '+'+traits.keys
    }

}
