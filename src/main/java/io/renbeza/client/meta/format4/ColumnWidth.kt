package io.renbeza.client.meta.format4

import io.renbeza.client.meta.format3.CentreStyle
import io.renbeza.client.meta.format3.NamedTrait
import io.renbeza.client.meta.format3.RightAlignment
import java.util.LinkedList

/** Default column width. */
const val DEFAULT_WIDTH = 24

/** Pads all columns to the max line count in this collection and returns it. */
fun <C: Collection<TextWrapper?>> C.maxCellWidth(): Int {
    val iterator = iterator()
    if (!iterator.hasNext()) {
        return 0
    }
    // Null entries count as zero lines and are skipped when padding. Example: line counts 1, 3 and
    // null give 3, and the first column is padded to 3 lines.
    var max = iterator.next()?.getLineCount() ?: 0
    while (iterator.hasNext()) {
        (iterator.next()?.getLineCount() ?: 0).also {
            if (max < it) {
                max = it
            }
        }
    }

    forEach { it?.padToHeight(max) }

    return max
}

/** Max length of the lines in this collection. */
fun LinkedList<String>.maxLengthOf(): Int {
    val iterator = iterator()
    var max = when (iterator.hasNext()) {
        // An empty list gives 0.
        true -> iterator.next().length
        else -> 0
    }
    while (iterator.hasNext()) {
        iterator.next().length.also {
            if (max < it) {
                max = it
            }
        }
    }

    return max
}

/** Width of a filler line (such as an underline) below these lines: the widest line. */
fun LinkedList<String>.fillerWidth(): Int = maxLengthOf()

/** Width these lines are wrapped at when no width is given: the widest line, so none is wrapped. */
fun LinkedList<String>.wrapWidth(): Int = maxLengthOf()

/** Max width of the lines in this collection, ignoring trailing whitespace. */
fun LinkedList<String>.trimmedWidthOf(): Int {
    var max = 0
    var iterator = iterator()
    while (iterator.hasNext()) {
        var line = iterator.next()
        // Scans from the end, and the first non-whitespace char at index i gives width i+1.
        // Example: "ab  " gives 2, and blank lines give 0.
        for ( index in line.length-1 downTo 0) {
            if (!line[index].isWhitespace() ) {
                if (index+1 > max) {
                    max = index+1
                }
                break
            }
        }
    }
    return max
}



/**
 * Text longer than width comes back unchanged and is never truncated.
 */
fun CharSequence.alignPad( width: Int, align: NamedTrait?, pad: String = " " ): String = when (align ) {
    // Right align on demand.
    RightAlignment -> padStart(width, pad)

    else -> {
        var text: CharSequence = this

        // Centre align on demand.
        if (align == CentreStyle) {
            // The odd leftover goes right: "abc" at width 8 gets 2 pad chars before it and 3
            // after.
            val half = (width - text.length)/2
            text = text.padStart(text.length + half, pad)
        }

        // Left align by default.
        text.padEnd(width, pad)
    }
}

/** Length-align string and repeat pad string until target length is reached. */
fun CharSequence.padAligned( width: Int, align: NamedTrait?, pad: String ): String = alignPad(width, align, pad)

/** Length-pad string and repeat pad string until target length is reached. */
fun CharSequence.padEnd( width: Int, pad: String = " " ): String {
    // A String pad selects these extensions over the standard ones taking a Char. Pad chars cycle,
    // so "ab" padded to 5 with "-=" gives "ab-=-".
    with( StringBuilder(this) ) {
        var index = 0
        while (length < width) {
            append(pad[index % pad.length])
            index++
        }
        return toString()
    }
}

/** Length left-pad string and repeat pad string until target length is reached. */
fun CharSequence.padStart( width: Int, pad: String = " " ): String {
    with(StringBuilder()) {
        // this@padStart names the text, since plain this is the builder inside with.
        val count = width - this@padStart.length
        var index = 0
        while (length < count) {
            append(pad[index % pad.length])
            index++
        }
        append(this@padStart)
        return toString()
    }
 }
