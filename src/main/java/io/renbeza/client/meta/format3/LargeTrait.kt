package io.renbeza.client.meta.format3

/** Renders a [Template] in large font. */
object LargeTrait : NamedTrait(Trait.large, 420), Alignment
