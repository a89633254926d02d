/*
 * Wraps a set of receipt bindings and a format template as a Receipt that renders itself as full
 * text, single rows, named blocks or single fields, and exports itself as string, JSON, CSV or
 * bundle output. Construction localises the bindings against the template. The plain text at the
 * template's default width and the non-alternate JSON are built once on first use and then reused.
 * All rendering goes through the companion's render, which builds a new TemplateRenderer per call.
 * Failures carry code 320 with a detailed code for the kind of lookup or formatting error.
 */
package io.renbeza.client.meta.terminal

import android.os.PersistableBundle
import io.renbeza.client.Entity
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.delegate
import io.renbeza.client.domain.Receipt
import io.renbeza.client.domain.ReceiptToken
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.TransactionState
import io.renbeza.client.domain.TransactionStates
import io.renbeza.client.localised
import io.renbeza.client.meta.dispatch.BundleOutput
import io.renbeza.client.meta.dispatch.CallbackOutput
import io.renbeza.client.meta.dispatch.CsvBuilder
import io.renbeza.client.meta.dispatch.FailureImpl
import io.renbeza.client.meta.dispatch.JsonOutput
import io.renbeza.client.meta.dispatch.OutputBuilder
import io.renbeza.client.meta.dispatch.localiseOutput
import io.renbeza.client.meta.dispatch.outputOrThrow
import io.renbeza.client.meta.dispatch.toJsonObject
import io.renbeza.client.meta.format2.BatchStatus
import io.renbeza.client.meta.format2.Bindings
import io.renbeza.client.meta.format2.FormatException
import io.renbeza.client.meta.format2.Localiser
import io.renbeza.client.meta.format2.ReceiptConfig
import io.renbeza.client.meta.format2.ReceiptFieldMapper
import io.renbeza.client.meta.format2.TemplateRenderer
import io.renbeza.client.meta.format3.FormatTemplate
import io.renbeza.client.meta.format3.StyleSet
import io.renbeza.client.meta.format4.TextFormatter
import io.renbeza.client.meta.util.formatNamed
import java.util.Objects
import kotlin.LazyThreadSafetyMode.PUBLICATION

class ReceiptImpl(requestId: String, override val entity: Entity, val acquirer: DefaultAcquirer?,
        override val store: Store2, override val scheme: Scheme, override val receiptToken: ReceiptToken,
        val data: Bindings, val receiptTemplateId: ReceiptConfig, template: FormatTemplate,
        override val posData: PersistableBundle? = null) : Receipt, CallbackOutput {

    override val requestId = requestId

    /**
     * Reads TERM through get(field), so it fails with 1100 if TERM is not a receipt field and
     * gives an empty string when nothing resolves.
     */
    val terminalId: String get() = get("TERM")

    override val locale = data.locale

    override val minWidthInChars = template.minWidth

    override val rows = template.rowCount

    /**
     * Defaults the id to "default", then appends the locale and, if set, the variant; an id
     * already ending in the locale suffix is returned as is, without the variant. Example: id
     * null, locale printing as en, variant merchant gives default-en-merchant, while id receipt-en
     * stays receipt-en.
     */
    private val templateIdLazy = lazy(PUBLICATION) {
        val templateId = receiptTemplateId.id ?: "default"
        val localeSuffix = "-$locale"
        val typePrefix = receiptTemplateId.variant?.let { "-$it" } ?: ""
        if (templateId.endsWith(localeSuffix)) templateId else "$templateId$localeSuffix$typePrefix"
    }
    override val templateId: String get() = templateIdLazy.value

    val template = template

    /**
     * Runs during construction, before any lazy text or JSON can be built, so cached renderings
     * see the localised bindings.
     */
    init {
        // The fields are read raw; the receipt localises them with its template's settings.
        data.applyTemplateFrom(Localiser.localiserFor(data.locale), template)
    }

    /**
     * REJECTED is reported as DECLINED, and any status not listed here becomes FAILED.
     */
    override val state: TransactionState get() = when (data.transactionState) {
        BatchStatus.CANCELLED -> TransactionStates.CANCELLED
        BatchStatus.DECLINED -> TransactionStates.DECLINED
        BatchStatus.REJECTED -> TransactionStates.DECLINED
        BatchStatus.PROCESSING -> TransactionStates.PROCESSING
        BatchStatus.COMPLETED -> TransactionStates.COMPLETED
        else -> TransactionStates.FAILED
    }

    /**
     * Rendered at the template's default width with "-" between blocks; format hands this back
     * only for its default-argument case.
     */
    private val textLazy = lazy(PUBLICATION) { ReceiptFormatter.formatBlocks(this, template.defaultWidth, "-") }
    val text: String get() = textLazy.value

    /**
     * Non-alternate JSON; toOutput reuses it only while posData is null.
     */
    private val jsonLazy = lazy(PUBLICATION) { ReceiptFormatter.toJson(this, false) }
    val json: String get() = jsonLazy.value

    override fun <T> buildOutput(builder: OutputBuilder<T>, alternate: Boolean, index: Int?) = ReceiptFormatter.appendReceipt(builder, this, alternate, index)

    private companion object ReceiptFormatter {

        // Writes the metadata keys in a fixed order, then a nested builder under "fields" mapping
        // every binding name in data to its entry. CSV, JSON, bundle and callback output all come
        // from here, so a key added here appears in each of them.
        fun <T> appendReceipt(builder: OutputBuilder<T>, receipt: ReceiptImpl, alternate: Boolean, index: Int? = null): OutputBuilder<T> {
            builder.append("requestId", receipt.requestId)
            builder.append("entity", receipt.entity)
            builder.append("templateId", receipt.templateId)
            builder.append("rows", receipt.rows)
            builder.append("minWidthInChars", receipt.minWidthInChars)
            builder.append("acquirer", receipt.acquirer, false, alternate)
            builder.append("locale", receipt.locale)
            builder.append("store", receipt.store, alternate = alternate)
            builder.append("scheme", receipt.scheme)
            builder.append("receiptToken", receipt.receiptToken, false)
            builder.append("posData", receipt.posData, false, alternate)
            val fieldsBuilder = builder.newBuilder()
            for (name in receipt.data) fieldsBuilder.append(name, receipt.data.getEntry(name))
            return builder.append("fields", fieldsBuilder)
        }

        // One-line summary used by toString, SHORT_STRING and alternate STRING output.
        fun toText(receipt: ReceiptImpl) = formatNamed(receipt, "Receipt",
                receipt.requestId, receipt.locale, receipt.store.id, receipt.scheme)

        fun formatBlocks(
                receipt: ReceiptImpl,
                width: Int?,
                blockSeparator: String? = null,
                vararg blocks: StyleSet) = render(receipt.template, receipt.data, width, blockSeparator, *blocks)

        fun toCsv(receipt: ReceiptImpl, alternate: Boolean, index: Int?) =
                appendReceipt(CsvBuilder(OutputTypes.CSV.localised(receipt.locale), index), receipt, alternate, index).build()

        fun toJson(receipt: ReceiptImpl, alternate: Boolean) =
                appendReceipt(JsonOutput(OutputTypes.JSON.localised(receipt.locale)), receipt, alternate, null).build()

        fun toBundle(receipt: ReceiptImpl, alternate: Boolean) =
                appendReceipt(BundleOutput(OutputTypes.BUNDLE.localised(receipt.locale)), receipt, alternate, null).build()

        // A blockSeparator that differs from the bound SEPARATOR display value is put into
        // data.copyWith() rather than the passed bindings; null or an equal value leaves data as
        // passed. With no blocks the whole template renders; otherwise each block renders in the
        // given order and the results are joined. A FormatException becomes a failure with
        // detailed code 1130.
        fun render(template: FormatTemplate, data: Bindings, width: Int?, blockSeparator: String? = null, vararg blocks: StyleSet): String {
            try {
                var data = data
                if (blockSeparator != null && blockSeparator != data.getEntry("SEPARATOR")?.display) {
                    data = data.copyWith()
                    data.putPlain("SEPARATOR", blockSeparator)
                }
                val renderer = TemplateRenderer(template, TextFormatter())
                return if (blocks.isEmpty()) with(renderer) { render(data, width) }
                else StringBuilder().apply {
                    for (block in blocks) append(renderer.render(data, width, block))
                }.toString()
            } catch (e: FormatException) {
                throw FailureImpl(code = 320, detailedCode = 1130, message = e.message, error = e).asFailureException()
            }
        }

    }

    /**
     * Hands back the cached text when width is null or the template's minimum, the store is
     * included and the separator is '-'. Otherwise it renders afresh, and without the store only
     * the body and footer blocks, in that order.
     */
    override fun format(width: Int?, includeStore: Boolean, blockSeparator: Char?): String =
            if ((width ?: template.minWidth) == template.minWidth && includeStore && blockSeparator == '-') text
            else try {
                if (includeStore) ReceiptFormatter.formatBlocks(this, width, blockSeparator?.toString())
                else ReceiptFormatter.formatBlocks(this, width, blockSeparator?.toString(),
                        FormatTemplate.BODY_BLOCK, FormatTemplate.FOOTER_BLOCK)
            } catch (e: FormatException) {
                fail(1130, e.message)
            }

    /**
     * An unknown block character fails with 1120; passing a null separator keeps whatever
     * SEPARATOR the bindings hold.
     */
    override fun get(block: Char, width: Int?): String {
        val templateBlock = FormatTemplate.blockOf(block) ?: fail(1120, "no such block: $block")
        return ReceiptFormatter.formatBlocks(this, width, null, templateBlock)
    }

    /**
     * Maps SVPA and PIN_USED to their aliases and checks the alias, or the field itself, against
     * the receipt field list, failing with 1100. The callback gets only the alias, or null when
     * there is none, so callers pass the original name themselves.
     */
    internal inline fun <T> withField(field: String, callback: (String?) -> T): T {
        // Some field names are looked up under an alias
        val alias = when (field) {
            "SVPA" -> "ATERM"
            "PIN_USED" -> "CVM_USED"
            else -> null
        }
        if (!ReceiptFieldMapper.isReceiptField(alias ?: field)) {
            FailureImpl(code = 320, detailedCode = 1100, message = "no such receipt field: $field").raiseFailureException()
        }
        return callback(alias)
    }

    override fun name(field: String) = withField(field) { data.resolveKey(field, it) }

    override fun get(field: String): String = withField(field) { data.resolveWithFallback(field, it, "") ?: "" }

    // For NETS templates, a row number whose four bytes are all equal stands for that single byte
    fun normalizeRow(row: Int): Int {
        // Example: 0x07070707 matches its low byte 7 against each of the three higher bytes and
        // returns 7, while 0x00000107 differs at the second byte and comes back unchanged. Other
        // templates always get the row as given.
        if ("NETS" == receiptTemplateId.id) {
            val actual = row.toByte()
            var rest = row ushr 8
            for (i in 0..2) {
                if (rest.toByte() != actual) {
                    return row
                }
                rest = rest ushr 8
            }
            return actual.toInt()
        }
        return row
    }

    /**
     * Renders the normalised row as a one-row template in the data's locale and drops the final
     * character of the result. The lambdas put off looking up the next row so that only the paired
     * case needs it; a missing row fails with 1110 and quotes the number the caller passed.
     */
    override fun get(row: Int, width: Int?): String {
        val rowNumber: Int = normalizeRow(row)
        val rowTemplate = template.row(rowNumber) ?: fail(1110, "no such row: $row")
        val formattedSingle = {
            ReceiptFormatter.render(FormatTemplate(data.locale, arrayOf(
                    rowTemplate)), data, width)
        }
        val formattedDouble = {
            ReceiptFormatter.render(FormatTemplate(data.locale, arrayOf(rowTemplate,
                    template.row(rowNumber + 1) ?: fail(1110, "no such row: $row"))), data, width)
        }
        // This row number renders the row together with the one after it
        return (if (row == 286331153) formattedDouble() else formattedSingle()).dropLast(1)
    }

    /**
     * JSON_OBJECT calls this method again for JSON localised like the requested type, then parses
     * the result. Cached text serves only non-alternate STRING, and cached JSON also needs posData
     * to be null. Types not listed go to outputOrThrow.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T =
            when (type.delegate()) {
                OutputTypes.STRING -> if (!alternate) text as T else ReceiptFormatter.toText(this) as T
                OutputTypes.SHORT_STRING -> ReceiptFormatter.toText(this) as T
                OutputTypes.JSON -> (if (!alternate && immutable()) json else ReceiptFormatter.toJson(this, alternate)) as T
                OutputTypes.JSON_OBJECT -> toJsonObject(toOutput(localiseOutput(OutputTypes.JSON, type), alternate, index, logLevel, tag)) as T
                OutputTypes.CSV -> ReceiptFormatter.toCsv(this, alternate, index) as T
                OutputTypes.BUNDLE -> ReceiptFormatter.toBundle(this, alternate) as T
                else -> outputOrThrow(type, this, alternate, index, logLevel, tag)
            }

    /**
     * Hash and equality both use acquirer, store, locale, scheme, data and template, so receipts
     * that differ only in requestId, entity, receiptToken or posData are equal.
     */
    override fun hashCode() = Objects.hash(acquirer, store, locale, scheme, data, template)

    override fun equals(other: Any?) = other is ReceiptImpl && (this === other
            || this.acquirer == other.acquirer && this.store == other.store && this.scheme == other.scheme && this.locale == other.locale && this.data == other.data && this.template == other.template)

    /**
     * A receipt without posData counts as immutable, which lets toOutput reuse the cached JSON.
     */
    override fun immutable() = posData == null

    override fun toString() = ReceiptFormatter.toText(this)

}

/**
 * Returns Nothing, so callers can put it after ?: for missing rows and blocks; every failure
 * raised here has code 320.
 */
private fun fail(detailedCode: Int, message: String?): Nothing =
        throw FailureImpl(code = 320, detailedCode = detailedCode, message = message).asFailureException()
