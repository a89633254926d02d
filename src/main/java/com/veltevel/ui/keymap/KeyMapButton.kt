/*
 * Holds one button slot of a key map: grid position, action type, colour, and optional product,
 * variant, function, target-map and group references with name hints.
 */
package com.veltevel.ui.keymap

data class KeyMapButton(
    val position: Int,
    val actionType: KeyMapActionType,
    val label: String?,
    val color: String,
    val productId: String?,
    val variantId: String?,
    val productNameHint: String? = null,
    val variantNameHint: String? = null,
    val functionKey: String?,
    val targetKeymapId: String?,
    val groupId: String?,
    val groupNameHint: String? = null,
)
