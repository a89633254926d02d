/*
 * Handles a tap on an option in a multi-select configurator step. A selected option is deselected
 * in place. An unselected one is handed to `openNestedConfiguratorForOption` with all the captured
 * dialog state. The selection sets, arrays and maps are shared by reference with the dialog. The
 * boolean result tells the caller which branch ran.
 */
package com.veltevel

import android.app.Dialog
import com.veltevel.data.configurator.ConfiguratorStepDefinition
import com.veltevel.databinding.DialogConfiguratorBinding
import kotlin.jvm.internal.Ref

/**
 * Same captured state as ConfiguratorOpener, but the call returns a Boolean instead of Unit.
 */
internal class ConfiguratorToggle(
    private val selectedIndices: MutableSet<Int>,
    private val nestedByOption: Array<MutableMap<Int, List<com.veltevel.data.entities.ConfiguratorSelection>>>,
    private val stepIndex: Int,
    private val multiSelections: Array<MutableSet<Int>>,
    private val step: ConfiguratorStepDefinition,
    private val nestDepth: Int,
    private val activity: MainActivity,
    private val isMulti: Boolean,
    private val binding: DialogConfiguratorBinding,
    private val radioSelections: IntArray,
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
) : (Int) -> Boolean {
    // Returns true when an already selected option was deselected.
    override fun invoke(opt: Int): Boolean {
        // Stays false unless the deselect branch runs.
        var completedSelfComplete = false
        // Example: with `{1, 3}` selected, `opt = 3` leaves `{1}` and returns true. `opt = 2`
        // opens the nested flow and returns false.
        if (selectedIndices.contains(opt)) {
            selectedIndices.remove(opt)
            // Drops any nested choices stored for this option, so a deselected option keeps no
            // sub-selections.
            nestedByOption[stepIndex].remove(opt)
            // Stores a copy, so later edits to `selectedIndices` do not change the saved set for
            // this step.
            multiSelections[stepIndex] = selectedIndices.toMutableSet()
            completedSelfComplete = true
        } else {
            // This branch never adds `opt` to `selectedIndices` itself. Selecting is left entirely
            // to the nested flow.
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
                openConfiguratorStep = ConfiguratorToggleNoop
            )
        }
        // False here does not mean the option was selected. It only means the nested flow was
        // started.
        return completedSelfComplete
    }
}
