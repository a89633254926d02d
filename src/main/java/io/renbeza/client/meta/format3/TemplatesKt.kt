package io.renbeza.client.meta.format3

/** Appends [template] to the templates of [sequence]. */
fun addTemplate(sequence: TemplateSequence, template: Template) {
    sequence.templates.add(template)
}
