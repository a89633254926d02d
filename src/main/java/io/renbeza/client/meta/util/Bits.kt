package io.renbeza.client.meta.util

/** Invokes the callback once with each bit set to 1, starting from lowest to highest. */
fun Int?.forEachSetBit(callback: (partialBitSet: Int, index: Int) -> Boolean): Int {
    // A null receiver returns -2 and no set bits return -1. Otherwise the result is the index
    // where the callback returned true, or the last index visited.
    var flags = this ?: return -2
    var index = -1
    var bit: Int
    while (true) {
        bit = Integer.lowestOneBit(flags)
        // lowestOneBit is 0 once all bits are cleared, and negative for bit 31, so bit 31 is never
        // reported.
        if (bit <= 0) return index
        index = Integer.numberOfTrailingZeros(bit)
        if (callback(bit, index)) {
            return index
        }
        flags = flags and bit.inv()
    }
}

// Bitwise OR nullness of the given values, 0-auto-left-shifted by index, where '1' is a non-null value.
fun packNonNull(vararg bits: Any?): Int {
    // The first value lands in the highest bit, e.g. (x, null, y) gives 0b101 = 5. Past 32 values,
    // the earliest bits shift out.
    var ret = 0
    for (i in bits.indices) {
        if (i > 0) {
            ret = ret shl 1
        }
        if (bits[i] != null) {
            ret = ret or 1
        }
    }
    return ret
}

// Bitwise OR the given binary values, left-shifted by index.
fun packBits(vararg bits: Boolean): Int {
    // For example, (true, false, false) gives 0b100 = 4.
    var ret = 0
    for (i in bits.indices) {
        if (i > 0) {
            ret = ret shl 1
        }
        if (bits[i]) {
            ret = ret or 1
        }
    }
    return ret
}

fun Int?.formatBits(width: Int = 8, prefix: String = ""): String {
    // Width is a minimum; longer strings are not cut, and negative values give 32 digits.
    return if (this != null) prefix + Integer.toBinaryString(this).padStart(width, '0') else ""
}

fun formatBits(prefix: String, vararg bits: Any?): String {
    val binaryString = Integer.toBinaryString(packNonNull(*bits))
    // Padding to the value count keeps leading nulls visible, e.g. (null, x) gives "01".
    return prefix + binaryString.padStart(bits.size, '0')
}

fun formatBits(prefix: String, vararg bits: Boolean): String {
    val binaryString = Integer.toBinaryString(packBits(*bits))
    return prefix + binaryString.padStart(bits.size, '0')
}

fun BooleanArray.formatBits(prefix: String = ""): String {
    return formatBits(prefix, *this)
}

fun formatBits(vararg bits: Boolean): String {
    return formatBits("", *bits)
}

// Returns true if all the given bits are set, false if null, zero or missing.
fun Int?.hasAllBits(mask: Int): Boolean {
    val bits = this ?: return false
    // A zero mask returns false rather than true.
    return bits != 0 && mask != 0 && (bits and mask) == mask
}

// Bitwise OR nullness of the given values, 0-auto-left-shifted by index, where '1' is a null value.
fun packNulls(vararg bits: Any?): Int {
    // The inverse of packNonNull, e.g. (x, null) gives 0b01 = 1.
    var ret = 0
    for (i in bits.indices) {
        if (i > 0) {
            ret = ret shl 1
        }
        if (bits[i] == null) {
            ret = ret or 1
        }
    }
    return ret
}

fun Int?.formatBitsOrNull(width: Int = 8, prefix: String = ""): String? {
    // Zero gives null rather than a string of zeros.
    return if (this != null && this != 0) prefix + Integer.toBinaryString(this).padStart(width, '0') else null
}

fun formatNullBits(prefix: String, vararg bits: Any?): String {
    val binaryString = Integer.toBinaryString(packNulls(*bits))
    return prefix + binaryString.padStart(bits.size, '0')
}

fun BooleanArray?.formatBitsOrNull(prefix: String = ""): String? {
    return this?.let { bits ->
        val packed = packBits(*bits)
        // All false gives null.
        if (packed == 0) null else prefix + Integer.toBinaryString(packed).padStart(bits.size, '0')
    }
}

// Returns true if at least one of the given bits or masks is set, false if null, zero or missing.
fun Int?.hasAnyBit(mask: Int): Boolean {
    val bits = this ?: return false
    return bits != 0 && mask != 0 && (bits and mask) != 0
}

// Returns a copy of bits with the additional bits added.
fun Int?.withBits(mask: Int): Int {
    // Null counts as 0.
    return mask or (this ?: 0)
}

// Returns a copy of bits with the selected bits removed.
fun Int?.withoutBits(mask: Int): Int {
    // Null counts as 0, so the result is always 0 then.
    return (this ?: 0) and mask.inv()
}
