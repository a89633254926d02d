/*
 * One tile style: fill, border colour, border width and radius in dp.
 */
package com.veltevel.ui

internal data class Quad(
    val bg: Int,
    val stroke: Int,
    val widthDp: Float,
    val radiusDp: Float,
)
