/*
 * Resumes a product sale once a Double arrives. The stored variation is copied with that Double as
 * its price, then passed with the stored configurator flag, id, definition, steps and cached name
 * to the activity's continue-sale step. For example, an input of 2.5 yields a copy priced at 2.5.
 */
package com.veltevel

import com.veltevel.data.configurator.ConfiguratorStepDefinition
import com.veltevel.data.entities.Product
import com.veltevel.data.entities.SellingVariation

import org.json.JSONObject

class HandleProductClickedQuantity(
    private val variation: SellingVariation,
    private val canShowConfigurator: Boolean,
    private val cfgId: String,
    private val def: JSONObject,
    private val activity: MainActivity,
    private val sellProduct: Product,
    private val steps: List<ConfiguratorStepDefinition>,
    private val cachedConfiguratorName: String,
) : (Double) -> Unit {
    override fun invoke(qty: Double) {
        MainActivity.handleProductClickedSellWithVariationReadyContinueSale(
            canShowConfigurator,
            cfgId,
            def,
            activity,
            sellProduct,
            steps,
            cachedConfiguratorName,
            variation.copy(price = qty),
        )
    }
}
