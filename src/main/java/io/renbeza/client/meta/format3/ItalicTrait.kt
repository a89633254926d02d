package io.renbeza.client.meta.format3

/** Renders a [Template] in italic font. */
object ItalicTrait : NamedTrait(Trait.italic, 401), Alignment
