package io.renbeza.client.meta.format2

import io.renbeza.client.meta.format3.FormatTemplate

/** Where a [TemplateStore] gets templates it doesn't hold: their text, or a built template. */
fun interface TemplatePolicy {

    /** The text of the template [templateId], or null. */
    fun fallbackText(templateId: ReceiptConfig?): CharSequence?

    /** A built template for [templateId], or null. */
    fun templateFor(templateId: ReceiptConfig): FormatTemplate? = null

    /** Drops what the policy keeps. */
    fun clear() {}
}
