/*
 * Runs with a chosen price for a keyed product. It copies the stored variation with that price and
 * passes it to the activity's fixed-sell priced handler, along with the product, the activity, and
 * the configurator id, definition, steps and cached name.
 */
package com.veltevel

import com.veltevel.data.configurator.ConfiguratorStepDefinition
import com.veltevel.data.entities.Product
import com.veltevel.data.entities.SellingVariation

import org.json.JSONObject

class KeyMapProductFixedSell(
    private val variation: SellingVariation,
    private val cfgId: String,
    private val def: JSONObject,
    private val steps: List<ConfiguratorStepDefinition>,
    private val activity: MainActivity,
    private val product: Product,
    private val cachedConfiguratorName: String,
) : (Double) -> Unit {
    override fun invoke(price: Double) {
        MainActivity.handleKeyMapProductFixedSellPriced(
            cfgId,
            def,
            steps,
            activity,
            product,
            cachedConfiguratorName,
            variation.copy(price = price),
        )
    }
}
