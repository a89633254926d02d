/*
 * Renders receipt rows as plain text: cells and columns are built as TextWrapper objects with
 * their traits applied, groups of columns get shared traits and optional separator or merge
 * handling, and each row is then fitted into the scope's output width and appended line by line to
 * a RowBuffer. renderTemplate creates the RowBuffer, so it must run before rows are counted into
 * it, and create reads the finished text back out of that same buffer. Traits are applied in list
 * order, so later traits wrap or override earlier ones.
 */
package io.renbeza.client.meta.format4

import io.renbeza.client.meta.format2.FormatterException
import io.renbeza.client.meta.format2.Renderer
import io.renbeza.client.meta.format2.Renderer.Scope
import io.renbeza.client.meta.format3.BoldStyle
import io.renbeza.client.meta.format3.CentreStyle
import io.renbeza.client.meta.format3.FillAlignment
import io.renbeza.client.meta.format3.FormatTemplate
import io.renbeza.client.meta.format3.FunctionTrait
import io.renbeza.client.meta.format3.ItalicTrait
import io.renbeza.client.meta.format3.LargeTrait
import io.renbeza.client.meta.format3.LeftTrait
import io.renbeza.client.meta.format3.LinesTrait
import io.renbeza.client.meta.format3.MergeRule
import io.renbeza.client.meta.format3.NamedTrait
import io.renbeza.client.meta.format3.RightAlignment
import io.renbeza.client.meta.format3.SmallAlignment
import io.renbeza.client.meta.format3.UnderlineTrait
import java.util.Collections
import java.util.LinkedList

/**
 * Delegates passed as null are exposed as an empty formatters map, and a given map is wrapped so
 * it cannot be changed through formatters.
 */
@Suppress("unused")
class TextFormatter( delegates: Map<String, FunctionTrait.Transformer<TextFormatter.RowBuffer>>? = null ) : Renderer<String, TextFormatter.RowBuffer, TextWrapper?>
{

    /** Non-null read-only delegates map. */
    override val formatters = delegates?.let { Collections.unmodifiableMap(it) } ?: emptyMap()

    /** Format columns with a set of common [traits]. */
    override fun filterColumns( scope: Scope<RowBuffer>, columns: List<TextWrapper?>, traits: List<NamedTrait>, depth: Int ): List<TextWrapper> {
        // Null columns are dropped first; if none remain, an empty list is returned whatever the
        // traits are.
        val cols = columns.filterNotNull()
        if (cols.size > 0) {

            // Merge is looked up before the trait loop because it decides the shape of the result
            // only after all other traits are applied.
            val merge = traits.contains( MergeRule )

            // Separator column wrapped around the columns.
            val sep = TextWrapper()
            // The separator stays blank unless a bold or italic trait sets its text, and only a
            // non-blank separator leads to the bordered branch below.
            for (trait in traits) {
                when (trait) {
                    BoldStyle      -> sep.setText("*", true)
                    ItalicTrait    -> sep.setText("_", true)
                    // Case traits rewrite the column text in place using the scope's locale; the
                    // separator is not touched.
                    SmallAlignment -> cols.forEach { it.setText(it.getText().toLowerCase(scope.variables.locale)) }
                    LargeTrait     -> cols.forEach { it.setText(it.getText().toUpperCase(scope.variables.locale)) }
                    // Align columns without an explicit alignment, and the separator.
                    LeftTrait, RightAlignment, CentreStyle -> {
                        // Only columns with no alignment of their own take the group alignment,
                        // while the separator always takes it.
                        cols.forEach {
                            if ( it.normalizedAlign() == null ) {
                                it.setAlign(trait)
                            }
                        }
                        sep.setAlign(trait)
                    }
                    is LinesTrait,
                    is UnderlineTrait ->
                    {
                        cols.forEach {
                            it.setPaddingStyle(trait)
                        }
                        sep.setPaddingStyle(trait)
                    }
                    else -> {}
                }
            }

            // Do not add borders when no text content and thus no rendering.
            if (sep.getText().isBlank()) {
                // With a blank separator and no merge, control falls through and the filtered
                // columns are returned unchanged.
                if ( merge ) {
                    val merged = TextWrapper(cols.joinToString("") { it.getText() })
                    // The merged cell takes the first alignment and the first padding style found
                    // among the columns, in column order, or null if none has one.
                    merged.setAlign(cols.firstOrNull { it.normalizedAlign() != null }?.normalizedAlign())
                    merged.setPaddingStyle(cols.firstOrNull { it.getPaddingStyle() != null }?.getPaddingStyle())
                    return listOf(merged)
                }
            }

            // Add separator columns around non-empty content.
            else {
                return LinkedList<TextWrapper>().also { recap ->
                    if ( merge ) {
                        // Example: separator "*" and column texts "a" and "b" give one cell
                        // "*ab*".
                        val merged = TextWrapper(cols.joinToString("", sep.getText(), sep.getText()) { it.getText() })
                        merged.setAlign(cols.firstOrNull { it.normalizedAlign() != null }?.normalizedAlign())
                        merged.setPaddingStyle(cols.firstOrNull { it.getPaddingStyle() != null }?.getPaddingStyle())
                        recap += merged
                    } else {
                        // Add all columns and side separators.
                        recap += sep
                        cols.forEach { recap += it }
                        recap += sep
                    }
                }
            }

            return cols
        }

        return emptyList()
    }

    /**
     * Traits and row counts need no action in this renderer, so both callbacks are empty.
     */
    override fun onTraits( scope: Scope<RowBuffer>, traits: List<NamedTrait> ) {}

    // noop.
    override fun onRows( scope: Scope<RowBuffer>, traits: List<NamedTrait>, nonEmptyRows: Int ) {}

    /**
     * Fits one row into the output width, writes it to the buffer and returns the number of lines
     * written, or raises a formatter exception when the columns do not use up the width exactly.
     */
    override fun countColumns( scope: Scope<RowBuffer>, columns: List<TextWrapper?> ): Int {

        // Skip columns containing the scope's label.
        val cols = columns.filterNotNull().filterNot { it.getText().contains(scope.label) }

        // A row whose columns are all null or all contain the label writes nothing and counts as
        // zero lines.
        if ( cols.isEmpty() ) return 0


        // width counts down the characters still free, and each alignLines call subtracts what
        // that column reports using.
        var width = scope.output.width
        var last = cols.size-1

        // Right-to-left locales, or a right-aligned first column, fill from the end, and the
        // leftover width is handed only to the column filled last.
        if ( cols[0].normalizedAlign() == RightAlignment || scope.variables.rightToLeft ) {

            // Fill from the right until a left aligned column is met.
            while (last >= 0 ) {
                val col = cols[last]
                when {
                    // On meeting a left-aligned column, the columns from the start up to it are
                    // filled left to right and the loop stops, so that column gets the remainder.
                    col.normalizedAlign() == LeftTrait -> {
                        var pos = 0
                        while (pos <= last && width > 0) {
                            width -= cols[pos].alignLines( if (pos == last) width else null )
                            pos++
                        }
                        break
                    }

                    // Filling stops early once width reaches zero, and the column at index 0
                    // receives whatever width remains.
                    width > 0 -> width -= col.alignLines( if (last == 0) width else null )

                    else -> break
                }
                last--
            }

        }
        else {
            // Fill from the left until a right aligned column is met.
            var pos = 0
            while (pos <= last ) {
                val col = cols[pos]
                when {
                    // Mirror case: a right-aligned column switches to filling from the end back to
                    // it, and it gets the remainder.
                    col.normalizedAlign() == RightAlignment -> {
                        while (last >= pos && width > 0) {
                            width -= cols[last].alignLines( if (pos == last) width else null )
                            last--
                        }
                        break
                    }

                    width > 0 -> width -= col.alignLines( if (pos == last) width else null )

                    else -> break
                }
                pos++
            }
        }

        // Only an exact fit renders: width 24 with columns reporting 10 and 14 leaves 0, while 10
        // and 12 leaves 2 and raises the exception below.
        if ( width == 0 ) {
            cols.forEach { it.resolveAlign() }
            val buff = scope.output.buffer
            // maxCellWidth pads every column to the tallest column's line count, so getLine is
            // valid for each index, and each output line joins that line of all columns side by
            // side.
            val rows = cols.maxCellWidth()
            for (index in 0..rows-1){
                cols.forEach{buff.append(it.getLine(index)) }
                buff.append('\n')
            }
            return rows
        }

        // Reaching this point means the width was not used up exactly.
        scope.raiseFormatterException("cannot fit row for locale ${scope.variables.locale}: ${scope.index}=${scope.settings}: ${scope.lineNumber - width} > ${scope.lineNumber}: $cols")
    }

    /** Create the buffer for a receipt of the given width. */
    override fun renderTemplate(receiptTemplate: FormatTemplate, width: Int ): TextFormatter.RowBuffer {
        // Example: a template with minWidth 32 rejects width 24 before any buffer exists.
        if ( width < receiptTemplate.minWidth ) {
            throw FormatterException( message = "illegal receipt width: $width < ${receiptTemplate.minWidth} chars" )
        }

        // The buffer's initial capacity is sized as rows times width.
        return TextFormatter.RowBuffer(receiptTemplate.rowCount, width)
    }


    /**
     * Shared by makeCell and makeColumn: rewrites the text and sets alignment or padding on the
     * given column in trait order, so BoldStyle then ItalicTrait turns "x" into "_*x*_".
     */
    fun applyTraits( scope: Scope<RowBuffer>, column: TextWrapper, traits: List<NamedTrait> ): TextWrapper {

        var value = column.getText()

        traits.forEach { trait ->
            // Modifiers.
            when (trait) {

                LargeTrait -> value = value.toUpperCase(scope.variables.locale)
                SmallAlignment -> value = value.toLowerCase(scope.variables.locale)
                // Bold and italic wrap the text itself here, unlike filterColumns, which puts the
                // marks in a separate column.
                BoldStyle -> value = "*$value*"
                ItalicTrait -> value = "_${value}_"

                // Adjust the column alignment.
                LeftTrait,
                    RightAlignment,
                    CentreStyle -> column.setAlign(trait)

                is UnderlineTrait,
                    is LinesTrait,
                    FillAlignment -> column.setPaddingStyle(trait)

                else -> {}
            }
        }

        // The text is set once at the end, after every trait has been seen.
        return column.setText(value)
    }

    /** Rendered text of the scope's buffer. */
    override fun create( scope: Scope<RowBuffer> ) = scope.output.buffer.toString()

    /** Text of the given column, if any. */
    override fun textOf(scope: Scope<RowBuffer>, column: TextWrapper?): String? = column?.getText()

    override fun makeCell( scope: Scope<RowBuffer>, text: String, traits: List<NamedTrait> ) = applyTraits( scope, TextWrapper(text), traits )

    override fun makeColumn(scope: Scope<RowBuffer>, nameOrValue: String, traits: List<NamedTrait> ) = applyTraits( scope, TextWrapper(nameOrValue), traits)

    /** Row buffer used to compose one or more rows into.  */
    class RowBuffer (val rows: Int, val width: Int ) {
        // Rows for the whole receipt are appended into this single builder by countColumns and
        // read back by create.
        val buffer = StringBuilder(rows * width)

        override fun toString() = "'$buffer'"
    } // RowBuffer

    override fun toString() = "TextFormatter[${formatters.keys}]"
}
