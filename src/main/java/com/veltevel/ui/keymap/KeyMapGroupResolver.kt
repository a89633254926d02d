/*
 * Maps a product group reference to a known group id, and picks a group's navigation frame from
 * its place in the parent and child tree.
 */
package com.veltevel.ui.keymap

import com.veltevel.data.configurator.cleanCatalogLabel
import com.veltevel.data.entities.ProductGroup

/** Resolves product group ids and the navigation frame for a group. */
object KeyMapGroupResolver {

    fun resolveGroupId(
        groupId: String?,
        nameHint: String?,
        groups: List<ProductGroup>,
    ): String? {
        // A non-blank id is trimmed and matched ignoring case, and the stored id is returned, so "
        // ab " finds group "AB" and yields "AB"; an id that matches no group falls through to the
        // name hint.
        groupId?.trim()?.takeIf { it.isNotEmpty() }?.let { id ->
            groups.find { it.id.equals(id, ignoreCase = true) }?.let { return it.id }
        }
        // When cleanCatalogLabel gives null, the lookup ends with null.
        val name = cleanCatalogLabel(nameHint) ?: return null
        return groups.find { it.name.equals(name, ignoreCase = true) }?.id
    }

    fun childGroups(groups: List<ProductGroup>, parentId: String): List<ProductGroup> =
        groups.filter { it.parentId == parentId }.sortedBy { it.sortOrder }

    fun frameForGroup(
        groupId: String,
        groups: List<ProductGroup>,
    ): KeyMapNavFrame {
        // A group with children is MasterGroup if it has no parent or is missing from the list,
        // and ParentGroup otherwise; a group without children is ProductGroup.
        val hasChildren = childGroups(groups, groupId).isNotEmpty()
        return if (hasChildren) {
            val g = groups.find { it.id == groupId }
            if (g?.parentId == null) KeyMapNavFrame.MasterGroup(groupId)
            else KeyMapNavFrame.ParentGroup(groupId)
        } else {
            KeyMapNavFrame.ProductGroup(groupId)
        }
    }
}
