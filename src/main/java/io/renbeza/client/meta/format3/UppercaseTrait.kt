package io.renbeza.client.meta.format3

/** Render in uppercase regardless of source case. */
object UppercaseTrait : Trait(Trait.uppercase, 410), Alignment
