package io.renbeza.client.meta.format3

/** Fills the rest of the last line of a [Template] with the template's own text. */
object FillAlignment : NamedTrait(Trait.fill, 600), Alignment
