package io.renbeza.client.meta.format3

/** Align a [Template] to the right of the line. */
object RightAlignment : NamedTrait(Trait.right, 500), Alignment
