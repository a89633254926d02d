/*
 * Maps a receipt configuration to one of the FormatTemplate variants. A raw id that starts with
 * TemplateConstants.TEMPLATE_PREFIX is checked first, then the provider name, and anything else
 * gets the default template.
 */
package io.renbeza.client.meta.marshalling

import io.renbeza.client.meta.format2.ReceiptConfig
import io.renbeza.client.meta.format2.TemplatePolicy
import io.renbeza.client.meta.format3.FormatTemplate

class DefaultTemplatePolicy : TemplatePolicy {

    override fun templateFor(templateId: ReceiptConfig): FormatTemplate {
        // The prefix test runs before the provider tests, so a matching raw id wins even when the
        // provider is WORLDPAY, LAVEGO or NETS. The match ignores case, and a null rawId yields
        // null, which fails `== true` and falls through to the provider checks.
        return if (templateId.rawId()?.startsWith(TemplateConstants.TEMPLATE_PREFIX, true) == true) {
            FormatTemplate.prefixedTemplate()
        } else if (templateId.provider() == "WORLDPAY"){
            FormatTemplate.worldpayTemplate()
        } else if (templateId.provider() == "LAVEGO"){
            FormatTemplate.lavegoTemplate()
        } else if (templateId.provider() == "NETS"){
            FormatTemplate.netsTemplate()
        } else{
            FormatTemplate.defaultTemplate()
        }
    }

    /**
     * Ignores its argument and always returns null.
     */
    override fun fallbackText(templateId: ReceiptConfig?): CharSequence? {
        return null
    }
}
