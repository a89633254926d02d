/*
 * Tab listener for the payment method dialog. Selecting a tab passes its position and the
 * pay-by-link flag to showPaymentDialogShowTab, while unselecting or reselecting a tab does
 * nothing.
 */
package com.veltevel

import com.veltevel.databinding.DialogPaymentMethodBinding
import com.google.android.material.tabs.TabLayout

internal class MainActivityShowPaymentDialog1(
    private val binding: DialogPaymentMethodBinding,
    private val showPayByLink: Boolean
) : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab) {
        showPaymentDialogShowTab(binding, showPayByLink, tab.position)
    }
    override fun onTabUnselected(tab: TabLayout.Tab) {}
    override fun onTabReselected(tab: TabLayout.Tab) {}
}
