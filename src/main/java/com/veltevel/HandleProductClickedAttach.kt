/*
 * Attaches the chosen selling variation to the view model's last line as a configurator modifier
 * for the stored product, then passes the result to the activity's attach handler.
 */
package com.veltevel

import com.veltevel.data.entities.Product
import com.veltevel.data.entities.SellingVariation

class HandleProductClickedAttach(
    private val activity: MainActivity,
    private val sellProduct: Product,
) : (SellingVariation) -> Unit {
    override fun invoke(chosen: SellingVariation) {
        activity.handleModifierAttachResult(
            activity.viewModel.attachConfiguratorModifierToLastLine(
                sellProduct,
                chosen,
            ),
        )
    }
}
