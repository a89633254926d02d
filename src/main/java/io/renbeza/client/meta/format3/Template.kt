package io.renbeza.client.meta.format3

import java.util.SortedMap
import java.util.TreeMap

/**
 * Base receipt print template, such as [TextTemplate] or [TemplateSequence], with a set of [traits].
 */
sealed class Template(vararg traits: Trait) {

    /** Template traits, such as **bold** or **italic**, keyed and sorted by trait name. */
    val traits: SortedMap<String, Trait> = TreeMap(traits.associateBy { q -> q.name })

    /** Returns if this template has the given [trait]. */
    fun containsTrait(trait: Trait) =
        hasTrait(trait.name)

    /** Returns the alignment trait in the trait set. */
    fun alignment(): Trait? {
        // Checked in this order, so if several alignment traits are set, left wins over right and
        // right wins over centre.
        return getTrait(Trait.left)
            ?: getTrait(Trait.right)
            ?: getTrait(Trait.centre)
    }

    /** Returns if this template has a trait with the given [name]. */
    fun hasTrait(name: String): Boolean {
        return getTrait(name) != null
    }

    /** Returns the trait with the given [name] or null if not present. */
    fun getTrait(name: String): Trait? {
        // Exact, case-sensitive lookup; the map keeps one trait per name, the last given.
        return traits[name]
    }

}
