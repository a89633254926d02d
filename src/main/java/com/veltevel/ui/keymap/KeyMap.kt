/*
 * Immutable value for a named button grid with its dimensions, header rows and active flag.
 */
package com.veltevel.ui.keymap

data class KeyMap(
    val id: String,
    val name: String,
    val description: String?,
    val gridColumns: Int,
    val gridRows: Int,
    val buttons: List<KeyMapButton>,
    val headerRows: List<KeyMapHeaderRow> = emptyList(),
    val isActive: Boolean = true,
)
