package io.renbeza.client.meta.format3

/**
 * Describes a mask or pad character together with a width.
 *
 * @property mask The character to use (`null` for the default).
 * @property width The number of characters the segment covers.
 */
public class MaskSegment(public val mask: Char?, public val width: Int) {

    /**
     * Construct a new instance.
     *
     * @throws IllegalArgumentException if [width] is negative.
     */
    init {
        // Zero width is allowed; only a negative width is rejected.
        require(width >= 0) { "$width != $mask" }
    }

    /** Returns a string representation of this instance. */
    override fun toString(): String {
        // A null mask prints as "def", so ofWidth(4) gives "def=4".
        return "${mask ?: "def"}=$width"
    }

    public companion object {

        /** The default mask character. */
        public const val MASK_CHAR: Char = '*'

        /**
         * Create a new mask segment using the given [mask] and [unmaskedChars] to indicate how many
         * character should at most be allowed to be unmasked.
         *
         * @throws IllegalArgumentException if [unmaskedChars] is negative.
         */
        @JvmStatic
        public fun of(mask: Char, unmaskedChars: Int): MaskSegment {
            // The unmasked-char count is stored as the width.
            return MaskSegment(mask, unmaskedChars)
        }

        /**
         * Create a new mask segment using the default [mask] char and [unmaskedChars] to indicate how many
         * character should at most be allowed to be unmasked.
         *
         * @throws IllegalArgumentException if [unmaskedChars] is negative.
         */
        @JvmStatic
        public fun ofUnmasked(unmaskedChars: Int): MaskSegment {
            return MaskSegment(null, unmaskedChars)
        }

        /**
         * Parses the given string and returns a mask segment.
         *
         * Accepts a plain width, a character followed by a width, or a quoted character followed by a width.
         */
        @JvmStatic
        public fun parse(charAndWidth: String): MaskSegment {
            return try {
                // Input accepted by isDigits is all width with no mask char; too many digits
                // overflow Int and fail in toInt.
                if (isDigits(charAndWidth)) {
                    MaskSegment(null, charAndWidth.toInt())
                } else {
                    var mask = charAndWidth[0]
                    var charIndex = 1
                    // The quoted form needs a width after the closing quote: "'-'8" gives '-' and
                    // 8, while "'-'" stays unquoted and fails in toInt.
                    if (mask == '\'' && charAndWidth.length > 3 && charAndWidth[2] == '\'') {
                        mask = charAndWidth[1]
                        charIndex = 3
                    }
                    val number = charAndWidth.drop(charIndex)
                    MaskSegment(mask, number.toInt())
                }
            } catch (ex: IllegalArgumentException) {
                // NumberFormatException from toInt and a failed require are both
                // IllegalArgumentExceptions and pass through unchanged.
                throw ex
            } catch (ex: Exception) {
                // Other failures, such as indexing into an empty string, are wrapped with the
                // input as message.
                throw IllegalArgumentException(charAndWidth, ex)
            }
        }

        /** Create a new segment using the given [pad] character and [width]. */
        @JvmStatic
        public fun ofPadding(pad: Char, width: Int): MaskSegment {
            return MaskSegment(pad, width)
        }

        /** Create a new mask segment using a default character and the given [width]. */
        @JvmStatic
        public fun ofWidth(width: Int): MaskSegment {
            return MaskSegment(null, width)
        }
    }

}
