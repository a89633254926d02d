/*
 * Records an unrecognised trait under the name "unknown:" plus its own name, so different unknown
 * names stay unequal.
 */
package io.renbeza.client.meta.format3

/** Unparsable or unknown trait, rendered with a leading '!'. */
class UnknownTrait(name: String, value: String?)
    : Trait(Trait.unknown+':'+name, order = 1000), Valued<String> {
    /**
     * Name "x" with value "1" gives "x=1"; a null value gives just "x".
     */
    override val value = if (value != null) "$name=$value" else name
    private val unknownFlag = true
    override val isUnknown: Boolean get() = unknownFlag
    override fun toString(): String {
        return super.toString()+'='+'['+value+']'
    }
}
