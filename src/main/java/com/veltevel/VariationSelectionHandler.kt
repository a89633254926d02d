/*
 * Handles a chosen selling variation. If the caller gave a callback, the variation goes to it;
 * otherwise the product is added to the basket with that variation.
 */
package com.veltevel

import android.app.Dialog
import com.veltevel.data.entities.Product
import com.veltevel.data.entities.SellingVariation

internal class VariationSelectionHandler(
    private val activity: MainActivity,
    private val product: Product,
    private val dialog: Dialog,
    private val onChosen: ((SellingVariation) -> Unit)?,
) : (SellingVariation) -> Unit {
    override fun invoke(variation: SellingVariation) {
        if (onChosen != null) {
            onChosen(variation)
        } else {
            activity.viewModel.addToBasketWithVariation(product, variation)
        }
        // Both branches reach this line, so the dialog always closes.
        dialog.dismiss()
    }
}
