package io.renbeza.client.meta.util

/**
 * Converts between byte or int arrays and hex strings.
 */
object Hex {

    /**
     * decodeHex returns this same array for "00" instead of parsing, so every such call shares it.
     */
    @JvmField
    val ZERO_BYTES = byteArrayOf(0)

    @JvmField
    val ZERO_INTS = intArrayOf(0)

    const val ZERO_HEX = "00"

    @JvmField
    val HEX_DIGITS = "0123456789ABCDEF".toCharArray()

    /**
     * @param bytes the byte array to convert to Hex string
     * @param from  the start index, to be validated
     * @param to    the end index, to be validated
     * @return the hex string of the given `bytes`, never `null`.
     * @throws IllegalArgumentException if the given from and to indexes don't conform the bytes size
     */
    fun bytesToHex(bytes: ByteArray, from: Int = 0, to: Int = bytes.size): String {
        if (!bytes.isRangeValid(from, to)) {
            throw IllegalArgumentException("[$from,$to] != ${bytes.size}")
        }
        // Each byte becomes two digits, high nibble first, e.g. 0xA5 gives "A5"; a range of 2
        // bytes gives 4 characters.
        return CharArray((to - from) * 2).let { array ->
            var i = from
            var j = 0
            while (i < to) {
                // Sign extension of negative bytes does not matter, since both nibbles are masked,
                // e.g. -1 gives "FF".
                val v = bytes[i].toInt()
                array[j++] = HEX_DIGITS[v shr 4 and 0x0F]
                array[j++] = HEX_DIGITS[v and 0x0F]
                i++
            }
            String(array)
        }
    }

    /**
     * @param ints the int array to convert to Hex string
     * @param from the start index, to be validated
     * @param to   the end index, to be validated
     * @return the hex string of the given `ints`, never `null`.
     * @throws IllegalArgumentException if the given from and to indexes don't conform the ints size
     */
    fun intsToHex(ints: IntArray, from: Int = 0, to: Int = ints.size): String {
        if (!ints.isRangeValid(from, to)) {
            throw IllegalArgumentException("[$from,$to] != ${ints.size}")
        }
        return CharArray((to - from) * 2).let { array ->
            var i = from
            var j = 0
            while (i < to) {
                // Only the low 8 bits of each int are shown, e.g. 0x1FF gives "FF".
                val v = ints[i]
                array[j++] = HEX_DIGITS[v shr 4 and 0x0F]
                array[j++] = HEX_DIGITS[v and 0x0F]
                i++
            }
            String(array)
        }
    }

    /**
     * @param chars   the hex string as a char array
     * @param offset  the offset from where on, to convert the characters to bytes
     * @param clobber whether to clobber the `chars` after parsing
     * @return the byte array parsed from the string
     * @throws IllegalArgumentException if the given string contains invalid hex chars or is of an invalid length.
     */
    fun parseBytes(chars: CharArray, offset: Int = 0, clobber: Boolean = false): ByteArray {
        // The offset skips a prefix such as 0x; only the remaining characters must pair up, e.g.
        // "0xABC" with offset 2 leaves 3 and throws.
        val round = chars.size - offset
        if (round % 2 != 0) {
            throw IllegalArgumentException("!${hexSnippet(chars, offset, offset)} ($round)")
        }
        val byteArray = ByteArray(round / 2)
        var i = offset
        while (i < chars.size) {
            val v1 = hexDigitValue(chars, offset, i)
            val v2 = hexDigitValue(chars, offset, i + 1)
            // Digits are read high first, e.g. "7F" gives 7*16+15 = 127; values above 127 wrap to
            // negative bytes, so "FF" gives -1.
            byteArray[(i - offset) / 2] = (v1 * 16 + v2).toByte()
            i += 2
        }
        if (clobber) {
            // Clobbering happens only after a full parse; an invalid digit throws first and leaves
            // chars intact.
            chars.fillRandomChars()
        }
        return byteArray
    }

    /**
     * @param chars   the hex string as a char array
     * @param offset  the offset from where on, to convert the characters to ints
     * @param clobber whether to clobber the `chars` after parsing
     * @return the int array parsed from the string
     * @throws IllegalArgumentException if the given string contains invalid hex chars or is of an invalid length.
     */
    fun parseInts(chars: CharArray, offset: Int = 0, clobber: Boolean = false): IntArray {
        val round = chars.size - offset
        if (round % 2 != 0) {
            throw IllegalArgumentException("!${hexSnippet(chars, offset, offset)} ($round)")
        }
        val intArray = IntArray(round / 2)
        var i = offset
        while (i < chars.size) {
            val v1 = hexDigitValue(chars, offset, i)
            val v2 = hexDigitValue(chars, offset, i + 1)
            // Unlike bytes, ints keep the unsigned value, so "FF" gives 255.
            intArray[(i - offset) / 2] = v1 * 16 + v2
            i += 2
        }
        if (clobber) {
            chars.fillRandomChars()
        }
        return intArray
    }

    /**
     * @param value the byte
     * @return the hex string of the given `value`, never empty or `null`
     */
    fun byteToHex(value: Byte): String {
        return intToHex(value.toInt())
    }

    /**
     * @param value the value to display as a hex string
     * @return the hex string of the given `value`, never empty or `null`
     */
    fun intToHex(value: Int): String {
        return HEX_DIGITS[value shr 4 and 0x0F].toString() + HEX_DIGITS[value and 0x0F].toString()
    }

    /**
     * Decodes a hex string into a UTF-8 string.
     *
     * @param hex the hex string, starting with or without the `0x`, can be empty
     * @return the decoded string, or `null` if `hex` is `null` or blank
     */
    fun hexToString(hex: String?): String? {
        return if (hex.isNullOrBlank()) null else String(decodeHex(hex), Charsets.UTF_8)
    }

    /**
     * @return the value of the hex digit at index `i`.
     * @throws IllegalArgumentException if the character is no hex digit.
     */
    fun hexDigitValue(chars: CharArray, offset: Int, i: Int): Int {
        val c = chars[i].toInt()
        return when {
            '0'.code <= c && c < '9'.code + 1 -> c - '0'.code
            'A'.code <= c && c < 'F'.code + 1 -> c - 'A'.code + 10
            'a'.code <= c && c < 'f'.code + 1 -> c - 'a'.code + 10
            else -> throw IllegalArgumentException("'${c.toChar()}' != ${hexSnippet(chars, offset, i)} ($i)")
        }
    }

    /**
     * @return the characters around index `i`, quoted, for error messages.
     */
    fun hexSnippet(array: CharArray, offset: Int, i: Int): String {
        val max = array.size - 1
        // Shows up to two characters on either side of i, never before offset or past the end,
        // with ".." where text was cut off.
        val min = (i - 2).coerceAtLeast(offset)
        val end = (i + 2).coerceAtMost(max)
        return array.slice(min..end).joinToString("", if (min > 0) "'.." else "'", if (end < max) "..'" else "'")
    }

    /**
     * @receiver the byte array
     * @return whether this array can be converted to a hex string.
     */
    fun ByteArray.isRangeValid(from: Int, to: Int): Boolean {
        return Hex.isValidRange(size, from, to)
    }

    /**
     * @receiver the int array
     * @return whether this array can be converted to a hex string.
     */
    fun IntArray.isRangeValid(from: Int, to: Int): Boolean {
        return Hex.isValidRange(size, from, to)
    }

    fun isValidRange(size: Int, from: Int, to: Int): Boolean {
        // An empty range is valid, including from == to == size.
        return from >= 0 && from <= to && to <= size && to - from <= size
    }

    fun decodeHex(hex: String): ByteArray {
        // Only a lowercase 0x prefix is skipped, e.g. "0x0A" gives [10]; "0X0A" throws on the X.
        return if (hex == ZERO_HEX) ZERO_BYTES else (parseBytes(hex.toCharArray(), if (hex.startsWith("0x")) 2 else 0))
    }

    fun decodeHexInts(hex: String): IntArray {
        return if (hex == ZERO_HEX) ZERO_INTS else (parseInts(hex.toCharArray(), if (hex.startsWith("0x")) 2 else 0))
    }

}
