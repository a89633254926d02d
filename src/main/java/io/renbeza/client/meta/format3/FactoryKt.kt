package io.renbeza.client.meta.format3

import io.renbeza.client.meta.format2.BatchStatus
import java.util.Locale

/** Shortcut for [negatedState] without negation. */
fun state(state: String) =
    negatedState(state)

/** Return a state definition from the given [state] string. */
fun negatedState(state: String, negated: Boolean = false): StyleSet.State =
    state.trim().uppercase(Locale.US).let { state ->
        require(state.isNotEmpty()) { "!state" }
        // Any state that is not a BatchStatus constant after trimming and uppercasing falls back
        // to a plain StateKey.
        val batchStatus = try {
            BatchStatus.valueOf(state)
        } catch (ignore: Exception) {
            null
        }
        // A negated batch status is kept as a StateKey with the constant's name rather than as the
        // constant.
        when (batchStatus) {
            null -> StateKey(state, negated)
            else -> if (negated) StateKey(batchStatus.name, true) else batchStatus
        }
    }

fun block(name: String, vararg traits: Trait) =
    StyleSet(name, *traits)

/** Returns if the given [state] matches the states of [styleSet]; a null [styleSet] never matches. */
fun hasState(styleSet: StyleSet?, state: StyleSet.State?): Boolean {
    if (styleSet == null) return false
    // BatchStatus states are checked only against maskSegments and other states only against
    // states; an empty set of that kind matches everything.
    if (state is BatchStatus && styleSet.maskSegments.isEmpty()) return true
    if (state !is BatchStatus && styleSet.states.isEmpty()) return true
    // A null state matches any non-null style set.
    if (state == null) return true
    // A negated state matches only when it is absent from states.
    val set = if (state is BatchStatus) styleSet.maskSegments
    else if (state.isNegated) return state !in styleSet.states
    else styleSet.states
    return (state) in set
}

/** Return a new style set using the given [styleSet] and [states]. */
fun withStates(styleSet: StyleSet, states: Set<StyleSet.State>): StyleSet =
    StyleSet(
        styleSet.name,
        states,
        *styleSet.traits.values.toTypedArray(),
        )

/** Return a new style set using the given [styleSet] and [state]. */
fun withState(styleSet: StyleSet, state: StyleSet.State): StyleSet =
    withStates(styleSet, setOf(state))

/** Create a sequence block of the specified [block], [template] and [templates]. */
fun indexedSequence(block: StyleSet, template: Template, templates: Array<out Template>, indexed: Boolean = true): TemplateBlock =
    TemplateBlock(indexed, listOf(block, template).plus(templates.toList()))

/** Create a sequence block of the specified [block], [template] and [templates]. */
fun indexedSequence(block: StyleSet, template: Template, vararg templates: Template): TemplateBlock =
    indexedSequence(block, template, templates, true)

/** Create a sequence block of the specified [template] and [templates]. */
fun sequence(template: Template, templates: Array<out Template>, indexed: Boolean = true): TemplateBlock =
    TemplateBlock(indexed, listOf(template).plus(templates.toList()))

/** Create a sequence block of the specified [template] and [templates]. */
fun sequence(template: Template, vararg templates: Template): TemplateBlock =
    sequence(template, templates, true)

/**
 * These overloads need at least two templates, so trailing traits can still be passed as a vararg.
 */
fun templateSequence(first: Template, second: Template, vararg traits: Trait): TemplateSequence =
    TemplateSequence(listOf(first, second), *traits)

fun templateSequence(first: Template, second: Template, third: Template, vararg traits: Trait): TemplateSequence =
    TemplateSequence(listOf(first, second, third), *traits)

fun templateSequence(first: Template, second: Template, third: Template, fourth: Template, vararg traits: Trait): TemplateSequence =
    TemplateSequence(listOf(first, second, third, fourth), *traits)

fun templateSequence(first: Template, second: Template, third: Template, fourth: Template, fifth: Template, vararg traits: Trait): TemplateSequence =
    TemplateSequence(listOf(first, second, third, fourth, fifth), *traits)

/**
 * Mandatory by default: MandatoryTrait is added unless [mandatory] is false.
 */
fun charTemplate(text: Char, trait: Trait, mandatory: Boolean = true): TextTemplate =
    if (mandatory) TextTemplate(text.toString(), MandatoryTrait, trait)
    else TextTemplate(text.toString(), trait)

fun charTemplate(text: Char, mandatory: Boolean = true): TextTemplate =
    if (mandatory) TextTemplate(text.toString(), MandatoryTrait)
    else TextTemplate(text.toString())

fun textTemplate(text: CharSequence, traits: Array<out Trait>, mandatory: Boolean = true): TextTemplate =
    if (mandatory) {
        // MandatoryTrait is added only when missing; the trait map would keep one entry per name
        // anyway.
        if (MandatoryTrait in traits) TextTemplate(text, *traits)
        else TextTemplate(text, MandatoryTrait, *traits)
    } else {
        TextTemplate(text, *traits)
    }

/**
 * Differs from [optionalFieldRef] only in the boolean passed to FieldTemplate: false here, true
 * there.
 */
fun fieldRef(field: String, vararg traits: Trait): FieldTemplate =
    FieldTemplate(field, false, *traits)

fun optionalFieldRef(field: String, vararg traits: Trait): FieldTemplate =
    FieldTemplate(field, true, *traits)
