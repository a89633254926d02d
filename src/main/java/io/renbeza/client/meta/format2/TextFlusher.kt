package io.renbeza.client.meta.format2

import io.renbeza.client.meta.format3.MandatoryTrait
import io.renbeza.client.meta.format3.addTemplate
import io.renbeza.client.meta.format3.TemplateSequence
import io.renbeza.client.meta.format3.TextTemplate

/** Creates a text template from the given buffer, and then clears the buffer. */
internal class TextFlusher(
    private val buffer: StringBuilder,
    private val sequence: TemplateSequence
) : () -> Unit {

    override fun invoke() {
        // An empty buffer adds nothing, so repeated flushes never create empty templates.
        if (buffer.isNotEmpty()) {
            val templateStep = TextTemplate(buffer.toString(), MandatoryTrait)
            addTemplate(sequence, templateStep)
            // Cleared so the next text starts fresh.
            buffer.clear()
        }
    }

}
