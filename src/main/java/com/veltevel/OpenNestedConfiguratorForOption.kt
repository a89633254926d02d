/*
 * Handles a tap on a configurator step option by deciding whether the option's product opens a
 * child configurator or counts as a plain choice. The internal entry turns the tapped index into a
 * selectable item, then launches the suspend extension in the activity's lifecycle scope, because
 * that extension reads products, variations and definitions through the view model. When a child
 * configurator applies, the parent dialog is dismissed and a child dialog is shown one depth
 * deeper. The child's selections are stored per step and option in nestedByOption before the
 * parent flow moves on. The arrays radioSelections, multiSelections and nestedByOption are indexed
 * by step and changed in place across dialogs.
 */
package com.veltevel

import android.app.Dialog

import com.veltevel.data.configurator.ConfiguratorSelectableItem
import com.veltevel.data.configurator.ConfiguratorStepDefinition
import com.veltevel.data.configurator.cleanCatalogLabel
import com.veltevel.data.configurator.parseConfiguratorSteps
import com.veltevel.data.configurator.selectableItemDisplayName
import com.veltevel.data.configurator.toValidConfiguratorId
import com.veltevel.data.entities.ConfiguratorSelection
import com.veltevel.data.entities.Product
import com.veltevel.data.entities.SellingVariation
import com.veltevel.data.log.ComponentLogger
import com.veltevel.databinding.DialogConfiguratorBinding

import kotlin.jvm.internal.Ref
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Opens a nested configurator when the chosen option's product has a synced configurator definition.
 * Otherwise the option is taken as a plain choice and [afterSuccess] is called.
 */
private suspend fun MainActivity.openNestedConfiguratorForOption(
    opt: ConfiguratorSelectableItem,
    parentProduct: Product,
    optionIndex: Int,
    afterSuccess: () -> Unit,
    cancelledWithoutComplete: Ref.BooleanRef,
    dialog: Dialog,
    selectedIndices: MutableSet<Int>,
    steps: List<ConfiguratorStepDefinition>,
    binding: DialogConfiguratorBinding,
    productLabel: String,
    productSubtitle: String?,
    parentVariation: SellingVariation,
    nestDepth: Int,
    step: ConfiguratorStepDefinition,
    stepIndex: Int,
    isMulti: Boolean,
    radioSelections: IntArray,
    multiSelections: Array<MutableSet<Int>>,
    isLastStep: Boolean,
    selectedVariationName: String,
    configuratorName: String?,
    isNestedFlow: Boolean,
    onComplete: (List<ConfiguratorSelection>) -> Unit,
    suppressCancelOnDismiss: Ref.BooleanRef,
    onCancel: (() -> Unit)?,
    nestedByOption: Array<MutableMap<Int, List<ConfiguratorSelection>>>
) {
    // Nesting needs four things in turn: the option's product, a configurator id that survives
    // toValidConfiguratorId, a definition loaded for that id, and at least one parsed step. If any
    // of them fails, the matching value stays null or empty.
    val nestedProduct = viewModel.getProductById(opt.productId)
    val nestedCfgIdValid = nestedProduct?.productConfiguratorId.toValidConfiguratorId()
    val nestedJson: JSONObject? = if (nestedCfgIdValid != null) {
        // The definition is only fetched when the id is valid, so a product without a usable id
        // never causes a lookup.
        viewModel.getConfiguratorDefinition(nestedCfgIdValid)
    } else {
        null
    }
    // A missing definition gives an empty step list, which sends the option down the plain-choice
    // branch below.
    val nestedSteps = nestedJson?.let { parseConfiguratorSteps(it) } ?: emptyList()
    if (nestedProduct != null && nestedCfgIdValid != null && nestedJson != null && nestedSteps.isNotEmpty()) {
        val vars = viewModel.getVariationsForProduct(nestedProduct.id)
        // The child variation is the one whose cleaned description matches the parent's selected
        // variation name, ignoring case. Otherwise it is the one with the lowest sortOrder. For
        // example, with parent name "Large" and child variations "large" and "Small", "large" is
        // picked.
        val nestedVariation = if (vars.isNotEmpty()) {
            vars.firstOrNull { cleanCatalogLabel(it.description)?.equals(selectedVariationName, ignoreCase = true) == true }
                ?: vars.minByOrNull { it.sortOrder }
                ?: vars.first()
        } else {
            // A product with no variations gets the view model's syntheticBaseVariation for that
            // product.
            viewModel.syntheticBaseVariation(nestedProduct)
        }
        // The option's display name is captured here and used both in the log line and as the
        // label the child's selections are remapped under.
        val prevNestLabel = selectableItemDisplayName(opt)
        val storedName = viewModel.getConfiguratorCachedName(nestedCfgIdValid)
        ComponentLogger.log(this@openNestedConfiguratorForOption, ComponentLogger.Component.TransactionLog,
            "CONFIGURATOR_NEST_OPEN depth=${nestDepth + 1} parentStep=${step.stepName} option=${prevNestLabel} childProduct=${nestedProduct.id} childCfg=$nestedCfgIdValid")
        // The flag is raised before dismiss, so any dismiss handling that reads it already sees it
        // set while the parent dialog closes to make way for the child.
        suppressCancelOnDismiss.element = true
        dialog.dismiss()
        // The child dialog opens at nestDepth + 1. Its onComplete and onCancel return control to
        // this parent step, and a cancel drops any stored nested result for this option.
        showConfiguratorDialog(
            product = nestedProduct,
            variation = nestedVariation,
            configuratorId = nestedCfgIdValid,
            configuratorDefinitionJson = nestedJson,
            steps = nestedSteps,
            cachedConfiguratorName = storedName,
            nestDepth = nestDepth + 1,
            onComplete = { childSel ->
                val remapped = remapNestedConfiguratorSelections(step.stepName, prevNestLabel, childSel)
                nestedByOption[stepIndex][optionIndex] = remapped
                if (isMulti) {
                    // In a multi-select step, the option joins the selected set, a copy becomes
                    // the step's stored selection, and the same step is shown again so more
                    // options can be picked.
                    selectedIndices.add(optionIndex)
                    multiSelections[stepIndex] = selectedIndices.toMutableSet()
                    reopenThisStep(
                        stepIndex, steps, this@openNestedConfiguratorForOption, configuratorName, isNestedFlow,
                        productLabel, productSubtitle, multiSelections, selectedVariationName,
                        radioSelections, cancelledWithoutComplete, onComplete, parentProduct,
                        parentVariation, nestedByOption, nestDepth, suppressCancelOnDismiss, onCancel
                    )
                } else {
                    // In a single-select step, the option becomes the step's radio choice.
                    radioSelections[stepIndex] = optionIndex
                    // Nested results for every other option on this step are removed, leaving only
                    // the chosen option's child selections. The keys are copied by filter before
                    // removal, so the map is not changed while it is being iterated. For example,
                    // keys {1, 3} with optionIndex 3 leaves only key 3.
                    nestedByOption[stepIndex].keys.filter { it != optionIndex }
                        .forEach { nestedByOption[stepIndex].remove(it) }
                    // The flow advances to the next step, or finishes when this was the last step;
                    // finish is given an empty callback.
                    if (stepIndex + 1 < steps.size) {
                        showConfiguratorStep(
                            steps, this@openNestedConfiguratorForOption, configuratorName, isNestedFlow,
                            productLabel, productSubtitle, multiSelections, selectedVariationName,
                            radioSelections, cancelledWithoutComplete, onComplete, parentProduct,
                            parentVariation, nestedByOption, nestDepth, suppressCancelOnDismiss,
                            onCancel, stepIndex + 1
                        )
                    } else {
                        finishConfiguratorFlow(
                            steps, this@openNestedConfiguratorForOption, radioSelections, multiSelections,
                            cancelledWithoutComplete, onComplete, parentProduct, parentVariation,
                            selectedVariationName, nestedByOption
                        ) {}
                    }
                }
                afterSuccess()
            },
            onCancel = {
                nestedByOption[stepIndex].remove(optionIndex)
                reopenThisStep(
                    stepIndex, steps, this@openNestedConfiguratorForOption, configuratorName, isNestedFlow,
                    productLabel, productSubtitle, multiSelections, selectedVariationName,
                    radioSelections, cancelledWithoutComplete, onComplete, parentProduct,
                    parentVariation, nestedByOption, nestDepth, suppressCancelOnDismiss, onCancel
                )
            }
        )
    } else {
        // A log entry is written only when a configurator id was valid but its definition was
        // missing or had no steps. Options with no valid id skip nesting without a log entry.
        if (nestedCfgIdValid != null && (nestedJson == null || nestedSteps.isEmpty())) {
            ComponentLogger.log(
                this@openNestedConfiguratorForOption,
                ComponentLogger.Component.TransactionLog,
                "CONFIGURATOR_NEST_SKIP reason=child_not_synced parentProduct=${parentProduct.id} optionProductId=${opt.productId} nestedCfgId=$nestedCfgIdValid"
            )
        }
        // The option is recorded as a plain choice for this step, using the same shared selection
        // arrays and dialog as the nested path.
        onOptionChosenWithoutNesting(
            isMulti, selectedIndices, step, multiSelections, stepIndex,
            binding, radioSelections, nestedByOption, isLastStep, this@openNestedConfiguratorForOption,
            dialog, steps, cancelledWithoutComplete, onComplete, parentProduct, parentVariation,
            selectedVariationName, suppressCancelOnDismiss, configuratorName, isNestedFlow,
            productLabel, productSubtitle, nestDepth, onCancel, optionIndex
        )
        // Here afterSuccess runs right after the plain choice. In the nested branch it runs only
        // from the child's onComplete, so a cancelled child never calls it.
        afterSuccess()
    }
}

/**
 * Option tap from a configurator step (ConfiguratorOpener / ConfiguratorToggle): resolves the
 * tapped option and runs the nested-or-plain choice in the activity's scope.
 */
internal fun openNestedConfiguratorForOption(
    step: ConfiguratorStepDefinition,
    nestDepth: Int,
    activity: MainActivity,
    isMulti: Boolean,
    selectedIndices: MutableSet<Int>,
    multiSelections: Array<MutableSet<Int>>,
    stepIndex: Int,
    binding: DialogConfiguratorBinding,
    radioSelections: IntArray,
    nestedByOption: Array<MutableMap<Int, List<ConfiguratorSelection>>>,
    isLastStep: Boolean,
    dialog: Dialog,
    steps: List<ConfiguratorStepDefinition>,
    cancelledWithoutComplete: Ref.BooleanRef,
    onComplete: (List<ConfiguratorSelection>) -> Unit,
    product: Product,
    variation: SellingVariation,
    selectedVariationName: String,
    suppressCancelOnDismiss: Ref.BooleanRef,
    configuratorName: String,
    isNestedFlow: Boolean,
    productLabel: String,
    productSubtitle: String,
    onCancel: (() -> Unit)?,
    opt: Int,
    openConfiguratorStep: () -> Unit,
) {
    // An index outside the step's selectable items returns without doing anything.
    val item = step.selectableItems.getOrNull(opt) ?: return
    // The work runs in the activity's lifecycleScope, so it is cancelled when the activity's
    // lifecycle is destroyed.
    activity.lifecycleScope.launch {
        // openConfiguratorStep is passed as afterSuccess, and the tapped index is also the option
        // index used as the key in nestedByOption.
        activity.openNestedConfiguratorForOption(
            item, product, opt, openConfiguratorStep, cancelledWithoutComplete, dialog, selectedIndices, steps, binding,
            productLabel, productSubtitle, variation, nestDepth, step, stepIndex, isMulti, radioSelections, multiSelections,
            isLastStep, selectedVariationName, configuratorName, isNestedFlow, onComplete, suppressCancelOnDismiss, onCancel, nestedByOption,
        )
    }
}
