/*
 * Defines a closed set of four frame kinds, each holding one string id and comparing equal by kind
 * and id.
 */
package com.veltevel.ui.keymap

sealed class KeyMapNavFrame {
    data class MasterGroup(val groupId: String)  : KeyMapNavFrame()
    data class ParentGroup(val groupId: String)  : KeyMapNavFrame()
    data class ProductGroup(val groupId: String) : KeyMapNavFrame()
    data class KeyMapTab(val keyMapId: String)   : KeyMapNavFrame()
}
