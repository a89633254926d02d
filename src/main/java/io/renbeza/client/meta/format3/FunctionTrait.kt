/*
 * Holds an ordered list of transformer function names as a trait, and declares the single-method
 * Transformer callback that rewrites a string value within a renderer scope.
 */
package io.renbeza.client.meta.format3

import io.renbeza.client.meta.format2.Renderer

/** Transformer functions applied to a value, in succession. */
class FunctionTrait : Trait, Valued<Array<String>> {

    override val value: Array<String>

    constructor(names: Iterable<String>) : super(Trait.fun_, order = 800) {
        value = names
            .map { it.trim() }
            .toTypedArray()
        // Names are trimmed before checking, so " up " is stored as "up"; an empty list or a name
        // blank after trimming throws.
        if (value.isEmpty()) throw IllegalArgumentException(name)
        require(value.none { it.isBlank() }) { name }
    }
    constructor(vararg names: String) : this(names.asIterable())

    override fun toString(): String {
        return super.toString()+'='+value+'.'
    }

    fun interface Transformer<O : Config> {
        fun transform(scope: Renderer.Scope<O>, value: String, original: String): String
    }

}
