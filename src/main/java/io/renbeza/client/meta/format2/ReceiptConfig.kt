package io.renbeza.client.meta.format2

import java.util.Locale

/**
 * Identifies a receipt template: the payment processor it is for ([id], e.g. "NETS"), the card
 * application id as its [variant], and the [locale]. TemplateStore keys its templates by it, so ids
 * with equal parts are equal. The name follows ReceiptImpl's template id: "id-locale-variant".
 */
data class ReceiptConfig(val id: String?, val variant: String? = null, val locale: Locale? = null) {

    val name: String get() = listOfNotNull(id ?: "default", locale?.toString(), variant).joinToString("-")

    fun provider(): String? = id

    fun rawId(): String? = variant

    fun withLocale(locale: Locale?): ReceiptConfig = copy(locale = locale)

    /** The most specific id first, down to the processor alone. */
    fun permutations(): List<ReceiptConfig> =
        listOf(this, copy(variant = null), copy(locale = null), copy(variant = null, locale = null)).distinct()

    /** The processor's own id, whose template a more specific one inherits from. */
    fun fallback(): ReceiptConfig = copy(variant = null, locale = null)

    override fun toString() = name
}

fun newReceiptConfig(provider: String, locale: Locale? = null) = ReceiptConfig(provider, null, locale)

fun receiptConfigOf(processor: String?, aid: String?, locale: Locale?) = ReceiptConfig(processor, aid, locale)

fun defaultReceiptConfig() = ReceiptConfig(null)
