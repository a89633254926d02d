/*
 * Click listener for one configurator option button. It captures the dialog's state when built and
 * hands all of it, plus the clicked view, to MainActivity.onConfiguratorOptionClicked. Because the
 * state lives in fields, one class can serve every option button. The two Ref.BooleanRef fields
 * are mutable boxes, so a flag set while handling one click stays visible to any other listener
 * built with the same Ref.
 */
package com.veltevel

import android.app.Dialog
import com.veltevel.data.configurator.ConfiguratorStepDefinition
import com.veltevel.data.entities.Product
import com.veltevel.data.entities.SellingVariation
import kotlin.jvm.internal.Ref
import com.veltevel.data.entities.ConfiguratorSelection

internal class ConfiguratorOptionClickListener(
    private val enabled: Boolean,
    private val activity: MainActivity,
    private val stepRef: ConfiguratorStepDefinition,
    private val get: Set<Int>,
    private val scope: Array<Set<Int>>,
    private val int: Int,
    private val mutableList: Boolean,
    private val positions: IntArray,
    private val db: Array<Map<Int, SellingVariation>>,
    private val product: Dialog,
    private val gaugeScroll: List<android.widget.Button?>,
    private val flag: Ref.BooleanRef,
    private val done: (List<ConfiguratorSelection>) -> Unit,
    private val minOrderInt: Product,
    private val variation: SellingVariation,
    private val displayMode: String,
    private val minOrderDblRaw: Ref.BooleanRef,
    private val unitStrHuman: String,
    private val packStrUnits: Boolean,
    private val minOrderIntMult: String,
    private val priceStr: String,
    private val anchorSnap: Int,
    private val aboveAnchor: () -> Unit,
) : android.view.View.OnClickListener {
    override fun onClick(v: android.view.View?) {
        // Arguments are positional, and several share a type (three Booleans, several Strings), so
        // swapping two of them still compiles. Keep this order in step with the handler's
        // parameter list.
        MainActivity.onConfiguratorOptionClicked(
            enabled,
            activity,
            stepRef,
            get,
            scope,
            int,
            mutableList,
            positions,
            db,
            product,
            gaugeScroll,
            flag,
            done,
            minOrderInt,
            variation,
            displayMode,
            minOrderDblRaw,
            unitStrHuman,
            packStrUnits,
            minOrderIntMult,
            priceStr,
            anchorSnap,
            aboveAnchor,
            v,
        )
    }
}
