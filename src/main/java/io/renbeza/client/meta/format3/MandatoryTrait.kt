package io.renbeza.client.meta.format3

/**
 * Marks a [Template] as 'mandatory'.
 */
object MandatoryTrait : Trait(Trait.mandatory, 100), Alignment
