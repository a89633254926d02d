package io.renbeza.client.meta.format3

/** Align a [Template] to the left of the line. */
object LeftTrait : NamedTrait(Trait.left, 500), Alignment
