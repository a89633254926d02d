/*
 * Applies a chosen product button style and refreshes the button page label in the system tools
 * dialog.
 */
package com.veltevel

import com.veltevel.databinding.DialogSystemToolsDevBinding

class SystemToolsDevStyleAction(
    private val activity: MainActivity,
    private val binding: DialogSystemToolsDevBinding
) : (Int) -> Unit {
    override fun invoke(style: Int) {
        // The style is saved to preferences first, and then the adapter is updated so the current
        // grid changes.
        activity.uiPerformancePrefs.productButtonStyle = style
        activity.adapter.setProductButtonStyle(style)
        updateButtonPageLabel(binding, activity)
    }
}
