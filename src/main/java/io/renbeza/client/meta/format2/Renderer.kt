/*
 * Defines the hooks a renderer uses to turn templates into output of type O, building cells of
 * type C and a product of type T. Scope gives each hook its position, style, bindings and output
 * sink. Most hooks default to no-ops or simple rules, so an implementation must supply only
 * create, renderTemplate and makeCell.
 */
package io.renbeza.client.meta.format2

import io.renbeza.client.meta.format3.FieldTemplate
import io.renbeza.client.meta.format3.FormatTemplate
import io.renbeza.client.meta.format3.FunctionTrait
import io.renbeza.client.meta.format3.NamedTrait
import io.renbeza.client.meta.format3.StyleSet
import io.renbeza.client.meta.format3.Template
import io.renbeza.client.meta.format3.TemplateBlock
import io.renbeza.client.meta.format3.TemplateSequence
import io.renbeza.client.meta.format3.TextTemplate
import io.renbeza.client.meta.format3.Trait

interface Renderer<T, O, C> {

    /**
     * raiseFormatterException returns Nothing, so callers can use it as an expression, as
     * varNotSupported does.
     */
    interface Scope<O> {
        val formatOptions: FieldTemplate
        val columnCount: Int
        val style: StyleSet
        val index: Int
        val layout: TemplateSequence
        val settings: TemplateBlock
        val lineNumber: Int
        val variables: Bindings
        val output: O
        val entries: List<Bindings.Entry>
        val rowCount: Int
        val label: String

        /**
         * An unchecked cast, so a wrong T fails only where the result is used, not here.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T : Template> getTypedNode(): T = node as T
        val node: Template?
        val text: TextTemplate?

        fun raiseFormatterException(message: String? = null, cause: Throwable? = null): Nothing

        fun emit(value: O)
    }

    /**
     * A no-op by default, as are onTraits, onTraitsDepth and onRows.
     */
    fun begin(scope: Scope<O>) = Unit
    fun create(scope: Scope<O>): T

    fun onTraits(scope: Scope<O>, traits: List<NamedTrait>) = Unit

    fun onTraitsDepth(scope: Scope<O>, traits: List<NamedTrait>, depth: Int) = Unit

    fun onRows(scope: Scope<O>, traits: List<NamedTrait>, nonEmptyRows: Int) = Unit

    fun renderTemplate(receiptTemplate: FormatTemplate, width: Int): O
    fun makeCell(scope: Scope<O>, text: String, traits: List<NamedTrait>): C

    /**
     * By default, drops null columns.
     */
    fun filterColumns(scope: Scope<O>, columns: List<C>, traits: List<NamedTrait>, depth: Int): List<C> {
        return columns.filterNotNull()
    }

    /**
     * Returns 1 when any column is non-null and 0 otherwise, not the number of columns.
     */
    fun countColumns(scope: Scope<O>, columns: List<C>) =
        if (columns.any { it != null }) 1 else 0

    /**
     * By default, builds the column with makeCell.
     */
    fun makeColumn(scope: Scope<O>, nameOrValue: String, traits: List<NamedTrait>): C {
        return makeCell(scope, nameOrValue, traits)
    }

    /** The text a column shows. */
    fun textOf(scope: Scope<O>, column: C): String? = column?.toString()

    /**
     * Empty by default. The getter builds a new map on each read.
     */
    val formatters: Map<String, FunctionTrait.Transformer<O>> get() = mapOf()

    /**
     * Never returns, because it always throws through the scope.
     */
    fun varNotSupported(scope: Scope<O>, column: C): String {
        return scope.raiseFormatterException("var not supported: $column")
    }
}
