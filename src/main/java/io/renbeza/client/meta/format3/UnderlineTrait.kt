package io.renbeza.client.meta.format3

/** Directive that a [Template] should be underlined with the given non-blank [value]. */
class UnderlineTrait(public override val value: String) : NamedTrait(Trait.underline, 600), Valued<String> {

    init {
        // Blank underline values are rejected; the message is the trait name.
        require(value.isNotBlank()) { name }
    }

    override fun toString(): String {
        return super.toString()+'='+value
    }

}
