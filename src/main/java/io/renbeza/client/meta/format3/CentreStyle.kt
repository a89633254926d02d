package io.renbeza.client.meta.format3

/** Trait that indicates that formatted text should be centred. */
public object CentreStyle : NamedTrait("centre", 500), Alignment
