/*
 * Walks the template's top-level elements once per render call and drives the Renderer in a fixed
 * order: renderTemplate and begin first; then, for each row, onTraits, makeCell per column,
 * filterColumns and countColumns; onRows after each rendered block; and create at the end. render
 * picks the blocks, renderRow merges traits and gathers cells, valueOf resolves each column's
 * text, and applyTraits runs the value traits on it. A RenderScope made per call carries the
 * current block, row, column, line count and output, which the renderer and formatter functions
 * read and update.
 */
package io.renbeza.client.meta.format2

import io.renbeza.client.meta.format3.FieldTemplate
import io.renbeza.client.meta.format3.FormatTemplate
import io.renbeza.client.meta.format3.FormatTrait
import io.renbeza.client.meta.format3.FunctionTrait
import io.renbeza.client.meta.format3.IncludeTrait
import io.renbeza.client.meta.format3.LinesTrait
import io.renbeza.client.meta.format3.LocaleTrait
import io.renbeza.client.meta.format3.LowercaseTrait
import io.renbeza.client.meta.format3.MandatoryTrait
import io.renbeza.client.meta.format3.MaskSegment
import io.renbeza.client.meta.format3.MaskStartRule
import io.renbeza.client.meta.format3.NamedTrait
import io.renbeza.client.meta.format3.OptionalStyle
import io.renbeza.client.meta.format3.PadEndRule
import io.renbeza.client.meta.format3.PadEndStyle
import io.renbeza.client.meta.format3.PadStartStyle
import io.renbeza.client.meta.format3.StyleSet
import io.renbeza.client.meta.format3.Template
import io.renbeza.client.meta.format3.TemplateBlock
import io.renbeza.client.meta.format3.TemplateSequence
import io.renbeza.client.meta.format3.TextTemplate
import io.renbeza.client.meta.format3.Trait
import io.renbeza.client.meta.format3.UppercaseTrait
import io.renbeza.client.meta.format3.VarTrait
import io.renbeza.client.meta.format3.hasState
import java.util.IllegalFormatException
import java.util.Locale

/**
 * Renders the receipt [template] with the values of a [Bindings] through [renderer].
 *
 * Blocks are rendered in order when their states match the bindings' states. A row is left out
 * when one of its fields has no value, unless the field is mandatory (then it shows empty) or
 * optional (then only its column is left out). Value traits (include, format, mask, padding, case,
 * functions, variables) are applied here in trait order; the renderer gets the named traits.
 */
class TemplateRenderer<T, O, C>(val template: FormatTemplate, val renderer: Renderer<T, O, C>) {

    /** Renders the whole template, or only the given [blocks], in [width] characters (the template's default when null). */
    fun render(data: Bindings, width: Int?, vararg blocks: StyleSet): T {
        val w = width ?: template.defaultWidth
        val scope = RenderScope(renderer.renderTemplate(template, w), data, w)
        renderer.begin(scope)
        for (element in template.templates) {
            if (element is TemplateBlock) {
                // ExecutionStat puts each block's StyleSet first; a block without one is rendered
                // with an empty style.
                val style = element.templates.firstOrNull() as? StyleSet ?: StyleSet()
                // When block names are given, only blocks whose style name is among them render,
                // and rows outside blocks are skipped by the else branch.
                if (blocks.isNotEmpty() && blocks.none { it.name == style.name }) continue
                // A block must match both the transaction state and the bindings' state.
                if (!hasState(style, data.transactionState) || !hasState(style, data.state)) continue
                scope.style = style
                scope.settings = element
                val traits = style.traits.values.toList()
                var nonEmptyRows = 0
                for (row in element.templates) {
                    // The style element is skipped by identity; nonEmptyRows counts only the rows
                    // that wrote at least one line.
                    if (row !== style && renderRow(scope, row, traits)) nonEmptyRows++
                }
                // Called for every block that passed the filters, with 0 when all its rows were
                // left out.
                renderer.onRows(scope, named(traits), nonEmptyRows)
            } else if (blocks.isEmpty()) {
                // Resets the style so that a previous block's style does not apply to rows outside
                // blocks.
                scope.style = StyleSet()
                renderRow(scope, element, emptyList())
            }
        }
        return renderer.create(scope)
    }

    /** Renders one row; returns whether it wrote any line. */
    private fun renderRow(scope: RenderScope, row: Template, inherited: List<Trait>): Boolean {
        val columns = if (row is TemplateSequence) row.templates else listOf(row)
        // The row's own traits win over the block's of the same name.
        val traits = LinkedHashMap<String, Trait>().apply {
            // A row trait that replaces a block trait keeps the block trait's place in the order;
            // the row's new traits come after the block's.
            inherited.forEach { put(it.name, it) }
            if (row is TemplateSequence) putAll(row.traits)
        }.values.toList()
        // index counts every row reached, including those left out below.
        scope.index++
        scope.layout = row as? TemplateSequence ?: TemplateSequence(listOf(row))
        scope.columnCount = columns.size
        // Include traits are checked against an empty value, and only among the row's own traits;
        // a failing one leaves the row out before the renderer sees it.
        if (row is TemplateSequence && !included(scope, row.traits.values, "")) return false
        val rowTraits = named(traits)
        renderer.onTraits(scope, rowTraits)
        val cells = ArrayList<C>(columns.size)
        for (column in columns) {
            // A missing column aborts the row: the cells made so far are dropped, and no lines are
            // counted.
            val text = valueOf(scope, column) ?: return false
            if (text === SKIP) continue
            // Each cell gets only its column's named traits; the row's named traits go to onTraits
            // and filterColumns.
            cells += renderer.makeCell(scope, text, named(column.traits.values))
        }
        val lines = renderer.countColumns(scope, renderer.filterColumns(scope, cells, rowTraits, 0))
        scope.lineNumber += lines
        return lines > 0
    }

    /** The text a column shows; null leaves the row out, [SKIP] the column. */
    private fun valueOf(scope: RenderScope, column: Template): String? {
        scope.node = column
        val raw: String? = when (column) {
            is TextTemplate -> column.text.also { scope.text = column }
            is FieldTemplate -> scope.variables.resolve(column).also { scope.formatOptions = column }
            is TemplateSequence -> {
                val parts = StringBuilder()
                for (part in column.templates) {
                    // A missing part that is neither mandatory nor optional makes the whole
                    // sequence missing, and the sequence's own traits then decide.
                    val text = valueOf(scope, part) ?: return missing(column)
                    if (text !== SKIP) parts.append(text)
                }
                parts.toString()
            }
            else -> ""
        }
        // Only fields count as missing when empty, so an empty text column is kept; a missing
        // value returns before the traits, so a mandatory empty field is neither padded nor
        // formatted.
        if (raw == null || raw.isEmpty() && column is FieldTemplate) return missing(column)
        return applyTraits(scope, column, raw)
    }

    private fun missing(column: Template): String? = when {
        // Mandatory is checked first, so a column with both traits shows empty rather than being
        // skipped.
        column.containsTrait(MandatoryTrait) -> ""
        column.containsTrait(OptionalStyle) -> SKIP
        else -> null
    }

    private fun included(scope: RenderScope, traits: Collection<Trait>, value: String) =
        traits.none { it is IncludeTrait && !it.value.matches(scope.variables, value) }

    /** Applies the value traits of [column] to [value], in trait order. */
    private fun applyTraits(scope: RenderScope, column: Template, value: String): String {
        var text = value
        // Starts at the bindings' locale; a LocaleTrait changes it only for the traits sorted
        // after it.
        var locale: Locale = scope.variables.locale
        for (trait in column.traits.values.sorted()) {
            when (trait) {
                is LocaleTrait -> locale = trait.value
                is IncludeTrait -> if (!trait.value.matches(scope.variables, text)) return SKIP
                is FormatTrait -> text = try {
                    // The value is the single string argument: '%8s' on '12.50' gives '   12.50',
                    // while '%d' fails because a String is not an integer, and the
                    // IllegalFormatException becomes a FormatterException.
                    String.format(locale, trait.value, text)
                } catch (e: IllegalFormatException) {
                    scope.raiseFormatterException("illegal format '${trait.value}' for ${scope.node}", e)
                }
                is MaskStartRule -> text = mask(text, trait.mask)
                is PadStartStyle -> text = text.padStart(trait.padSpec.width, trait.padSpec.mask ?: ' ')
                is PadEndStyle -> text = text.padEnd(trait.padSpec.width, trait.padSpec.mask ?: ' ')
                is PadEndRule -> text = text.padEnd(trait.mask.width, trait.mask.mask ?: ' ')
                is UppercaseTrait -> text = text.uppercase(locale)
                is LowercaseTrait -> text = text.lowercase(locale)
                is LinesTrait -> text = text.replace(trait.value, "\n")
                is FunctionTrait -> for (name in trait.value) {
                    // Functions run in the listed order, each on the text so far; value, the text
                    // before any trait ran, is passed as well.
                    val function = renderer.formatters[name]
                        ?: scope.raiseFormatterException("no such function: $name in ${scope.node}")
                    text = function.transform(scope, text, value)
                }
                is VarTrait -> scope.variables.putField(trait, text)
                else -> {}
            }
        }
        return text
    }

    /** Masks all but the last [MaskSegment.width] characters. */
    private fun mask(text: String, segment: MaskSegment): String {
        // With width 4, '1234 5678 9012 3456' has 19 characters, so the first 15 are masked except
        // the 3 spaces, which puts the mask character in 12 places and keeps '3456'; text no
        // longer than width is returned unchanged.
        val masked = text.length - segment.width
        if (masked <= 0) return text
        val mask = segment.mask ?: MaskSegment.MASK_CHAR
        return buildString {
            for (i in text.indices) append(if (i < masked && !text[i].isWhitespace()) mask else text[i])
        }
    }

    /**
     * Only NamedTrait traits reach the renderer, and they are sorted; the value traits are handled
     * here.
     */
    private fun named(traits: Collection<Trait>): List<NamedTrait> = traits.filterIsInstance<NamedTrait>().sorted()

    private inner class RenderScope(override var output: O, override val variables: Bindings, width: Int) : Renderer.Scope<O> {
        override var formatOptions: FieldTemplate = FieldTemplate("", true)
        override var columnCount: Int = 0
        override var style: StyleSet = StyleSet()
        // Starts at -1 so that the first row, after the increment in renderRow, has index 0.
        override var index: Int = -1
        override var layout: TemplateSequence = TemplateSequence()
        override var settings: TemplateBlock = TemplateBlock(false, emptyList())
        override var lineNumber: Int = 0
        override val entries: List<Bindings.Entry> get() = variables.keys.mapNotNull(variables::getEntry)
        override val rowCount: Int get() = template.rowCount
        override val label: String get() = SKIP
        override var node: Template? = null
        override var text: TextTemplate? = null
        val width = width

        override fun raiseFormatterException(message: String?, cause: Throwable?): Nothing =
            throw FormatterException(message ?: "cannot render ${node ?: template} in $width chars", cause)

        // The renderer replaces the output here; create in render gets whatever was emitted last.
        override fun emit(value: O) {
            output = value
        }
    }

    override fun toString() = "$renderer:$template"

    /**
     * SKIP is compared by identity (===), so only this instance marks a skipped column, not a
     * bound value that holds the same NUL character.
     */
    private companion object {
        /** Marks a column left out; no text holds it. */
        val SKIP = String(charArrayOf('\u0000'))
    }
}
