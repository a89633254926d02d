package com.veltevel.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.veltevel.data.configurator.cleanCatalogLabel
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.repositories.ProductRepository
import com.veltevel.data.sync.ProductLocationResolver
import com.veltevel.ui.keymap.KeyMapActionType
import com.veltevel.ui.keymap.KeyMapButton
import com.veltevel.ui.keymap.KeyMapController
import com.veltevel.ui.keymap.KeyMapGridCell
import com.veltevel.ui.keymap.KeyMapGroupResolver
import com.veltevel.ui.keymap.KeyMapLabelResolver
import com.veltevel.ui.keymap.KeyMapNavFrame

class ProductListViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var db: AppDatabase
    private lateinit var repository: ProductRepository
    private lateinit var keyMapController: KeyMapController

    suspend fun refreshKeyMapContent() {
        try {
            if (!keyMapController.isEnabled()) return
            val layout = keyMapController.layout() ?: return
            val groups = db.productGroupDao().getAll()
            // An open overlay takes precedence, and the tab buttons aren't refreshed while it is
            // shown.
            if (keyMapController.currentOverlay() != null) {
                val frame = keyMapController.currentOverlay() ?: return
                keyMapController.updateOverlayButtons(buildKeyMapOverlayButtons(frame, groups))
                return
            }
            val map = keyMapController.activeKeyMap() ?: return
            // BLANK buttons get no map entry, so their positions stay empty. If two buttons share
            // a position, the later one wins.
            val byPos = map.buttons.filter { it.actionType != KeyMapActionType.BLANK }.associate { btn ->
                val label = try {
                    // A failing button falls back to its plain label, so one bad lookup doesn't
                    // drop the whole tab.
                    KeyMapLabelResolver.resolveButton(btn, layout, repository, locationResolutionContext(), groups)
                } catch (e: Throwable) {
                    Log.w("ProductListViewModel", "key map label resolve failed pos=${btn.position}", e)
                    KeyMapGridCell.Button(KeyMapLabelResolver.fallbackLabel(btn), btn.color, btn)
                }
                btn.position to label
            }
            keyMapController.updateResolvedTabButtons(byPos)
        } catch (e: Exception) {
            Log.e("ProductListViewModel", "refreshKeyMapContent failed", e)
        }
    }

    /**
     * A master group lists its children as parent-group navigation, and a parent group lists its
     * children as plain group navigation. A tab frame has no overlay content.
     */
    private suspend fun buildKeyMapOverlayButtons(
        frame: KeyMapNavFrame,
        groups: List<com.veltevel.data.entities.ProductGroup>,
    ): List<KeyMapGridCell.Button> = when (frame) {
        is KeyMapNavFrame.ProductGroup -> productOverlayCells(frame.groupId)
        is KeyMapNavFrame.MasterGroup -> overlayCellsForGroup(
            frame.groupId,
            groups,
            KeyMapActionType.NAVIGATE_PARENT_GROUP,
        )
        is KeyMapNavFrame.ParentGroup -> overlayCellsForGroup(
            frame.groupId,
            groups,
            KeyMapActionType.NAVIGATE_GROUP,
        )
        is KeyMapNavFrame.KeyMapTab -> emptyList()
    }

    private suspend fun overlayCellsForGroup(
        groupId: String,
        groups: List<com.veltevel.data.entities.ProductGroup>,
        childAction: KeyMapActionType,
    ): List<KeyMapGridCell.Button> {
        // Subgroups hide products. Products appear only when the group has no child groups.
        val subgroups = KeyMapGroupResolver.childGroups(groups, groupId)
        if (subgroups.isNotEmpty()) {
            return subgroups.map { overlayGroupButton(it, childAction) }
        }
        return productOverlayCells(groupId)
    }

    private suspend fun productOverlayCells(groupId: String): List<KeyMapGridCell.Button> {
        val ctx = locationResolutionContext()
        // When the group holds no products directly, look them up by parent group instead.
        val childProducts = db.productDao().getByProductGroup(groupId).ifEmpty {
            db.productDao().getByParentProductGroup(groupId)
        }
        // Variations are fetched once for all products. A product missing from the result counts
        // as having no active variants.
        val variantsByProduct = repository.getVariationsGroupedByProductIds(childProducts.map { it.id })
        return childProducts
            .filter { product ->
                val activeVariants = variantsByProduct[product.id] ?: emptyList()
                // Products unavailable at the effective price level for this location are left out
                // of the overlay.
                !ProductLocationResolver.isUnavailableAtEffectivePriceLevel(product, ctx, activeVariants)
            }
            .map { overlayProductButton(it) }
    }

    private fun overlayGroupButton(group: com.veltevel.data.entities.ProductGroup, action: KeyMapActionType): KeyMapGridCell.Button =
        KeyMapGridCell.Button(
            label = group.name,
            color = "#475569",
            button = KeyMapButton(
                position = 0,
                actionType = action,
                label = group.name,
                color = "#475569",
                targetGroupId = group.id,
                targetGroupName = group.name,
            ),
        )

    private fun overlayProductButton(product: com.veltevel.data.entities.Product): KeyMapGridCell.Button {
        // Falls back to "Product" when cleaning leaves no usable name. The same text is used as
        // the target name.
        val label = cleanCatalogLabel(product.name) ?: "Product"
        return KeyMapGridCell.Button(
            label = label,
            color = "#6366f1",
            productId = product.id,
            button = KeyMapButton(
                position = 0,
                actionType = KeyMapActionType.PRODUCT_SELECT_VARIANT,
                label = label,
                color = "#6366f1",
                targetProductId = product.id,
                targetProductName = label,
            ),
            isProductCell = true,
            imageUrl = product.imageUrl,
            tileColor = product.color,
        )
    }

    sealed class AttachMemberResult {
        data object Success : AttachMemberResult()
        data class Error(val message: String) : AttachMemberResult()
    }

    sealed class ApplyVoucherResult {
        data object Success : ApplyVoucherResult()
        data class Error(val message: String) : ApplyVoucherResult()
    }

}
