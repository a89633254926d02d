/*
 * Defines what a keymap grid cell can be: a button backed by its source keymap button with
 * optional catalog-tile and basket fields, a header label, or an empty slot.
 */
package com.veltevel.ui.keymap

sealed class KeyMapGridCell {
    data class Button(
        val label: String,
        val color: String,
        val source: KeyMapButton,
        val showAsCatalogTile: Boolean = false,
        val productImageUrl: String? = null,
        val productTileColor: String? = null,
        val basketProductId: String? = null,
        val basketVariantId: String? = null,
    ) : KeyMapGridCell()

    data class HeaderRow(val label: String) : KeyMapGridCell()
    data object Blank : KeyMapGridCell()
}
