/*
 * Carries a MaskSegment on the padend trait, built from a mask character and size, from a size
 * alone or from a parsed string; value returns the segment and toString appends it after '='.
 */
package io.renbeza.client.meta.format3

class PadEndRule(val mask: MaskSegment) : Trait("padend", 191), Valued<Any> {
    constructor(mask: Char, unmaskedSize: Int) : this(MaskSegment.of(mask, unmaskedSize))
    constructor(unmaskedSize: Int) : this(MaskSegment.ofUnmasked(unmaskedSize))
    constructor(maskAndUnmaskedSize: String) : this(MaskSegment.parse(maskAndUnmaskedSize))

    override val value: Any
        get() = mask

    override fun toString(): String {
        return super.toString() + "=" + mask
    }
}
