/*
 * Resolves a receipt configuration into a FormatTemplate through a shared TemplateStore that uses
 * DefaultTemplatePolicy. The template bytes are supplied lazily by the caller. Any failure is
 * logged, and the store's fallback template is returned instead, so callers always receive a
 * template.
 */
package io.renbeza.client.meta.marshalling

import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.format2.ParseException
import io.renbeza.client.meta.format2.ReceiptConfig
import io.renbeza.client.meta.format2.TemplateStore
import io.renbeza.client.meta.format3.FormatTemplate

internal class TemplateResolver (private val log: Logger2) {
    /**
     * The store is created once per resolver and shared by all calls, which is why access to it is
     * synchronized.
     */
    private val templateCache: TemplateStore = TemplateStore(true, policy = DefaultTemplatePolicy())

    fun resolve(templateId: ReceiptConfig, template: () -> ByteArray?): FormatTemplate {
        // Locking on this instance serializes every resolve call, so two threads cannot load into
        // the same store at the same time.
        synchronized(this) {
            // The byte supplier is passed through untouched; when loading fails, the handler logs
            // the problem and returns the fallback it was given.
            return templateCache.loadFromByteSupplier(templateId, template) { e: Exception, fallback: FormatTemplate ->
                log(log, templateId, e, fallback)
            }
        }
    }


    override fun toString(): String {
        return templateCache.toString()
    }

    companion object {
        @Suppress("NAME_SHADOWING")
        private fun log(
                log: Logger2,
                templateId: ReceiptConfig,
                e: Exception,
                fallback: FormatTemplate
        ): FormatTemplate = fallback.also {
            // Level 6 is used, and the message includes both the config and the chosen fallback.
            log.log(6, e, "Receipt template cannot be used, using default: %s -> %s", templateId, fallback)
            // Parse errors get a second log line with their details, so the exact reason for
            // rejection is recorded.
            if (e is ParseException) {
                log.log(6, e.details())
            }
        }
    }
}
