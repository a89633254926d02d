package io.renbeza.client.meta.format3

/** Trait holding a format [value]. */
class FormatTrait(override val value: String) : Trait(Trait.format, 160), Valued<String> {
    /**
     * Not a NamedTrait, so this prints as (format)=value.
     */
    override fun toString(): String {
        return super.toString()+'='+value
    }
}
