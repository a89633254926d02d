package io.renbeza.client.meta.format3

/** A sequence of [templates] rendered as one block; rows are numbered when [indexed]. */
class TemplateBlock(val indexed: Boolean, templates: List<Template>) : TemplateSequence(templates) {

    override fun toString(): String = (if (indexed) "#" else "") + super.toString()
}
