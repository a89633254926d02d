/*
 * Keeps one layout, the active map id and a navigation stack, and republishes the grid view
 * through rebuildGrid after every change. Callers load a layout, then switch tabs or push and pop
 * frames. Resolved tab buttons and overlay buttons arrive separately and replace the fallback
 * cells. A non-tab frame on top of the stack shows the overlay buttons with a back control;
 * otherwise the active map's grid is shown.
 */
package com.veltevel.ui.keymap

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the active KeyMap tab, push/back navigation, and [KeyMapGridView] output.
 */
class KeyMapController {
    private var layout: KeyMapLayout? = null
    private val _activeKeyMapId = MutableStateFlow<String?>(null)
    val activeKeyMapId: StateFlow<String?> = _activeKeyMapId.asStateFlow()

    /**
     * Empty while no overlay is open; after the first push, its bottom frame is the tab that was
     * active at that moment.
     */
    private val navStack = ArrayDeque<KeyMapNavFrame>()
    private val _gridView = MutableStateFlow<KeyMapGridView?>(null)
    val gridView: StateFlow<KeyMapGridView?> = _gridView.asStateFlow()

    private var resolvedTabButtons: Map<Int, KeyMapGridCell.Button> = emptyMap()
    private var overlayButtons: List<KeyMapGridCell.Button> = emptyList()

    fun load(layout: KeyMapLayout?) {
        this.layout = layout
        navStack.clear()
        // Starts on the first map in layout order, or on null when no layout is given.
        _activeKeyMapId.value = layout?.orderedKeyMaps()?.firstOrNull()?.id
        rebuildGrid()
    }

    val isEnabled: Boolean
        get() = layout != null && layout!!.orderedKeyMaps().isNotEmpty()

    fun layout(): KeyMapLayout? = layout

    fun selectTab(keyMapId: String) {
        val layout = this.layout ?: return
        // Unknown ids are ignored, and a valid switch drops any open overlays.
        if (layout.keyMapsById[keyMapId] == null) return
        navStack.clear()
        _activeKeyMapId.value = keyMapId
        rebuildGrid()
    }

    fun navigateToKeyMap(targetId: String) {
        val layout = this.layout ?: return
        if (layout.keyMapsById[targetId] == null) return
        navStack.clear()
        _activeKeyMapId.value = targetId
        rebuildGrid()
    }

    fun pushNavigation(frame: KeyMapNavFrame) {
        val tabId = _activeKeyMapId.value ?: return
        // Seeds the stack with the current tab so that popping the last overlay can restore it;
        // nothing is pushed while no tab is active.
        if (navStack.isEmpty()) {
            navStack.addLast(KeyMapNavFrame.KeyMapTab(tabId))
        }
        navStack.addLast(frame)
        rebuildGrid()
    }

    fun popNavigation(): Boolean {
        // Returns false only when there was nothing to pop.
        if (navStack.isEmpty()) return false
        navStack.removeLast()
        if (navStack.isEmpty()) {
            rebuildGrid()
            return true
        }
        val top = navStack.last()
        // A tab frame on top re-selects that tab.
        if (top is KeyMapNavFrame.KeyMapTab) {
            _activeKeyMapId.value = top.keyMapId
        }
        rebuildGrid()
        return true
    }

    fun currentOverlay(): KeyMapNavFrame? {
        val top = navStack.lastOrNull() ?: return null
        return if (top is KeyMapNavFrame.KeyMapTab) null else top
    }

    fun updateResolvedTabButtons(buttons: Map<Int, KeyMapGridCell.Button>) {
        resolvedTabButtons = buttons
        rebuildGrid()
    }

    fun updateOverlayButtons(buttons: List<KeyMapGridCell.Button>) {
        overlayButtons = buttons
        rebuildGrid()
    }

    fun rebuildGrid() {
        if (layout == null) {
            _gridView.value = null
            return
        }
        val overlay = navStack.lastOrNull()
        if (overlay != null && overlay !is KeyMapNavFrame.KeyMapTab) {
            val tabId = activeKeyMap()
            // Falls back to 4 columns when no map is active.
            val columns = tabId?.gridColumns ?: 4
            _gridView.value = KeyMapGridView(
                columns = columns,
                cells = overlayButtons.toList(),
                showBack = true,
            )
            return
        }

        val keyMap = activeKeyMap() ?: run {
            _gridView.value = null
            return
        }
        // For example, 4 columns by 3 rows gives 12 slots at positions 0 to 11; buttons outside
        // that range are dropped, and BLANK buttons leave their slot blank.
        val totalCells = keyMap.gridColumns * keyMap.gridRows
        val sparse = MutableList<KeyMapGridCell>(totalCells) { KeyMapGridCell.Blank }
        for (button in keyMap.buttons) {
            if (button.actionType == KeyMapActionType.BLANK) continue
            if (button.position in sparse.indices) {
                // A resolved button for this position wins; otherwise the cell uses the fallback
                // label and the button's own colour.
                sparse[button.position] = resolvedTabButtons[button.position]
                    ?: KeyMapGridCell.Button(
                        KeyMapLabelResolver.fallbackLabel(button),
                        button.color,
                        button,
                    )
            }
        }
        val cells = KeyMapGridBuilder.flatten(
            keyMap.gridColumns,
            keyMap.gridRows,
            sparse,
            keyMap.headerRows,
        )
        _gridView.value = KeyMapGridView(
            columns = keyMap.gridColumns,
            cells = cells,
            showBack = false,
        )
    }

    fun activeKeyMap(): KeyMap? {
        val id = _activeKeyMapId.value ?: return null
        return layout?.keyMapsById?.get(id)
    }
}
