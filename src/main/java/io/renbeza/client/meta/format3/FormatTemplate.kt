package io.renbeza.client.meta.format3

import io.renbeza.client.meta.format2.Localiser
import io.renbeza.client.meta.format2.ParseUtil
import io.renbeza.client.meta.format2.ReceiptConfig
import java.util.Locale
import java.util.Objects

/**
 * A whole receipt template: its [templates] are blocks ([TemplateBlock], whose first element is the
 * block's [StyleSet] and the rest its rows) or plain rows. A row is a [TemplateSequence] of columns
 * or a single column. [minWidth] is the narrowest width in characters the template renders in,
 * [defaultWidth] the width used when none is given. [locale], [dateFormatOrPattern],
 * [timeFormatOrPattern] and [dateStyle] override the localiser's settings; [parent] names the
 * template this one stands in for.
 */
class FormatTemplate @JvmOverloads constructor(
    val locale: Locale?,
    templates: Array<out Template>,
    val parent: ReceiptConfig? = null,
    val minWidth: Int = DEFAULT_MIN_WIDTH,
    val defaultWidth: Int = minWidth,
    val dateFormatOrPattern: Any? = null,
    val timeFormatOrPattern: Any? = null,
    val dateStyle: Localiser.DisplayStyle? = null,
) : TemplateSequence(templates.asList()) {

    /** The rows of all blocks, in order. */
    val rowList: List<Template>
        get() = templates.flatMap { if (it is TemplateBlock) it.templates.filterNot { row -> row is StyleSet } else listOf(it) }

    /** The number of rows over all blocks. */
    val rowCount: Int get() = rowList.size

    /** The row with the given index (0 is the first), or null. */
    fun row(index: Int): Template? = rowList.getOrNull(index)

    /** All field templates of this template, in order. */
    fun fields(): List<FieldTemplate> = collectFields(this, ArrayList())

    /** Canonical names of all fields this template shows. */
    val fieldNames: Set<String>
        get() = fields().mapTo(LinkedHashSet()) { ParseUtil.canonicalKey(it.fieldName) }

    /** The same template standing in for the template [parent]. */
    fun inherit(parent: ReceiptConfig): FormatTemplate =
        FormatTemplate(locale, templates.toTypedArray(), parent, minWidth, defaultWidth,
            dateFormatOrPattern, timeFormatOrPattern, dateStyle)

    override fun equals(other: Any?): Boolean = other is FormatTemplate && (other === this
            || super.equals(other) && locale == other.locale && parent == other.parent && minWidth == other.minWidth
            && defaultWidth == other.defaultWidth && dateFormatOrPattern == other.dateFormatOrPattern
            && timeFormatOrPattern == other.timeFormatOrPattern && dateStyle == other.dateStyle)

    override fun hashCode(): Int = Objects.hash(super.hashCode(), locale, parent, minWidth)

    override fun toString(): String = "${parent ?: ""}[$locale:$minWidth]" + super.toString()

    companion object {

        /** The narrowest width of the built-in templates. */
        const val DEFAULT_MIN_WIDTH = 24

        /** The block holding the store's details. */
        @JvmField
        val HEADER_BLOCK = StyleSet("HEADER")

        /** The block holding the transaction's details. */
        @JvmField
        val BODY_BLOCK = StyleSet("BODY")

        /** The block closing the receipt. */
        @JvmField
        val FOOTER_BLOCK = StyleSet("FOOTER")

        /** The block named by its first letter: 'H'eader, 'B'ody or 'F'ooter; null for others. */
        @JvmStatic
        fun blockOf(block: Char): StyleSet? = when (block.uppercaseChar()) {
            'H' -> HEADER_BLOCK
            'B' -> BODY_BLOCK
            'F' -> FOOTER_BLOCK
            else -> null
        }

        private fun collectFields(template: Template, into: MutableList<FieldTemplate>): List<FieldTemplate> {
            when (template) {
                is FieldTemplate -> into += template
                is TemplateSequence -> template.templates.forEach { collectFields(it, into) }
                else -> {}
            }
            return into
        }

        private fun value(field: String, vararg traits: Trait) = FieldTemplate(field, true, *traits)

        private fun name(field: String, vararg traits: Trait) = FieldTemplate(field, false, *traits)

        /** A value shown when bound; its row stays when it isn't. */
        private fun optional(field: String, vararg traits: Trait) = FieldTemplate(field, true, OptionalStyle, *traits)

        /** A row with the field's name on the left and its value on the right; left out when the field is not bound. */
        private fun pair(field: String, vararg traits: Trait) =
            templateSequence(name(field), value(field, RightAlignment), *traits)

        private fun separator() = value("SEPARATOR", FillAlignment, MandatoryTrait)

        private fun header(vararg extra: Template) = TemplateBlock(false, listOf(
            block(HEADER_BLOCK.name, CentreStyle),
            value("STORE_NAME", BoldStyle),
            value("STORE_ADDRESS"),
            templateSequence(value("STORE_ZIP"), textTemplate(" ", arrayOf()), value("STORE_CITY"), MergeRule),
            value("STORE_PHONE"),
            value("STORE_REGISTRATION"),
            *extra,
            separator(),
        ))

        private fun body(vararg rows: Template) = TemplateBlock(true, listOf(
            block(BODY_BLOCK.name),
            templateSequence(optional("DATE"), optional("TIME", RightAlignment)),
            *rows,
            separator(),
        ))

        private fun footer(vararg rows: Template) = TemplateBlock(false, listOf(
            block(FOOTER_BLOCK.name, CentreStyle),
            value("STATE", BoldStyle, UppercaseTrait),
            *rows,
            value("COPY"),
        ))

        private fun amounts() = arrayOf(
            pair("AMOUNT"),
            pair("AMOUNT_TIP"),
            pair("AMOUNT_CASHBACK"),
            pair("AMOUNT_TOTAL", BoldStyle),
        )

        /** The template of receipts without a processor of their own. */
        @JvmStatic
        fun defaultTemplate(): FormatTemplate = FormatTemplate(null, arrayOf(
            header(),
            body(
                pair("TERM"),
                pair("MERCHANT_ID"),
                pair("TRANSACTION_TYPE"),
                templateSequence(optional("SCHEME"), optional("PAN", RightAlignment, MaskStartRule(4))),
                pair("AID"),
                *amounts(),
                pair("CVM_USED"),
                pair("AUTH_CODE"),
                pair("REFERENCE"),
            ),
            footer(),
        ))

        /** The template of receipts whose template id carries the template prefix: the plain rows the host sent. */
        @JvmStatic
        fun prefixedTemplate(): FormatTemplate = FormatTemplate(null, arrayOf(
            header(),
            body(
                pair("TERM"),
                pair("TRANSACTION_TYPE"),
                value("TEXT", LinesTrait("\n")),
                *amounts(),
            ),
            footer(),
        ))

        /** The template of Worldpay receipts. */
        @JvmStatic
        fun worldpayTemplate(): FormatTemplate = FormatTemplate(null, arrayOf(
            header(pair("MERCHANT_ID")),
            body(
                pair("TERM"),
                pair("TRANSACTION_TYPE"),
                value("CARD_NAME"),
                value("PAN", MaskStartRule(4)),
                pair("ENTRY_MODE"),
                pair("AID"),
                *amounts(),
                pair("CVM_USED"),
                pair("AUTH_CODE"),
                pair("RESPONSE_CODE"),
                pair("STAN"),
            ),
            footer(),
        ))

        /** The template of Lavego receipts. */
        @JvmStatic
        fun lavegoTemplate(): FormatTemplate = FormatTemplate(null, arrayOf(
            header(),
            body(
                value("TRANSACTION_TYPE", BoldStyle, CentreStyle),
                pair("TERM"),
                pair("STAN"),
                pair("BATCH"),
                templateSequence(optional("CARD_NAME"), optional("PAN", RightAlignment, MaskStartRule(4))),
                pair("AID"),
                *amounts(),
                pair("AUTH_CODE"),
                pair("RESPONSE_CODE"),
                pair("CVM_USED"),
            ),
            footer(),
        ))

        /** The template of NETS receipts. */
        @JvmStatic
        fun netsTemplate(): FormatTemplate = FormatTemplate(null, arrayOf(
            header(),
            body(
                templateSequence(optional("TERM"), optional("ATERM", RightAlignment)),
                templateSequence(optional("CARD_NAME"), optional("PAN", RightAlignment, MaskStartRule(4))),
                pair("AID"),
                pair("TVR"),
                pair("TSI"),
                pair("TRANSACTION_TYPE"),
                *amounts(),
                pair("CVM_USED"),
                templateSequence(optional("STAN"), optional("AUTH_CODE", RightAlignment)),
                pair("RESPONSE_CODE"),
                pair("REFERENCE"),
            ),
            footer(),
        ))
    }
}
