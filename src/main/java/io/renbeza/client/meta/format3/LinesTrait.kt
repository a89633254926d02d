package io.renbeza.client.meta.format3

/** Splits a [Template] into lines at the given separator [value]. */
class LinesTrait(public override val value: String) : NamedTrait(Trait.split, 600), Valued<String> {

    override fun toString(): String {
        return super.toString()+'='+value
    }
}
