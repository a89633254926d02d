package io.renbeza.client.meta.format3

/** Renders a [Template] in small font. */
object SmallAlignment : NamedTrait(Trait.small, 420), Alignment
