package io.renbeza.client.meta.format3

/** Render in lowercase regardless of source case. */
object LowercaseTrait : Trait(Trait.lowercase, 410), Alignment
