package com.veltevel.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.ui.keymap.KeyMapActionType
import com.veltevel.ui.keymap.KeyMapGroupResolver
import com.veltevel.ui.keymap.KeyMapController
import com.veltevel.ui.keymap.KeyMapNavFrame
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ProductListViewModel(application: Application) : AndroidViewModel(application) {

    private val db = AppDatabase.getDatabase(application)
    val tillConfigStore = TillConfigStore(application)
    private val _keyMapRevision = MutableStateFlow(0L)
    val keyMapController = KeyMapController()
    /**
     * Key-map mode needs all three conditions, so forceProductBrowserOverKeyMaps overrides an
     * enabled setting and a loaded controller.
     */
    fun isKeyMapMode(): Boolean =
        tillConfigStore.keyMapBrowsingEnabled &&
            !tillConfigStore.forceProductBrowserOverKeyMaps &&
            keyMapController.isEnabled
    fun setKeyMapBrowsingEnabled(enabled: Boolean) {
        tillConfigStore.keyMapBrowsingEnabled = enabled
        // The revision holds a timestamp so observers of the flow see a new value each time the
        // setting changes.
        _keyMapRevision.value = System.currentTimeMillis()
    }fun reloadKeyMapsFromStore() {
        try {
            val layout = tillConfigStore.effectiveKeyMapLayout()
            keyMapController.load(layout)
            _keyMapRevision.value = System.currentTimeMillis()
        } catch (t: Throwable) {
            Log.e("ProductListViewModel", "reloadKeyMapsFromStore failed", t)
            // On failure the controller gets load(null) rather than keeping the previous layout,
            // and the content refresh below still runs.
            keyMapController.load(null)
        }
        viewModelScope.launch(Dispatchers.IO) {
            refreshKeyMapContent()
        }
    }fun applyKeySetSelection(setId: String?): Boolean {
        // A null or blank id means no key set: browsing stays enabled but the product browser is
        // forced, and this counts as success.
        if (setId.isNullOrBlank()) {
            tillConfigStore.forceProductBrowserOverKeyMaps = true
            tillConfigStore.keyMapBrowsingEnabled = true
            reloadKeyMapsFromStore()
            return true
        }
        val catalog = tillConfigStore.keyMapCatalog
        // The catalog is checked first. The stored layout is used only when its key set id
        // matches, ignoring case. Otherwise false is returned and nothing is changed.
        val layout = catalog?.layoutForSetId(setId)
            ?: tillConfigStore.keyMapLayout
                ?.takeIf { it.keySet.id.equals(setId, ignoreCase = true) }
            ?: return false
        // The store is written before reloading because reloadKeyMapsFromStore reads the layout
        // back from it.
        tillConfigStore.keyMapLayout = layout
        tillConfigStore.forceProductBrowserOverKeyMaps = false
        tillConfigStore.keyMapBrowsingEnabled = true
        reloadKeyMapsFromStore()
        return true
    }fun selectKeyMapTab(keyMapId: String) {
        keyMapController.selectTab(keyMapId)
        viewModelScope.launch(Dispatchers.IO) {
            refreshKeyMapContent()
        }
    }fun keyMapNavigateTo(targetKeyMapId: String) {
        keyMapController.navigateToKeyMap(targetKeyMapId)
        viewModelScope.launch(Dispatchers.IO) {
            refreshKeyMapContent()
        }
    }fun keyMapPushNavigation(frame: KeyMapNavFrame) {
        keyMapController.pushNavigation(frame)
        viewModelScope.launch(Dispatchers.IO) {
            refreshKeyMapContent()
        }
    }fun keyMapOpenGroup(groupId: String?, nameHint: String?, actionType: KeyMapActionType) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val groups = db.productGroupDao().getAll()
                val resolved = KeyMapGroupResolver.resolveGroupId(groupId, nameHint, groups)
                // An unresolved group leaves navigation unchanged and only logs a warning.
                if (resolved == null) {
                    android.util.Log.w(
                        "ProductListViewModel",
                        "keyMapOpenGroup: unknown group groupId=$groupId nameHint=$nameHint"
                    )
                    return@launch
                }
                keyMapController.pushNavigation(
                    KeyMapGroupResolver.frameForGroup(resolved, groups)
                )
                refreshKeyMapContent()
            } catch (e: Exception) {
                android.util.Log.e("ProductListViewModel", "keyMapOpenGroup failed", e)
            }
        }
    }fun keyMapBack(): Boolean {
        val handled = keyMapController.popNavigation()
        // Content is refreshed only when a frame was popped. False lets the caller handle back
        // itself.
        if (handled) {
            viewModelScope.launch(Dispatchers.IO) {
                refreshKeyMapContent()
            }
        }
        return handled
    }
}
