package io.renbeza.client.meta.format3

/** A trait known by its [name] alone, such as [BoldStyle] or [LeftTrait]; renderers receive these. */
abstract class NamedTrait(name: String, order: Int) : Trait(name, order)
