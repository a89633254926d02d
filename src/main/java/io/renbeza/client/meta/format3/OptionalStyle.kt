package io.renbeza.client.meta.format3

/**
 * Trait that marks a value as optional.
 */
public object OptionalStyle : Trait("optional", 100), Alignment
