/*
 * Turns template text into a FormatTemplate in one pass. parse makes a fresh Parse for each call,
 * and its run walks the text line by line, handing each line to setting, blockHeader or row; row
 * and blockHeader use traits and trait for every <...> list. A Parse holds all the state of one
 * pass: the collected settings, the top-level templates, the block being filled, and the
 * closeBlock action that moves that block into templates. blockHeader must therefore close the
 * previous block before opening its own, and run must close the last one. Every error leaves
 * through fail as a ParseException with offsets into the whole text.
 */
package io.renbeza.client.meta.format2

import io.renbeza.client.meta.format3.BoldStyle
import io.renbeza.client.meta.format3.CentreStyle
import io.renbeza.client.meta.format3.FieldTemplate
import io.renbeza.client.meta.format3.FillAlignment
import io.renbeza.client.meta.format3.FormatTemplate
import io.renbeza.client.meta.format3.FormatTrait
import io.renbeza.client.meta.format3.FunctionTrait
import io.renbeza.client.meta.format3.IncludeTrait
import io.renbeza.client.meta.format3.ItalicTrait
import io.renbeza.client.meta.format3.LargeTrait
import io.renbeza.client.meta.format3.LeftTrait
import io.renbeza.client.meta.format3.LinesTrait
import io.renbeza.client.meta.format3.LocaleTrait
import io.renbeza.client.meta.format3.LowercaseTrait
import io.renbeza.client.meta.format3.MandatoryTrait
import io.renbeza.client.meta.format3.MaskStartRule
import io.renbeza.client.meta.format3.MergeRule
import io.renbeza.client.meta.format3.OptionalStyle
import io.renbeza.client.meta.format3.PadEndStyle
import io.renbeza.client.meta.format3.PadStartStyle
import io.renbeza.client.meta.format3.RightAlignment
import io.renbeza.client.meta.format3.SmallAlignment
import io.renbeza.client.meta.format3.StyleSet
import io.renbeza.client.meta.format3.Template
import io.renbeza.client.meta.format3.TemplateBlock
import io.renbeza.client.meta.format3.TemplateSequence
import io.renbeza.client.meta.format3.TextTemplate
import io.renbeza.client.meta.format3.Trait
import io.renbeza.client.meta.format3.UnderlineTrait
import io.renbeza.client.meta.format3.UnknownTrait
import io.renbeza.client.meta.format3.UppercaseTrait
import io.renbeza.client.meta.format3.VarTrait
import io.renbeza.client.meta.format3.addTemplate
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

/**
 * Parses receipt template text into a [FormatTemplate]. With [keepParsedRows] a text parsed once
 * is not parsed again.
 *
 * The text is read line by line:
 * - blank lines and lines starting with `#` are skipped;
 * - `@name=value` sets `minwidth`, `width`, `locale`, `date` and `time` (a style or pattern),
 *   `currency` (0 none, 1 code, 2 symbol) or `parent` (the processor the template stands in for);
 * - `[NAME]` or `[NAME:STATE,!STATE]` starts a block, optionally followed by `<traits>`;
 * - any other line is a row of columns: plain text, `{FIELD}` (its value) or `{FIELD:name}` (its
 *   name); `<traits>` after a column apply to it, `<traits>` at the start of the line to the row.
 *   `\` makes the next character plain text.
 *
 * Traits are separated by ',' and written `name` or `name=value` (see [Trait]).
 */
class ExecutionStat @JvmOverloads constructor(val keepParsedRows: Boolean = false) {

    /**
     * Parsed templates keyed by their full text; written only when keepParsedRows is set, so
     * without it the map stays empty.
     */
    private val parsed = ConcurrentHashMap<String, FormatTemplate>()

    /** Parses [recipe]; null when it holds no rows. [name] names the template in errors. */
    fun parse(recipe: CharSequence, name: String?): FormatTemplate? {
        val text = recipe.toString()
        // A cached template is returned as it is, so every caller with the same text gets the same
        // instance.
        if (keepParsedRows) parsed[text]?.let { return it }
        // Only non-null results are cached, so a text with no rows is parsed again at each call;
        // two threads parsing the same new text at once both parse it, and the last put wins.
        return Parse(text, name).run()?.also { if (keepParsedRows) parsed[text] = it }
    }

    /**
     * Shows how many texts are cached; this is always 0 when keepParsedRows is false.
     */
    override fun toString() = "ExecutionStat[${parsed.size}]"

    /**
     * One Parse is made per parse call and used once, so its fields never carry over between
     * texts.
     */
    private class Parse(val text: String, val name: String?) {
        var minWidth = FormatTemplate.DEFAULT_MIN_WIDTH
        var width: Int? = null
        var locale: Locale? = null
        var date: Any? = null
        var time: Any? = null
        var currency: Int? = null
        var parent: ReceiptConfig? = null
        val templates = ArrayList<Template>()
        /**
         * The rows of the open block, whose first element is the block's StyleSet; null outside a
         * block, where rows go straight to templates.
         */
        var block: MutableList<Template>? = null
        /**
         * Moves the open block into templates; a no-op while no block is open, and reset to one
         * after it runs, so a later call does not add the block again.
         */
        var closeBlock: () -> Unit = {}
        /**
         * Start offset of the line, or of the field, being parsed; passed to the helpers built in
         * blockHeader and row.
         */
        val position = Ref.IntRef()

        fun run(): FormatTemplate? {
            var start = 0
            // Uses <= so the part after the last newline is read even when it is empty: text
            // ending in a newline ends with one skipped empty line, and empty text gives one empty
            // line and a null result.
            while (start <= text.length) {
                var end = text.indexOf('\n', start)
                if (end == -1) end = text.length
                // trimEnd('\r') accepts CRLF line ends; row gets the untrimmed line, so leading
                // spaces in a row stay part of its text, while settings and headers get the
                // trimmed one.
                val line = text.substring(start, end).trimEnd('\r')
                val trimmed = line.trim()
                position.element = start
                when {
                    trimmed.isEmpty() || trimmed.startsWith("#") -> {}
                    trimmed.startsWith("@") -> setting(trimmed, start, end)
                    trimmed.startsWith("[") -> blockHeader(trimmed, start, end)
                    else -> (block ?: templates).add(row(line, start, end))
                }
                start = end + 1
            }
            // Adds the last open block; without this call a final block would be lost.
            closeBlock()
            // A block header alone counts here, since its block holds its style and was added by
            // closeBlock.
            if (templates.isEmpty()) return null
            return FormatTemplate(locale, templates.toTypedArray(), parent, minWidth, width ?: minWidth, date, time,
                currency?.let { Localiser.DisplayStyle(it) })
        }

        /**
         * Prefixes name when given, e.g. 'receipt: missing ']''; the ParseException gets the whole
         * text and the start and end offsets within it.
         */
        fun fail(message: String, start: Int, end: Int, context: Any?): Nothing =
            throw ParseException(if (name == null) message else "$name: $message", text, start, end, context)

        fun setting(line: String, start: Int, end: Int) {
            val eq = line.indexOf('=')
            // fail never returns, so eq is a real index from here on.
            if (eq == -1) fail("missing '=' in setting", start, end, line)
            val value = line.substring(eq + 1).trim()
            try {
                // The key is everything between '@' and the first '=', trimmed and lowercased, and
                // the value is the trimmed rest: '@ Width = 32' sets width to 32, '@date=dd.MM'
                // keeps the pattern as a string.
                when (line.substring(1, eq).trim().lowercase(Locale.US)) {
                    "minwidth" -> minWidth = value.toInt()
                    "width" -> width = value.toInt()
                    "locale" -> locale = Locale.forLanguageTag(value.replace('_', '-'))
                    "date" -> date = value.toIntOrNull() ?: value
                    "time" -> time = value.toIntOrNull() ?: value
                    "currency" -> currency = value.toInt()
                    "parent" -> parent = newReceiptConfig(value)
                    else -> fail("unknown setting", start, end, line)
                }
            } catch (e: NumberFormatException) {
                // Catches the toInt calls of minwidth, width and currency; the ParseException from
                // the unknown-setting branch is not a NumberFormatException and passes through.
                fail("illegal number '$value'", start, end, line)
            }
        }

        fun blockHeader(line: String, start: Int, end: Int) {
            // Closing first keeps blocks in text order and stops the previous block's rows from
            // going into this one.
            closeBlock()
            val close = line.indexOf(']')
            if (close == -1) fail("missing ']'", start, end, line)
            val rest = line.substring(close + 1).trim()
            // Traits count only when '<' comes first after ']' once trimmed, as in '[TOTAL]
            // <bold>'; any other text after ']' is ignored.
            val traits = if (rest.startsWith("<")) traits(rest, 0, start, end).second else emptyList()
            val style = StyleSet(null, *traits.toTypedArray())
            val done = Ref.ObjectRef<Int?>()
            val rawName = Ref.ObjectRef<String?>()
            val buffer = StringBuilder()
            // Splits the bracket text at its first ':': '[TOTAL:COMPLETED,!DECLINED]' gives
            // rawName 'TOTAL' and buffer 'COMPLETED,!DECLINED'; without ':' rawName stays null and
            // buffer holds the whole text.
            for (c in line.substring(1, close)) {
                if (c == ':' && rawName.element == null) {
                    rawName.element = buffer.toString().trim()
                    buffer.clear()
                } else buffer.append(c)
            }
            BlockInitializer(done, position, rawName, buffer, text, start, end, style).invoke()
            // The style goes first among the rows: TemplateRenderer.render reads a block's first
            // element as its StyleSet and skips it as a row.
            val rows = mutableListOf<Template>(style)
            block = rows
            // The action captures this block's own rows list, so it adds exactly this block; it
            // then clears block and turns closeBlock into a no-op.
            closeBlock = OnceRunner(Ref.ObjectRef(), position) {
                templates.add(TemplateBlock(true, rows))
                block = null
                closeBlock = {}
            }
        }

        fun row(line: String, start: Int, end: Int): Template {
            var i = 0
            var rowTraits = emptyList<Trait>()
            // Row traits are read only when '<' is the very first character of the untrimmed line;
            // anywhere else '<...>' styles the text before it.
            if (line.startsWith("<")) {
                val (next, traits) = traits(line, 0, start, end)
                rowTraits = traits
                i = next
            }
            val row = TemplateSequence(emptyList(), *rowTraits.toTypedArray())
            val buffer = StringBuilder()
            // flushText is called before each field and once at the end of the line, so plain text
            // and fields keep their order.
            val flushText = TextFlusher(buffer, row)
            while (i < line.length) {
                val c = line[i]
                when {
                    // A backslash takes the next character as text, so '\{' shows a brace; a
                    // backslash at the end of the line has no next character and is kept as it is.
                    c == '\\' && i + 1 < line.length -> {
                        buffer.append(line[i + 1])
                        i += 2
                    }
                    c == '{' -> {
                        flushText()
                        // The first '}' ends the field; backslash escapes are not read inside the
                        // braces.
                        val close = line.indexOf('}', i)
                        if (close == -1) fail("missing '}'", start + i, end, line)
                        val field = FieldTemplate("", true)
                        val rawName = Ref.ObjectRef<String?>()
                        val spec = StringBuilder()
                        // Splits at the first ':' as block headers do: '{AMOUNT:name}' gives
                        // rawName 'AMOUNT' and spec 'name', while '{AMOUNT}' leaves rawName null
                        // and spec 'AMOUNT'.
                        for (f in line.substring(i + 1, close)) {
                            if (f == ':' && rawName.element == null) {
                                rawName.element = spec.toString().trim()
                                spec.clear()
                            } else spec.append(f)
                        }
                        // Without ':' the whole spec is trimmed in place, so '{ AMOUNT }' gives
                        // 'AMOUNT'.
                        if (rawName.element == null) spec.trim().let { spec.setLength(0); spec.append(it) }
                        position.element = start + i
                        FieldSpecifierSetter(Ref.ObjectRef(), position, rawName, field, spec, text, start + i, start + close + 1).invoke()
                        // '{}' or '{ }' leaves no name and fails over the field's span.
                        if (field.fieldName.isBlank()) fail("missing field name", start + i, start + close + 1, field)
                        i = close + 1
                        // Field traits must follow '}' directly; '{AMOUNT} <right>' instead gives
                        // right to a text column holding the space.
                        if (i < line.length && line[i] == '<') {
                            val (next, traits) = traits(line, i, start, end)
                            // Traits are stored by name, so a later trait of the same name
                            // replaces an earlier one.
                            traits.forEach { field.traits[it.name] = it }
                            i = next
                        }
                        addTemplate(row, field)
                    }
                    c == '<' -> {
                        // Traits of the text before them.
                        val (next, traits) = traits(line, i, start, end)
                        // The text column is mandatory and gets the traits; the pending text is
                        // handed to ValueFlusher and then cleared, so the next flushText does not
                        // add it again.
                        val template = TextTemplate(MandatoryTrait, *traits.toTypedArray())
                        ValueFlusher(Ref.ObjectRef(), position, template, buffer).invoke()
                        buffer.clear()
                        addTemplate(row, template)
                        i = next
                    }
                    else -> {
                        buffer.append(c)
                        i++
                    }
                }
            }
            flushText()
            // A row of one column with no row traits is stored as that column alone;
            // TemplateRenderer.renderRow wraps such a column back into a one-column layout.
            return if (row.templates.size == 1 && row.traits.isEmpty()) row.templates[0] else row
        }

        /** Reads `<trait,...>` from [from]; returns the index after it and the traits. */
        fun traits(line: String, from: Int, start: Int, end: Int): Pair<Int, List<Trait>> {
            // Expects line[from] to be '<'; the first '>' ends the list, so a trait value can hold
            // neither '>' nor ','.
            val close = line.indexOf('>', from)
            if (close == -1) fail("missing '>'", start + from, end, line)
            // Empty entries are dropped: '<bold,,right>' gives two traits.
            val traits = line.substring(from + 1, close).split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { spec ->
                try {
                    trait(spec)
                } catch (e: IllegalArgumentException) {
                    // Any IllegalArgumentException a trait raises for its value is reported as a
                    // ParseException over the whole '<...>' span.
                    fail("illegal trait '$spec': ${e.message}", start + from, start + close + 1, line)
                }
            }
            return close + 1 to traits
        }

        fun trait(spec: String): Trait {
            val eq = spec.indexOf('=')
            // The name is lowercased, so 'BOLD' and 'bold' match; the value is kept as it was
            // written.
            val traitName = (if (eq == -1) spec else spec.substring(0, eq)).trim().lowercase(Locale.US)
            val value = if (eq == -1) null else spec.substring(eq + 1).trim()
            // Flag traits are chosen by name alone and ignore any value, so 'bold=no' is still
            // bold; the spelling 'center' also gives CentreStyle.
            return when (traitName) {
                Trait.bold -> BoldStyle
                Trait.italic -> ItalicTrait
                Trait.large -> LargeTrait
                Trait.small -> SmallAlignment
                Trait.uppercase -> UppercaseTrait
                Trait.lowercase -> LowercaseTrait
                Trait.left -> LeftTrait
                Trait.right -> RightAlignment
                Trait.centre, "center" -> CentreStyle
                Trait.fill -> FillAlignment
                Trait.merge -> MergeRule
                Trait.optional -> OptionalStyle
                Trait.mandatory -> MandatoryTrait
                else -> when {
                    // A valued trait name written without '=' becomes an UnknownTrait with a null
                    // value instead of failing, and names matching no trait are kept as
                    // UnknownTrait with their value.
                    value == null -> UnknownTrait(traitName, null)
                    traitName == Trait.underline -> UnderlineTrait(value)
                    // The value is what the renderer later turns into line breaks; the two
                    // characters backslash and n in it stand for a real newline.
                    traitName == Trait.split -> LinesTrait(value.replace("\\n", "\n"))
                    traitName == Trait.padStart -> PadStartStyle(value)
                    traitName == Trait.padEnd -> PadEndStyle(value)
                    traitName == Trait.maskStart -> MaskStartRule(value)
                    traitName == Trait.format -> FormatTrait(value)
                    // Function names are separated by ';', since ',' already separates traits:
                    // 'a;b' gives [a, b], applied in that order.
                    traitName == Trait.fun_ -> FunctionTrait(value.split(';'))
                    traitName == Trait.locale -> LocaleTrait(value)
                    traitName == Trait.include -> IncludeTrait(value)
                    traitName == Trait.vari -> VarTrait(value)
                    else -> UnknownTrait(traitName, value)
                }
            }
        }
    }
}
