/*
 * Holds one button: its position, its function, its label and an optional fixed amount.
 */
package com.veltevel.ui

data class TillFunctionMapSlot(
    val slot: Int,
    val functionKey: TillFunctionKey,
    val label: String,
    val customAmount: Double? = null,
)
