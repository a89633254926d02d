/*
 * Turns text into a list of lines, wrapping lines longer than a width at separator characters and
 * padding them to an alignment. splitLines and wrapLine build the list on the first getLines call
 * and cache it. Later width arguments and setText calls do not rebuild it, so the text must be set
 * first. alignLines, resolveAlign, padToHeight and appendFiller then edit the cached list in
 * place.
 */
package io.renbeza.client.meta.format4

import io.renbeza.client.meta.format3.CentreStyle
import io.renbeza.client.meta.format3.FillAlignment
import io.renbeza.client.meta.format3.LeftTrait
import io.renbeza.client.meta.format3.NamedTrait
import io.renbeza.client.meta.format3.RightAlignment
import io.renbeza.client.meta.format3.UnderlineTrait
import java.util.LinkedList

/**
 * Take a single string or line of text and apply align, wrap and padding.
 */
class TextWrapper(
        private var text: String? = null,
        private var align: NamedTrait? = null,
        val keepBlankLines: Boolean = true,
        val separators: Set<Char>
) : Iterable<String> {

    private var paddingStyle: NamedTrait? = null
    private var lines: LinkedList<String>? = null

    /**
     * This form always includes space, tab and '-' as separators, plus any given.
     */
    constructor(
            text: String? = null,
            align: NamedTrait? = null,
            keepBlankLines: Boolean = true,
            vararg separators: Char
    ) : this(text, align, keepBlankLines, mutableSetOf(' ', '\t', '-') + separators.toSet())

    /**
     * @return max number of characters in all lines
     */
    fun alignLines(width: Int? = null): Int {
        // The width only affects wrapping if the lines are not cached yet.
        val lines = getLines(width)
        if (width != null) {
            // Each line is padded with spaces, except the last line when the text is non-empty and
            // the padding style is a FillAlignment; that line is filled with the text itself.
            val lastIndex = lines.size - 1
            (0..lastIndex).forEach { index ->
                val filling = if (index != lastIndex || getText().isEmpty() || paddingStyle !is FillAlignment) {
                    " "
                } else {
                    getText()
                }
                lines[index] = lines[index].padAligned(
                        width,
                        normalizedAlign() ?: LeftTrait,
                        filling
                )
            }
        }
        return maxWidth
    }

    val width: Int
        get() = getLines().trimmedWidthOf()

    val maxWidth: Int
        get() = getLines().maxLengthOf()

    fun resolveAlign(): TextWrapper {
        paddingStyle?.let { style ->
            if (style is UnderlineTrait) {
                // An underline adds a line of the filler it carries as its value.
                appendFiller(style.value)
            }
        }
        return this
    }

    fun setAlign(align: NamedTrait?) {
        this.align = align
    }

    /**
     * Only right, centre and left pass through; anything else, null included, gives null, which
     * alignLines treats as left.
     */
    fun normalizedAlign(): NamedTrait? = when (align) {
        RightAlignment -> RightAlignment
        CentreStyle -> CentreStyle
        LeftTrait -> LeftTrait
        else -> null
    }

    fun padToHeight(height: Int): TextWrapper {
        if (getLineCount() < height) {
            // The blank line's length is fixed from the widest line before any blank lines are
            // added, and lines are never removed.
            val emptyLine = "".padEnd(maxWidth, ' ')
            while (getLineCount() < height) {
                getLines().add(emptyLine)
            }
        }
        return this
    }

    fun appendFiller(filling: String): TextWrapper {
        // Nothing is added when the filler width is zero or less.
        val w = getLines().fillerWidth().also { if (it <= 0) return this }
        var pad = filling
        // Doubles the filler until it reaches the width, then cuts it: '-=' for width 5 grows to
        // '-=-=-=-=' and becomes '-=-=-'. An empty filler adds an empty line.
        while (pad.isNotEmpty() && pad.length < w) pad += pad
        if (pad.length > w) pad = pad.substring(0, w)
        getLines().add(pad)
        return this
    }

    fun getLines(width: Int? = null): LinkedList<String> {
        if (lines == null) lines = splitLines(width)
        return lines ?: throw IllegalStateException()
    }

    fun setPaddingStyle(style: NamedTrait?) {
        this.paddingStyle = style
    }

    fun getPaddingStyle() = paddingStyle

    fun getLineCount() = getLines().size

    /**
     * Break [line] at separators into lines of at most [width] characters, splitting longer tokens.
     */
    private fun wrapLine(width: Int, line: String): LinkedList<String> {
        if (width <= 0) throw IllegalArgumentException("$width != '$line'")
        val newLines = LinkedList<String>()
        val token = StringBuilder()
        val word = StringBuilder()
        var index = 0
        while (index < line.length) {
            // The token holds the non-whitespace characters up to and including the next
            // separator, so 'foo-bar baz' yields 'foo-', 'bar' and 'baz'.
            index = readToken(index, line, token)
            val wordSize = word.length

            val tokenSize = token.length
            // A space goes between tokens only when the word so far does not end in a separator,
            // so 'foo-' and 'bar' join as 'foo-bar'.
            val lastIsSeparator = wordSize > 0 && separators.contains(word.last())
            val appendSpace = wordSize != 0 && !lastIsSeparator
            val appendSeparator = wordSize > 0 && !lastIsSeparator
            val totalSize = wordSize + tokenSize

            if (totalSize <= width - if (appendSpace) 1 else 0) {
                if (appendSeparator) word.append(' ')
                word.append(token)
            } else {
                // A token longer than the width fills the rest of the current line, then is cut
                // into width-sized lines, and its remainder starts the next word. With width 4, an
                // empty word and the token 'abcdefghij', this emits 'abcd' and 'efgh' and keeps
                // 'ij'.
                if (tokenSize > width) {
                    var start = 0
                    var end = width - wordSize - if (appendSpace) 1 else 0
                    if (appendSeparator) word.append(' ')
                    word.append(token.substring(start, end))
                    newLines.add(word.toString())
                    word.clear()
                    start = end
                    end = start + width
                    var size = tokenSize - start
                    while (size >= width) {
                        newLines.add(token.substring(start, end))
                        start = end
                        end += width
                        size -= (end - start)
                    }
                    word.append(token.substring(start))
                } else {
                    newLines.add(word.toString())
                    word.clear()
                    word.append(token)
                }
            }
            token.clear()
        }
        if (word.isNotEmpty()) {
            newLines.add(word.toString())
        }
        return newLines
    }

    fun readToken(index: Int, line: String, token: StringBuilder): Int {
        var i = index
        while (i < line.length) {
            val c = line[i++]
            if (!c.isWhitespace()) {
                token.append(c)
            }
            if (separators.contains(c)) {
                break
            }
        }
        return i
    }

    fun splitLines(width: Int?): LinkedList<String> {
        val orgLines = LinkedList<String>()
        // Blank lines are dropped only when keepBlankLines is false; empty text gives one empty
        // line.
        for (s in getText().split("\n")) {
            if (!keepBlankLines && s.isBlank()) {
                continue
            }
            orgLines.add(s)
        }
        // Without a width, the wrap width comes from wrapWidth of the unwrapped lines.
        val maxSize = width ?: orgLines.wrapWidth()
        // Walks backwards so inserted lines never shift the ones still to visit. With [A, B] and B
        // wrapping to [B1, B2], addAll gives [A, B1, B2, B] and removeAt(3) drops the original B.
        var index = orgLines.size - 1
        while (index >= 0) {
            val line = orgLines[index]
            if (line.length > maxSize) {
                val newLines = wrapLine(maxSize, line)
                orgLines.addAll(index, newLines)
                orgLines.removeAt(index + newLines.size)
            }
            index--
        }
        return orgLines
    }

    fun setText(text: String?, append: Boolean = false): TextWrapper {
        // With append, the new text is concatenated onto any existing text; cached lines are not
        // cleared.
        this.text = if (append) this.text?.plus(text) ?: text else text
        return this
    }

    fun getLine(index: Int) = getLines()[index]

    fun getText() = text ?: ""

    override fun iterator(): Iterator<String> = getLines().iterator()

    override fun toString(): String = "'${getText()}'"

}
