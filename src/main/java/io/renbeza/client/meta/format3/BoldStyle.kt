package io.renbeza.client.meta.format3

/** Trait that indicates that formatted text should be printed in bold. */
public object BoldStyle : NamedTrait("bold", 400), Alignment
