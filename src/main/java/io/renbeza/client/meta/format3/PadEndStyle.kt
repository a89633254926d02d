package io.renbeza.client.meta.format3

/**
 * Trait that indicates that the formatted value should be padded at the end as given by [padSpec].
 */
public class PadEndStyle(public val padSpec: MaskSegment) : Trait("padend", 201), Valued<Any> {

    /** An alias for [padSpec]. */
    override val value: Any
        get() = padSpec

    /** Construct a new instance. */
    public constructor(pad: Char, width: Int) : this(MaskSegment.ofPadding(pad, width))

    /** Construct a new instance that pads to [width] using the default pad character. */
    public constructor(width: Int) : this(MaskSegment.ofWidth(width))

    /** Construct a new instance from a pad spec string, see [MaskSegment.parse]. */
    public constructor(padAndWidth: String) : this(MaskSegment.parse(padAndWidth))

    /** Returns a string representation of this instance. */
    override fun toString(): String {
        // Appends the pad spec to the trait's own text, e.g. PadEndStyle('0', 5) adds "=0=5" and
        // PadEndStyle(5) adds "=def=5".
        return super.toString() + '=' + padSpec
    }

}
