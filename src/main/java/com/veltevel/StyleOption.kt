/*
 * Groups a style id with its title, preview text, background and stroke values.
 */
package com.veltevel

private data class StyleOption(
    val style: Int,
    val title: String,
    val previewText: String,
    val background: Int,
    val stroke: Int
)
