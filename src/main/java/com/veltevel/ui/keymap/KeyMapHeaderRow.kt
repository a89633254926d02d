/*
 * Pairs a header label with the grid row it appears after.
 */
package com.veltevel.ui.keymap

data class KeyMapHeaderRow(
    val afterRow: Int,
    val label: String,
)
