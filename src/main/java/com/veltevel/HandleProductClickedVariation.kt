/*
 * Runs with the selling variation picked for the stored product. It hands that variation unchanged
 * to the activity's variation-ready sale handler, together with the product, the activity, and the
 * configurator flag, id, definition, steps and cached name captured at construction.
 */
package com.veltevel

import com.veltevel.data.configurator.ConfiguratorStepDefinition
import com.veltevel.data.entities.Product
import com.veltevel.data.entities.SellingVariation

import org.json.JSONObject

class HandleProductClickedVariation(
    private val sellProduct: Product,
    private val activity: MainActivity,
    private val canShowConfigurator: Boolean,
    private val cfgId: String,
    private val def: JSONObject,
    private val steps: List<ConfiguratorStepDefinition>,
    private val cachedConfiguratorName: String,
) : (SellingVariation) -> Unit {
    override fun invoke(it: SellingVariation) {
        MainActivity.handleProductClickedSellWithVariationReady(
            sellProduct,
            activity,
            canShowConfigurator,
            cfgId,
            def,
            steps,
            cachedConfiguratorName,
            it,
        )
    }
}
