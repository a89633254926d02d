package io.renbeza.client.meta.format2

import io.renbeza.client.meta.format3.FieldTemplate
import java.util.Locale
import kotlin.jvm.internal.Ref

/** Sets a field specifier on flush. */
internal class FieldSpecifierSetter(
    private val done: Ref.ObjectRef<Int?>,
    private val position: Ref.IntRef,
    private val rawName: Ref.ObjectRef<String?>,
    private val field: FieldTemplate,
    private val buffer: StringBuilder,
    private val sequence: CharSequence,
    private val start: Int,
    private val end: Int
) : () -> Unit {

    override fun invoke() {
        // Only the first flush applies. A failed specifier still leaves done set.
        if (done.element == null) {
            // 1. Mark as done at the current position.
            done.element = position.element
            // 2. Parse specifier. If input wrong, we will throw ParseException here.
            val pname = rawName.element
            val byValue: Boolean
            if (pname != null) {
                // The name is applied before the specifier is checked.
                field.fieldName = pname
                // A fixed locale keeps case folding the same under any default locale, so "VALUE"
                // matches "value".
                val specifier = buffer.toString().lowercase(Locale.US)
                byValue = when (specifier) {
                    "n", "name" -> false
                    "v", "val", "value" -> true
                    else -> throw ParseException("'$specifier' is illegal field specifier", sequence, start, end, field)
                }
            } else {
                // Without a separate name, the whole buffer is the name.
                field.fieldName = buffer.toString()
                byValue = true // Default value.
            }
            // 3. Apply to the field workspace.
            field.byValue = byValue
        }
    }

}
