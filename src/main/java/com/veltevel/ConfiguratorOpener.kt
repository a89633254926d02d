/*
 * Turns `openNestedConfiguratorForOption` into an `(Int) -> Unit` that takes only the tapped
 * option index. The constructor captures one configurator step's dialog state. This includes the
 * selection sets and arrays, the nested-selection maps and the two `Ref.BooleanRef` flags. All are
 * held by reference, so changes made through the nested flow are seen by everyone else holding
 * them.
 */
package com.veltevel

import android.app.Dialog
import com.veltevel.data.configurator.ConfiguratorStepDefinition
import com.veltevel.databinding.DialogConfiguratorBinding
import kotlin.jvm.internal.Ref

/**
 * Holds no state of its own. Each field is passed through unchanged on every call.
 */
internal class ConfiguratorOpener(
    private val step: ConfiguratorStepDefinition,
    private val nestDepth: Int,
    private val activity: MainActivity,
    private val isMulti: Boolean,
    private val selectedIndices: MutableSet<Int>,
    private val multiSelections: Array<MutableSet<Int>>,
    private val stepIndex: Int,
    private val binding: DialogConfiguratorBinding,
    private val radioSelections: IntArray,
    private val nestedByOption: Array<MutableMap<Int, List<com.veltevel.data.entities.ConfiguratorSelection>>>,
    private val isLastStep: Boolean,
    private val dialog: Dialog,
    private val steps: List<ConfiguratorStepDefinition>,
    private val cancelledWithoutComplete: Ref.BooleanRef,
    private val onComplete: (List<com.veltevel.data.entities.ConfiguratorSelection>) -> Unit,
    private val product: com.veltevel.data.entities.Product,
    private val variation: com.veltevel.data.entities.SellingVariation,
    private val selectedVariationName: String,
    private val suppressCancelOnDismiss: Ref.BooleanRef,
    private val configuratorName: String,
    private val isNestedFlow: Boolean,
    private val productLabel: String,
    private val productSubtitle: String,
    private val onCancel: (() -> Unit)?,
) : (Int) -> Unit {
    /**
     * Forwards the captured state plus `opt`. `ConfiguratorOpenerNoop` is passed as
     * `openConfiguratorStep`, so that callback does nothing from this path.
     */
    override fun invoke(opt: Int) {
        openNestedConfiguratorForOption(
            step,
            nestDepth,
            activity,
            isMulti,
            selectedIndices,
            multiSelections,
            stepIndex,
            binding,
            radioSelections,
            nestedByOption,
            isLastStep,
            dialog,
            steps,
            cancelledWithoutComplete,
            onComplete,
            product,
            variation,
            selectedVariationName,
            suppressCancelOnDismiss,
            configuratorName,
            isNestedFlow,
            productLabel,
            productSubtitle,
            onCancel,
            opt,
            openConfiguratorStep = ConfiguratorOpenerNoop
        )
    }
}
