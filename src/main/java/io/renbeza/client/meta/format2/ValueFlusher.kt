package io.renbeza.client.meta.format2

import io.renbeza.client.meta.format3.TextTemplate
import kotlin.jvm.internal.Ref

/** Applies the buffer to the given text template, at most once. */
internal class ValueFlusher(
    private val done: Ref.ObjectRef<Int?>,
    private val position: Ref.IntRef,
    private val template: TextTemplate,
    private val buffer: StringBuilder
) : () -> Unit {

    override fun invoke() {
        // Later flushes leave text unchanged, even if the buffer has changed since.
        if (done.element == null) {
            done.element = position.element
            template.text = buffer.toString()
        }
    }

}
