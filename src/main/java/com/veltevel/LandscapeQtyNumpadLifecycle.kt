package com.veltevel

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.veltevel.ui.VenueBrandingPalette
import kotlin.jvm.internal.Ref

/**
 * Keeps quantity-numpad button shading in sync with [com.veltevel.ui.ProductListViewModel.pendingAddQuantity].
 */
internal class LandscapeQtyNumpadLifecycle(
    private val activity: MainActivity,
    private val hasPressedOneWhenAtOne: Ref.BooleanRef,
    private val root: View,
    private val palette: VenueBrandingPalette,
) {
    suspend fun run() {
        // Collection runs only while the activity is at least started, and restarts on each start
        // so shading is reapplied.
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
            activity.viewModel.pendingAddQuantity.collect { value ->
                // Only clear append mode when the quantity is back to 1.
                if (value == 1) {
                    hasPressedOneWhenAtOne.element = false
                }
                // Shading is redrawn for every emitted quantity, not only when the flag resets.
                MainActivity.applyQtyNumpadButtonShading(root, activity, palette)
            }
        }
    }
}
