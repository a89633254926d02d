/*
 * Holds a laid-out keymap grid: its column count, its cells in order, and whether a back control
 * shows.
 */
package com.veltevel.ui.keymap

data class KeyMapGridView(
    val columns: Int,
    val cells: List<KeyMapGridCell>,
    val showBack: Boolean,
)
