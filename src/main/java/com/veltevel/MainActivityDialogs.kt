/*
 * Builds the main till screen's dialogs as extension functions on MainActivity and hands their
 * results to the view model. A product tap or scanner read resolves to a product, then a
 * variation, then optionally configurator steps; the steps' selection arrays, nested-choice maps
 * and two Ref flags are created once and passed through every step call until
 * finishConfiguratorFlow builds the selections. The portrait basket dialog collects view-model
 * flows until it is dismissed. Member and voucher lookups pair typed search with camera scans,
 * manager and system-tool menus open through adminMenus so they can be closed together, and the X
 * report is summed from transactions stored on this till.
 */
package com.veltevel

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltevel.data.configurator.ConfiguratorStepDefinition
import com.veltevel.data.configurator.parseConfiguratorSteps
import com.veltevel.data.configurator.selectableItemDisplayName
import com.veltevel.data.configurator.toValidConfiguratorId
import com.veltevel.data.entities.ConfiguratorSelection
import com.veltevel.data.entities.Product
import com.veltevel.data.entities.SellingVariation
import com.veltevel.data.log.TillToast
import com.veltevel.data.membership.Member
import com.veltevel.data.prefix.PrefixLookupType
import com.veltevel.data.prefix.PrefixParser
import com.veltevel.data.prefs.PrefixRulesStore
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.vouchers.Voucher
import com.veltevel.databinding.DialogAdminManagementBinding
import com.veltevel.databinding.DialogAdminReportsBinding
import com.veltevel.databinding.DialogBasketBinding
import com.veltevel.databinding.DialogConfiguratorBinding
import com.veltevel.databinding.DialogDiscountBinding
import com.veltevel.databinding.DialogElinaVerifyFailedBinding
import com.veltevel.databinding.DialogManagerBinding
import com.veltevel.databinding.DialogMemberConfirmBinding
import com.veltevel.databinding.DialogMemberLookupBinding
import com.veltevel.databinding.DialogMemberQrScanBinding
import com.veltevel.databinding.DialogMessageBinding
import com.veltevel.databinding.DialogOpenItemAmountBinding
import com.veltevel.databinding.DialogSyncSecretPromptBinding
import com.veltevel.databinding.DialogSystemToolsDevBinding
import com.veltevel.databinding.DialogSystemToolsHubBinding
import com.veltevel.databinding.DialogSystemToolsInformationBinding
import com.veltevel.databinding.DialogSystemToolsManageDataBinding
import com.veltevel.databinding.DialogVariationSelectionBinding
import com.veltevel.databinding.DialogVoucherConfirmBinding
import com.veltevel.databinding.DialogVoucherLookupBinding
import com.veltevel.databinding.DialogVoucherQrScanBinding
import com.veltevel.databinding.ItemBasketDialogBinding
import com.veltevel.databinding.ItemVariationOptionBinding
import com.veltevel.localapi.TillLocalApiPrefs
import com.veltevel.ui.AdminMenuDialogs
import com.veltevel.ui.BasketDisplayItem
import com.veltevel.ui.FindGatewayDialog
import com.veltevel.ui.HeldSaleOpResult
import com.veltevel.ui.HeldSalesDialog
import com.veltevel.ui.ModifierAttachResult
import com.veltevel.ui.MoneyAmountEntry
import com.veltevel.ui.NetworkDiagnosisDialog
import com.veltevel.ui.TableJournalLoadResult
import com.veltevel.ui.findProductByScanValue
import com.veltevel.ui.findTableByScanValue
import com.veltevel.print.EpsonEscPosPrinter
import com.veltevel.print.ReceiptPrintHelper
import com.google.android.material.switchmaterial.SwitchMaterial
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import org.json.JSONObject

// ---- products ----

/** A product tile was tapped: variations, open price and configurator decide how it is sold. */
internal fun MainActivity.onProductClicked(product: Product) {
    // The price-level check comes before any lookup, so a product not sold at the current level
    // stops here with a toast and no dialog.
    if (viewModel.isProductUnavailableAtCurrentPriceLevel(product)) {
        TillToast.show(this, "${product.name} is not sold at this price level", Toast.LENGTH_SHORT)
        return
    }
    // Variations and the configurator definition are loaded in the lifecycle scope, so the dialogs
    // below open only after those reads finish.
    lifecycleScope.launch {
        val variations = viewModel.getVariationsForProduct(product.id)
        // An id that fails validation becomes null, which leaves no definition, no steps and no
        // configurator for this product.
        val cfgId = product.productConfiguratorId.toValidConfiguratorId()
        val def = cfgId?.let { viewModel.getConfiguratorDefinition(it) }
        val steps = def?.let { parseConfiguratorSteps(it) } ?: emptyList()
        val cachedName = viewModel.getConfiguratorCachedName(cfgId).orEmpty()
        // The configurator is offered only when the id is valid and its definition parses to at
        // least one step; a valid id with a missing definition gives empty steps and so also
        // false.
        val canShowConfigurator = cfgId != null && steps.isNotEmpty()
        // With two or more variations the picker decides; with one, that variation is sold
        // directly; with none, the view model's syntheticBaseVariation is used. When there is no
        // id or definition, an empty id and an empty JSON object are passed, and
        // canShowConfigurator is false.
        if (variations.size > 1) {
            showVariationDialog(
                product, variations,
                HandleProductClickedVariation(product, this@onProductClicked, canShowConfigurator, cfgId.orEmpty(), def ?: JSONObject(), steps, cachedName),
            )
        } else {
            MainActivity.handleProductClickedSellWithVariationReady(
                product, this@onProductClicked, canShowConfigurator, cfgId.orEmpty(), def ?: JSONObject(), steps, cachedName,
                variations.firstOrNull() ?: viewModel.syntheticBaseVariation(product),
            )
        }
    }
}

internal fun MainActivity.showVariationDialog(product: Product, variations: List<SellingVariation>, onChosen: ((SellingVariation) -> Unit)?) {
    val binding = DialogVariationSelectionBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(binding.root)
    binding.variationProductName.text = product.name
    val handler = VariationSelectionHandler(this, product, dialog, onChosen)
    // The adapter indexes this sorted copy, so grid positions follow sortOrder rather than the
    // order the variations were loaded in.
    val sorted = variations.sortedBy { it.sortOrder }
    binding.variationOptionsGrid.layoutManager = GridLayoutManager(this, 2)
    binding.variationOptionsGrid.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val row = ItemVariationOptionBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            // The row binding rides in the item view's tag and is read back in onBindViewHolder,
            // so no custom ViewHolder class is needed.
            return object : RecyclerView.ViewHolder(row.root) {}.also { it.itemView.tag = row }
        }
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = holder.itemView.tag as ItemVariationOptionBinding
            val v = sorted[position]
            row.variationOptionDesc.text = v.description
            row.variationOptionPrice.text = fmt(v.price)
            // A tap only forwards the variation to VariationSelectionHandler, which was given the
            // dialog and the onChosen callback.
            row.variationOptionRow.setOnClickListener { handler(v) }
        }
        override fun getItemCount(): Int = sorted.size
    }
    // Done closes the picker without choosing, so onChosen is not called through this button.
    binding.btnVariationDone.setOnClickListener { dialog.dismiss() }
    dialog.show()
    // Branding is applied after show, once the dialog's window exists.
    com.veltevel.ui.VenueBranding.applyPickerDialog(dialog)
}

/** Open-price entry: the typed amount is handed on as the price. */
internal fun MainActivity.showOpenPriceDialog(product: Product, onEntered: (Double) -> Unit) {
    val binding = DialogOpenItemAmountBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(binding.root)
    binding.openItemProductName.text = product.name
    val entry = MoneyAmountEntry()
    val pad = binding.openItemNumpadInclude
    fun render() = binding.openItemAmountInput.setText(entry.text)
    // The buttons are listed in digit order, so each index is its digit: the eighth entry,
    // splitNum7, appends "7".
    listOf(pad.splitNum0, pad.splitNum1, pad.splitNum2, pad.splitNum3, pad.splitNum4, pad.splitNum5, pad.splitNum6, pad.splitNum7, pad.splitNum8, pad.splitNum9)
        .forEachIndexed { d, b -> b.setOnClickListener { entry.appendDigit(d.toString()); render() } }
    pad.splitNumDot.setOnClickListener { entry.appendDot(); render() }
    pad.splitNumClear.setOnClickListener { entry.clear(); render() }
    binding.btnOpenItemCancel.setOnClickListener { dialog.dismiss() }
    binding.btnOpenItemAdd.setOnClickListener {
        val amount = entry.toAmount()
        // A zero or negative amount is ignored and the dialog stays open for another entry.
        if (amount <= 0.0) return@setOnClickListener
        dialog.dismiss()
        onEntered(amount)
    }
    dialog.show()
    com.veltevel.ui.VenueBranding.applyDialog(dialog)
}

internal fun MainActivity.handleModifierAttachResult(result: ModifierAttachResult) {
    when (result) {
        // Success needs no feedback; the two failures only toast.
        ModifierAttachResult.Success -> Unit
        ModifierAttachResult.NeedsParent -> TillToast.show(this, "Add an item first", Toast.LENGTH_SHORT)
        ModifierAttachResult.UnavailableAtPriceLevel -> TillToast.show(this, "Not available at this price level", Toast.LENGTH_SHORT)
    }
}

/** A scanner read: venue prefixes route it to a member, table, voucher or product lookup. */
internal fun MainActivity.handleRawScannerInput(raw: String) {
    // The venue's prefix rules are loaded on every scan, so rule changes apply to the next read.
    val parsed = PrefixParser.parse(raw, PrefixRulesStore(this).load())
    // A matched rule yields the parsed value; without a match, only the device suffix is stripped
    // from the raw read.
    val value = if (parsed.matched) parsed.value else PrefixParser.stripDeviceSuffix(raw)
    // A read that leaves nothing after parsing is dropped silently.
    if (value.isEmpty()) return
    lifecycleScope.launch {
        // Only a matched rule picks the lookup type; an unmatched read, or a rule with no type,
        // falls through to the product lookup.
        when (if (parsed.matched) parsed.rule?.lookupType else null) {
            PrefixLookupType.MEMBER -> showMemberLookupDialog(value)
            // A voucher found from the scan opens its confirm dialog with no onApplied callback; a
            // failed lookup shows the resolved error as a long toast.
            PrefixLookupType.VOUCHER -> when (val r = viewModel.lookupVoucherFromQr(value)) {
                is com.veltevel.ui.ProductListViewModel.LookupVoucherResult.Found -> showVoucherConfirmDialog(r.voucher, null)
                is com.veltevel.ui.ProductListViewModel.LookupVoucherResult.Error -> TillToast.show(this@handleRawScannerInput, resolveLookupErrorMessage(r.message), Toast.LENGTH_LONG)
            }
            PrefixLookupType.TABLE -> {
                val table = viewModel.findTableByScanValue(value)
                if (table == null) {
                    TillToast.show(this@handleRawScannerInput, "No table for ${value}", Toast.LENGTH_SHORT)
                } else {
                    // A found table is selected and opened, and the outcome goes through
                    // handleTableJournalLoadResult like any other table load.
                    handleTableJournalLoadResult(viewModel.selectTableAndOpen(table.ssuuid, table.name, table.total, false))
                }
            }
            else -> {
                val product = viewModel.findProductByScanValue(value)
                if (product == null) {
                    TillToast.show(this@handleRawScannerInput, "No product for ${value}", Toast.LENGTH_SHORT)
                } else {
                    // A scanned product takes the same path as a tapped tile, including the
                    // price-level check and variation choice.
                    onProductClicked(product)
                }
            }
        }
    }
}

// ---- configurator ----

internal fun MainActivity.showConfiguratorDialog(
    product: Product,
    variation: SellingVariation,
    configuratorId: String,
    configuratorDefinitionJson: JSONObject,
    steps: List<ConfiguratorStepDefinition>,
    cachedConfiguratorName: String?,
    nestDepth: Int,
    onComplete: (List<ConfiguratorSelection>) -> Unit,
    onCancel: (() -> Unit)?,
) {
    // With no steps, the flow completes at once with an empty selection list and no dialog.
    if (steps.isEmpty()) {
        onComplete(emptyList())
        return
    }
    // The title prefers a non-blank cached name, then the definition's "name" field, then the
    // product name.
    val name = cachedConfiguratorName?.takeIf { it.isNotBlank() } ?: configuratorDefinitionJson.optString("name", product.name)
    val variationName = com.veltevel.data.configurator.cleanCatalogLabel(variation.description).orEmpty()
    // Fresh state for the whole flow: an empty set per step, -1 per step for no radio choice, an
    // empty nested map per step, and cancelledWithoutComplete starting true so a close before
    // completion counts as a cancel. Any nestDepth above 0 marks the flow as nested, and it starts
    // at step 0.
    showConfiguratorStep(
        steps, this, name, nestDepth > 0, product.name, variationName.takeIf { it.isNotBlank() },
        Array(steps.size) { mutableSetOf() }, variationName, IntArray(steps.size) { -1 }, Ref.BooleanRef().apply { element = true },
        onComplete, product, variation, Array(steps.size) { mutableMapOf() }, nestDepth, Ref.BooleanRef(), onCancel, 0,
    )
}

/** Shows one configurator step; its options open nested configurators or are taken as plain choices. */
internal fun MainActivity.showConfiguratorStep(
    steps: List<ConfiguratorStepDefinition>,
    activity: MainActivity,
    configuratorName: String?,
    isNestedFlow: Boolean,
    productLabel: String,
    productSubtitle: String?,
    multiSelections: Array<MutableSet<Int>>,
    selectedVariationName: String,
    radioSelections: IntArray,
    cancelledWithoutComplete: Ref.BooleanRef,
    onComplete: (List<ConfiguratorSelection>) -> Unit,
    parentProduct: Product,
    parentVariation: SellingVariation,
    nestedByOption: Array<MutableMap<Int, List<ConfiguratorSelection>>>,
    nestDepth: Int,
    suppressCancelOnDismiss: Ref.BooleanRef,
    onCancel: (() -> Unit)?,
    stepIndex: Int,
) {
    val step = steps[stepIndex]
    // A step allows several choices only when maxSelection exceeds 1; otherwise it behaves as a
    // radio group.
    val isMulti = step.maxSelection > 1
    val isLastStep = stepIndex == steps.lastIndex
    val binding = DialogConfiguratorBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(binding.root)
    binding.configuratorStepTitle.text = "${configuratorName ?: productLabel} · ${step.stepName}"
    binding.configuratorStepSubtitle.text = listOfNotNull(productLabel, productSubtitle).joinToString(" · ")
    // This is the step's set as held when the dialog opens; the adapter and the confirm button
    // read it.
    val selected = multiSelections[stepIndex]
    // Reset for each new step dialog, so closing it counts as a cancel unless a hand-off sets the
    // flag again.
    suppressCancelOnDismiss.element = false
    // Taps are split by step kind: on multi steps the toggle returns whether the option changed
    // and only then is that item redrawn, while on single steps the opener handles the choice.
    val toggle = ConfiguratorToggle(
        selected, nestedByOption, stepIndex, multiSelections, step, nestDepth, activity, isMulti, binding, radioSelections, isLastStep, dialog, steps,
        cancelledWithoutComplete, onComplete, parentProduct, parentVariation, selectedVariationName, suppressCancelOnDismiss,
        configuratorName.orEmpty(), isNestedFlow, productLabel, productSubtitle.orEmpty(), onCancel,
    )
    val opener = ConfiguratorOpener(
        step, nestDepth, activity, isMulti, selected, multiSelections, stepIndex, binding, radioSelections, nestedByOption, isLastStep, dialog, steps,
        cancelledWithoutComplete, onComplete, parentProduct, parentVariation, selectedVariationName, suppressCancelOnDismiss,
        configuratorName.orEmpty(), isNestedFlow, productLabel, productSubtitle.orEmpty(), onCancel,
    )
    binding.configuratorOptionsGrid.layoutManager = GridLayoutManager(this, 3)
    binding.configuratorOptionsGrid.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(com.google.android.material.button.MaterialButton(parent.context)) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val opt = step.selectableItems[position]
            // Prices are looked up under the chosen variation's name and fall back to the option's
            // base price.
            val price = opt.priceByVariation[selectedVariationName] ?: opt.price
            val button = holder.itemView as Button
            // A zero price shows the name alone, so free options carry no price line.
            button.text = if (price != 0.0) "${selectableItemDisplayName(opt)}\n${fmt(price)}" else selectableItemDisplayName(opt)
            // The activated look marks set membership on multi steps and the recorded radio index
            // on single steps.
            button.isActivated = if (isMulti) position in selected else radioSelections[stepIndex] == position
            button.setOnClickListener {
                if (isMulti) {
                    if (toggle(position)) notifyItemChanged(position)
                } else {
                    opener(position)
                }
            }
        }
        override fun getItemCount(): Int = step.selectableItems.size
    }
    // Confirm is shown for multi steps and for optional single steps; a required single step
    // advances only by tapping an option.
    binding.btnConfiguratorConfirm.visibility = if (isMulti || step.minSelection == 0) View.VISIBLE else View.GONE
    binding.btnConfiguratorConfirm.setOnClickListener {
        // A single step counts 1 when a radio index is recorded (index 0 or more) and 0 otherwise;
        // fewer than minSelection keeps the dialog open with a toast.
        val count = if (isMulti) selected.size else if (radioSelections[stepIndex] >= 0) 1 else 0
        if (count < step.minSelection) {
            TillToast.show(this, "Choose at least ${step.minSelection}", Toast.LENGTH_SHORT)
            return@setOnClickListener
        }
        // The flag must be set before dismiss, because the dismiss listener reads it at once and
        // would otherwise fire onCancel.
        suppressCancelOnDismiss.element = true
        dialog.dismiss()
        if (isLastStep) {
            // The last step gathers the selections; no follow-up is needed, so afterFinish is
            // empty.
            finishConfiguratorFlow(steps, activity, radioSelections, multiSelections, cancelledWithoutComplete, onComplete, parentProduct, parentVariation, selectedVariationName, nestedByOption) {}
        } else {
            showConfiguratorStep(
                steps, activity, configuratorName, isNestedFlow, productLabel, productSubtitle, multiSelections, selectedVariationName, radioSelections,
                cancelledWithoutComplete, onComplete, parentProduct, parentVariation, nestedByOption, nestDepth, suppressCancelOnDismiss, onCancel, stepIndex + 1,
            )
        }
    }
    binding.btnConfiguratorDismiss.setOnClickListener { dialog.dismiss() }
    // onCancel fires only when the close was not a hand-off and no step has completed the flow.
    dialog.setOnDismissListener {
        // Closing to show another step (or a nested configurator) is a hand-off, not a cancel.
        if (!suppressCancelOnDismiss.element && cancelledWithoutComplete.element) onCancel?.invoke()
    }
    dialog.show()
    com.veltevel.ui.VenueBranding.applyPickerDialog(dialog)
}

/**
 * Shows the given step again with the same shared state, so earlier choices reappear as activated
 * options.
 */
internal fun MainActivity.reopenThisStep(
    stepIndex: Int,
    steps: List<ConfiguratorStepDefinition>,
    activity: MainActivity,
    configuratorName: String?,
    isNestedFlow: Boolean,
    productLabel: String,
    productSubtitle: String?,
    multiSelections: Array<MutableSet<Int>>,
    selectedVariationName: String,
    radioSelections: IntArray,
    cancelledWithoutComplete: Ref.BooleanRef,
    onComplete: (List<ConfiguratorSelection>) -> Unit,
    parentProduct: Product,
    parentVariation: SellingVariation,
    nestedByOption: Array<MutableMap<Int, List<ConfiguratorSelection>>>,
    nestDepth: Int,
    suppressCancelOnDismiss: Ref.BooleanRef,
    onCancel: (() -> Unit)?,
) = showConfiguratorStep(
    steps, activity, configuratorName, isNestedFlow, productLabel, productSubtitle, multiSelections, selectedVariationName, radioSelections,
    cancelledWithoutComplete, onComplete, parentProduct, parentVariation, nestedByOption, nestDepth, suppressCancelOnDismiss, onCancel, stepIndex,
)

/** A plain option (no nested configurator) was chosen on a step. */
internal fun MainActivity.onOptionChosenWithoutNesting(
    isMulti: Boolean,
    selectedIndices: MutableSet<Int>,
    step: ConfiguratorStepDefinition,
    multiSelections: Array<MutableSet<Int>>,
    stepIndex: Int,
    binding: DialogConfiguratorBinding,
    radioSelections: IntArray,
    nestedByOption: Array<MutableMap<Int, List<ConfiguratorSelection>>>,
    isLastStep: Boolean,
    activity: MainActivity,
    dialog: Dialog,
    steps: List<ConfiguratorStepDefinition>,
    cancelledWithoutComplete: Ref.BooleanRef,
    onComplete: (List<ConfiguratorSelection>) -> Unit,
    parentProduct: Product,
    parentVariation: SellingVariation,
    selectedVariationName: String,
    suppressCancelOnDismiss: Ref.BooleanRef,
    configuratorName: String?,
    isNestedFlow: Boolean,
    productLabel: String,
    productSubtitle: String?,
    nestDepth: Int,
    onCancel: (() -> Unit)?,
    optionIndex: Int,
) {
    if (isMulti) {
        // Once the step holds maxSelection options, further picks are refused with a toast.
        if (selectedIndices.size >= step.maxSelection) {
            TillToast.show(this, "At most ${step.maxSelection}", Toast.LENGTH_SHORT)
            return
        }
        selectedIndices.add(optionIndex)
        // The step's entry is replaced with a copy of the updated set before the option is
        // redrawn.
        multiSelections[stepIndex] = selectedIndices.toMutableSet()
        binding.configuratorOptionsGrid.adapter?.notifyItemChanged(optionIndex)
        return
    }
    // A single choice records the index and drops nested selections stored for other options of
    // this step, so only the chosen option's nested choices survive.
    radioSelections[stepIndex] = optionIndex
    nestedByOption[stepIndex].keys.filter { it != optionIndex }.forEach { nestedByOption[stepIndex].remove(it) }
    // Moving on is a hand-off, so the flag is set before the dialog closes.
    suppressCancelOnDismiss.element = true
    dialog.dismiss()
    if (isLastStep) {
        finishConfiguratorFlow(steps, activity, radioSelections, multiSelections, cancelledWithoutComplete, onComplete, parentProduct, parentVariation, selectedVariationName, nestedByOption) {}
    } else {
        showConfiguratorStep(
            steps, activity, configuratorName, isNestedFlow, productLabel, productSubtitle, multiSelections, selectedVariationName, radioSelections,
            cancelledWithoutComplete, onComplete, parentProduct, parentVariation, nestedByOption, nestDepth, suppressCancelOnDismiss, onCancel, stepIndex + 1,
        )
    }
}

/** Gathers the chosen options of every step (with their nested choices) and completes the flow. */
internal fun MainActivity.finishConfiguratorFlow(
    steps: List<ConfiguratorStepDefinition>,
    activity: MainActivity,
    radioSelections: IntArray,
    multiSelections: Array<MutableSet<Int>>,
    cancelledWithoutComplete: Ref.BooleanRef,
    onComplete: (List<ConfiguratorSelection>) -> Unit,
    parentProduct: Product,
    parentVariation: SellingVariation,
    selectedVariationName: String,
    nestedByOption: Array<MutableMap<Int, List<ConfiguratorSelection>>>,
    afterFinish: () -> Unit,
) {
    val selections = mutableListOf<ConfiguratorSelection>()
    steps.forEachIndexed { i, step ->
        val chosen = if (step.maxSelection > 1) multiSelections[i].sorted() else listOf(radioSelections[i]).filter { it >= 0 }
        chosen.forEach { idx ->
            val opt = step.selectableItems.getOrNull(idx) ?: return@forEach
            selections += ConfiguratorSelection(
                productId = opt.productId,
                productName = opt.productName,
                customDescription = opt.customDescription,
                price = opt.priceByVariation[selectedVariationName] ?: opt.price,
                stepName = step.stepName,
                isMainProduct = step.isMainProduct,
            )
            // Nested choices follow directly after their parent option, so options 0 and 2 give
            // option 0, its nested lines, option 2, its nested lines.
            nestedByOption[i][idx]?.let { selections += it }
        }
    }
    // Cleared before onComplete, so dialogs that close afterwards no longer report a cancel.
    cancelledWithoutComplete.element = false
    onComplete(selections)
    afterFinish()
}

/** Child selections are named under the parent step and option they were made in. */
internal fun MainActivity.remapNestedConfiguratorSelections(
    stepName: String,
    parentOptionLabel: String,
    childSelections: List<ConfiguratorSelection>,
): List<ConfiguratorSelection> = childSelections.map { it.copy(stepName = "$stepName › $parentOptionLabel › ${it.stepName}") }

// ---- basket dialog (portrait) ----

internal fun MainActivity.showBasketDialog(items: List<BasketDisplayItem>) {
    // Any earlier portrait basket dialog is closed first, so at most one is open.
    dismissPortraitBasketDialog()
    val binding = DialogBasketBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(binding.root)
    portraitBasketDialog = dialog
    // The first render uses current values so the dialog is filled before the flows emit.
    renderBasketDialog(dialog, binding, items, viewModel.tableSplitItemMode.value, viewModel.tableSplitSelectedIndices.value)
    // One collector re-renders on any change to the items, the split mode or the split selection;
    // the other follows the attached member. Both are cancelled on dismiss.
    val jobs = listOf(
        lifecycleScope.launch {
            combine(viewModel.basketDisplayItems, viewModel.tableSplitItemMode, viewModel.tableSplitSelectedIndices, ::basketDialogState)
                .collect(BasketDialogCollector(dialog, this@showBasketDialog, binding))
        },
        lifecycleScope.launch { viewModel.attachedMember.collect(BasketMemberCollector(this@showBasketDialog, binding)) },
    )
    dialog.setOnDismissListener {
        jobs.forEach(Job::cancel)
        // The field is cleared only if it still holds this dialog, since a newer one may already
        // have replaced it.
        if (portraitBasketDialog === dialog) portraitBasketDialog = null
    }
    binding.btnBasketDone.setOnClickListener { dialog.dismiss() }
    binding.btnBasketClear.setOnClickListener { viewModel.clearBasket() }
    binding.btnBasketPay.setOnClickListener {
        dialog.dismiss()
        startPayFlow()
    }
    // After a discount is applied, the basket dialog is reopened so the new totals show.
    binding.btnBasketDiscount.setOnClickListener { showDiscountDialog { reopenBasketDialog(dialog) } }
    // Splitting needs an open table: split mode is entered first, then the table's items are
    // loaded, and success or failure is handled on the UI thread.
    binding.btnBasketSplit.setOnClickListener {
        val table = viewModel.currentTable.value ?: return@setOnClickListener
        viewModel.enterTableSplitItemMode()
        lifecycleScope.launch {
            val result = viewModel.loadTableItemsIntoBasket(table.first)
            runOnUiThread {
                if (result.ok) TableSplitLoadedAction(this@showBasketDialog, result).run() else TableSplitLoadFailedAction(this@showBasketDialog).run()
            }
        }
    }
    // The dialog closes before paying, so the payment flow is not shown behind it.
    binding.btnBasketSplitPay.setOnClickListener {
        dialog.dismiss()
        payTableSplitSelection()
    }
    binding.btnBasketSplitDone.setOnClickListener { viewModel.exitTableSplitItemMode() }
    binding.btnBasketTransfer.setOnClickListener { pickTableForSplitTransfer() }
    dialog.show()
    com.veltevel.ui.VenueBranding.applyDialog(dialog)
}

internal fun MainActivity.renderBasketDialog(
    dialog: Dialog,
    binding: DialogBasketBinding,
    items: List<BasketDisplayItem>,
    splitMode: Boolean,
    splitSelected: Set<Int>,
) {
    val table = viewModel.currentTable.value
    // The title asks for lines in split mode; otherwise it shows the table's name, or "Order"
    // without a table.
    binding.paymentDialogTitle.text = if (splitMode) getString(R.string.journal_split_select_lines) else table?.second ?: "Order"
    binding.basketSplitActions.visibility = if (splitMode) View.VISIBLE else View.GONE
    binding.basketStandardActions.visibility = if (splitMode) View.GONE else View.VISIBLE
    // Splitting is offered only with an open table and when split bills are enabled on this till.
    binding.btnBasketSplit.visibility = if (table != null && tillConfigStore.splitBillsEnabled) View.VISIBLE else View.GONE
    // The count sums quantities, not lines: lines of 2 and 3 read "5 items".
    binding.basketItemCount.text = "${items.sumOf { it.item.quantity }} items"
    // Lines already sent to the table go through resolveTableShownBase together with the table's
    // known total, and pending lines are added on top: pending lines of 4.50 and 3.00 add 7.50 to
    // whatever base it returns.
    val pending = items.filter { it.isPending }.sumOf { it.item.lineTotal }
    val sent = items.filter { !it.isPending }.sumOf { it.item.lineTotal }
    binding.basketTotal.text = fmt(resolveTableShownBase(table, viewModel.currentTableTotal.value, sent) + pending)
    // Rows are rebuilt from scratch on each render, so every call re-inflates every line.
    binding.basketItemsContainer.removeAllViews()
    items.forEachIndexed { index, displayItem ->
        val item = displayItem.item
        val row = ItemBasketDialogBinding.inflate(LayoutInflater.from(this), binding.basketItemsContainer, false)
        row.itemName.text = if (item.variationDesc.isNotEmpty()) "${item.productName} (${item.variationDesc})" else item.productName
        val subtitle = basketCondimentSubtitle(item)
        row.itemSubtitle.visibility = if (subtitle != null) View.VISIBLE else View.GONE
        row.itemSubtitle.text = subtitle
        row.itemQty.text = "x${item.quantity}"
        row.itemTotal.text = fmt(item.lineTotal)
        // Lines are selectable only when a table is open; editing selection and inline actions
        // exist only outside split mode. Selecting a line re-renders with the latest basket items
        // but keeps the split state given to this call.
        bindJournalLineItem(
            row, displayItem, index,
            selectableForSplit = table != null,
            showInlineActions = !splitMode,
            isSelected = !splitMode && embeddedJournalSelectedIndex == index,
            onSelectForEdit = { selected ->
                embeddedJournalSelectedIndex = selected
                renderBasketDialog(dialog, binding, viewModel.basketDisplayItems.value, splitMode, splitSelected)
            },
            splitModeActive = splitMode,
            splitChecked = index in splitSelected,
            onToggleSplit = TableSplitLineToggledHandler(this),
        )
        binding.basketItemsContainer.addView(row.root)
    }
}

// ---- tables ----

internal fun MainActivity.handleTableJournalLoadResult(result: TableJournalLoadResult) {
    // Only the first matching case reports: a closed table also clears the current table, a failed
    // load reports failure, and a quantity mismatch outranks the offline notice.
    when {
        result.tableNotOpen -> {
            viewModel.clearCurrentTable()
            TillToast.show(this, "Table is no longer open", Toast.LENGTH_LONG)
        }
        !result.ok -> TillToast.show(this, "Could not load table", Toast.LENGTH_LONG)
        result.qtyMismatch -> TillToast.show(this, "Table items differ: ${result.cachedItemQty} here, ${result.serverItemQty} on server", Toast.LENGTH_LONG)
        result.networkUncertain -> TillToast.show(this, "Table loaded from this till (offline)", Toast.LENGTH_SHORT)
    }
    // The journal selection is cleared after every load, whatever the outcome, since indices may
    // now point at other lines.
    embeddedJournalSelectedIndex = null
}

/**
 * Without an open table this returns false and addBasketToTable is never called.
 */
internal suspend fun MainActivity.saveOpenTableBeforeBill(): Boolean =
    viewModel.currentTable.value != null && viewModel.addBasketToTable()

/** Prints the open table's bill (unpaid) from the journal. */
internal fun MainActivity.printJournalBill() {
    val items = viewModel.basketDisplayItems.value.map { it.item }
    // An empty journal prints nothing and gives no feedback.
    if (items.isEmpty()) return
    // The shown total uses the same table base rule as the basket dialog, fed with the sum of the
    // line totals.
    val total = resolveTableShownBase(viewModel.currentTable.value, viewModel.currentTableTotal.value, items.sumOf { it.lineTotal })
    // The print outcome arrives in a callback and is toasted on the UI thread, with "unknown" when
    // no error text is given.
    ReceiptPrintHelper.executePrint(
        this, tillConfigStore, paymentEngine, receiptLinesFor(items), total, items.sumOf { it.discountAmount }, 0.0, "Bill",
    ) { ok, err ->
        runOnUiThread { TillToast.show(this, if (ok) "Bill printed" else "Print failed: ${err ?: "unknown"}", Toast.LENGTH_SHORT) }
    }
}

internal fun MainActivity.showTableSavedDialog() {
    val b = DialogMessageBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(b.root)
    b.messageDialogTitle.text = "Saved to table"
    b.messageDialogBody.text = viewModel.currentTable.value?.second.orEmpty()
    b.btnMessageShare.visibility = View.GONE
    b.btnMessageOk.setOnClickListener {
        dialog.dismiss()
        // Acknowledging the message also leaves the table, so the next sale starts without one.
        viewModel.clearCurrentTable()
    }
    dialog.show()
}

internal fun MainActivity.pickTableForSplitTransfer() {
    val lines = viewModel.tableSplitLineSelectionsFor(viewModel.tableSplitSelectedIndices.value)
    // With no lines chosen, the prompt to select lines is shown again as a toast.
    if (lines.isNullOrEmpty()) {
        TillToast.show(this, R.string.journal_split_select_lines, Toast.LENGTH_SHORT)
        return
    }
    // The chosen lines wait in pendingSplitTransfer while the table list opens in pick-only mode.
    pendingSplitTransfer = lines
    openTables(pickOnly = true)
}

internal fun MainActivity.holdSaleOrShowHeld() {
    lifecycleScope.launch {
        // A basket with items is held; an empty one opens the list of held sales instead.
        if (viewModel.hasItemsForHoldSale()) {
            when (val r = viewModel.holdCurrentWalkInBasket()) {
                is HeldSaleOpResult.Error -> TillToast.show(this@holdSaleOrShowHeld, r.message ?: "Hold failed", Toast.LENGTH_LONG)
                HeldSaleOpResult.NeedsStaff -> TillToast.show(this@holdSaleOrShowHeld, "Log in as staff to hold sales", Toast.LENGTH_LONG)
                else -> TillToast.show(this@holdSaleOrShowHeld, "Sale held", Toast.LENGTH_SHORT)
            }
        } else {
            HeldSalesDialog.show(this@holdSaleOrShowHeld, this@holdSaleOrShowHeld, viewModel)
        }
    }
}

// ---- basket editing ----

internal fun MainActivity.showDiscountDialog(after: (() -> Unit)? = null) {
    // When the view model reports nothing to discount, no dialog opens.
    if (viewModel.requireItemsToDiscount() == null) return
    val b = DialogDiscountBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(b.root)
    b.btnDiscountCancel.setOnClickListener { dialog.dismiss() }
    b.btnDiscountApply.setOnClickListener {
        // Input that is not a number is ignored and the dialog stays open.
        val value = b.discountValueInput.text.toString().toDoubleOrNull() ?: return@setOnClickListener
        // The percent switch chooses percentage or fixed amount; a rejected discount keeps the
        // dialog open with a toast.
        if (viewModel.applyDiscountToBasket(value, b.discountTypePercent.isChecked)) {
            dialog.dismiss()
            after?.invoke()
        } else {
            TillToast.show(this, "Discount could not be applied", Toast.LENGTH_SHORT)
        }
    }
    dialog.show()
    com.veltevel.ui.VenueBranding.applyPaymentDialog(dialog)
}

internal fun MainActivity.showTransactionDescriptionDialog() {
    // The field starts with the current description, so OK with no edits keeps it.
    val input = EditText(this).apply { setText(viewModel.currentTransactionDescription().orEmpty()) }
    AlertDialog.Builder(this)
        .setTitle("Transaction description")
        .setView(input)
        .setPositiveButton(R.string.ok) { _, _ -> viewModel.setTransactionDescription(input.text.toString()) }
        .setNegativeButton(R.string.cancel, null)
        .show()
}

/** Price override of the selected journal line: the line's discount makes up the difference. */
internal fun MainActivity.showPriceOverrideDialog() {
    // The selected journal line is used, else the view model's default line; with neither, nothing
    // opens.
    val idx = embeddedJournalSelectedIndex ?: viewModel.defaultLineMessageDisplayIndex() ?: return
    val item = viewModel.basketItemAtDisplayIndex(idx) ?: return
    val input = EditText(this).apply {
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        setText(String.format(java.util.Locale.US, "%.2f", item.lineTotal))
    }
    AlertDialog.Builder(this)
        .setTitle(item.productName)
        .setView(input)
        .setPositiveButton(R.string.ok) { _, _ ->
            val newTotal = input.text.toString().toDoubleOrNull() ?: return@setPositiveButton
            // The discount is the gap from the undiscounted total: 3 x 4.00 with a new total of
            // 10.00 gives 2.00 off as a fixed amount. A higher price makes the gap negative and is
            // refused.
            val off = item.unitPrice * item.quantity - newTotal
            if (off < 0.0 || !viewModel.applyDiscountToBasket(off, false)) {
                TillToast.show(this, "Discount could not be applied", Toast.LENGTH_SHORT)
            }
        }
        .setNegativeButton(R.string.cancel, null)
        .show()
}

internal fun MainActivity.voidSelectedItem() {
    val idx = embeddedJournalSelectedIndex ?: return
    if (!viewModel.canRemoveBasketItemAt(idx)) return
    // A line already on the server table is voided by one unit; a local line is removed outright.
    if (viewModel.isServerJournalLineAt(idx)) viewModel.voidServerTableLineAt(idx, 1) else viewModel.removeBasketItemAt(idx)
    // The selection is cleared because the indices may have shifted.
    embeddedJournalSelectedIndex = null
}

// ---- members ----

internal fun MainActivity.showMemberLookupDialog(prefilledNumber: String? = null) {
    val binding = DialogMemberLookupBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(binding.root)
    // The search job and generation counter are shared by both name fields, so typing in either
    // cancels a search started from the other.
    val job = Ref.ObjectRef<Job?>()
    val generation = Ref.IntRef()
    binding.memberFirstNameInput.addTextChangedListener(MemberLookupNameWatcher1(job, binding, generation, this, dialog))
    binding.memberLastNameInput.addTextChangedListener(MemberLookupNameWatcher2(job, binding, generation, this, dialog))
    // The button is disabled and the old error hidden before the lookup; blank fields are passed
    // as null.
    binding.btnMemberAttach.setOnClickListener {
        binding.btnMemberAttach.isEnabled = false
        binding.memberLookupError.visibility = View.GONE
        lifecycleScope.launch {
            attachMemberLookup(
                binding.memberNumberInput.text.toString().trim().ifEmpty { null },
                binding.memberEmailInput.text.toString().trim().ifEmpty { null },
                binding.memberPhoneInput.text.toString().trim().ifEmpty { null },
                binding.memberFirstNameInput.text.toString().trim().ifEmpty { null },
                binding.memberLastNameInput.text.toString().trim().ifEmpty { null },
                binding,
                dialog,
            )
        }
    }
    binding.btnMemberScanQr.setOnClickListener { showMemberQrScanDialog(MemberLookupScanHandler(this, dialog, binding)) }
    binding.btnMemberClear.setOnClickListener {
        viewModel.clearAttachedMember()
        dialog.dismiss()
    }
    // Closing the dialog cancels any name search still running.
    dialog.setOnDismissListener { job.element?.cancel() }
    dialog.show()
    com.veltevel.ui.VenueBranding.applyPaymentDialog(dialog)
    // A prefilled number is handled after show, exactly as a scanned code.
    prefilledNumber?.let { MemberLookupScanHandler(this, dialog, binding)(it) }
}

/** Debounced name search: each edit cancels the running search and starts a newer one. */
internal fun scheduleNameSearch(
    nameSearchJob: Ref.ObjectRef<Job?>,
    binding: DialogMemberLookupBinding,
    nameSearchGeneration: Ref.IntRef,
    activity: MainActivity,
    dialog: Dialog,
) {
    // The previous search is cancelled and the counter raised before anything else, so even a
    // cleared query outdates searches already running.
    nameSearchJob.element?.cancel()
    val generation = ++nameSearchGeneration.element
    val first = binding.memberFirstNameInput.text.toString().trim()
    val last = binding.memberLastNameInput.text.toString().trim()
    // Both fields empty clears the results and starts no search.
    if (first.isEmpty() && last.isEmpty()) {
        showMemberLookupDialogClearNameSearchResults(binding)
        return
    }
    // The launched search receives the generation it was started under along with the trimmed
    // names.
    nameSearchJob.element = activity.lifecycleScope.launch {
        scheduleNameSearch(generation, nameSearchGeneration, binding, activity, first, last, dialog)
    }
}

internal fun showMemberLookupDialogClearNameSearchResults(binding: DialogMemberLookupBinding) {
    binding.memberSearchResults.removeAllViews()
    binding.memberSearchStatus.visibility = View.GONE
}

internal fun MainActivity.showMemberLookupDialogAddMemberSearchRow(binding: DialogMemberLookupBinding, dialog: Dialog, member: Member) {
    val row = TextView(this).apply {
        // The row joins the name, number and plan that are present with " · ".
        text = listOfNotNull(member.fullName, member.memberNumber, member.planName).joinToString(" · ")
        setPadding(24, 20, 24, 20)
        setOnClickListener { showMemberLookupDialogOpenMemberFromLookup(dialog, member) }
    }
    binding.memberSearchResults.addView(row)
}

internal fun MainActivity.showMemberLookupDialogOpenMemberFromLookup(lookupDialog: Dialog, member: Member) {
    // The lookup dialog closes first, so only the confirm dialog remains.
    lookupDialog.dismiss()
    val b = DialogMemberConfirmBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(b.root)
    b.memberConfirmName.text = member.fullName
    b.memberConfirmNumber.text = member.memberNumber.orEmpty()
    b.memberConfirmPlan.text = member.planName.orEmpty()
    b.memberConfirmStatus.text = member.status
    b.memberConfirmExpiry.text = member.expiryDate.orEmpty()
    // Any status other than "active", in any case, shows a warning naming the status; attaching is
    // still allowed.
    val active = member.status.equals("active", ignoreCase = true)
    b.memberConfirmWarning.visibility = if (active) View.GONE else View.VISIBLE
    b.memberConfirmWarning.text = if (active) "" else "Member is ${member.status}"
    b.btnMemberConfirmCancel.setOnClickListener { dialog.dismiss() }
    b.btnMemberConfirmAttach.setOnClickListener {
        // The button is disabled before the coroutine starts, so a double tap cannot attach twice.
        b.btnMemberConfirmAttach.isEnabled = false
        lifecycleScope.launch { attachConfirmedMember(this@showMemberLookupDialogOpenMemberFromLookup, member, dialog, b) }
    }
    dialog.show()
    com.veltevel.ui.VenueBranding.applyPaymentDialog(dialog)
}

internal fun MainActivity.showMemberLookupDialogPickMemberFromMatches(lookupDialog: Dialog, members: List<Member>) {
    AlertDialog.Builder(this)
        .setTitle("Choose member")
        .setItems(members.map { listOfNotNull(it.fullName, it.memberNumber).joinToString(" · ") }.toTypedArray()) { _, which ->
            showMemberLookupDialogOpenMemberFromLookup(lookupDialog, members[which])
        }
        .setNegativeButton(R.string.cancel, null)
        .show()
}

internal fun MainActivity.showMemberLookupDialogShowLookupError(binding: DialogMemberLookupBinding, message: String) =
    MainActivity.showLookupError(binding, message)

internal fun MainActivity.showMemberLookupDialogResolveLookupErrorMessage(message: String): String = resolveLookupErrorMessage(message)

/** Known lookup errors get the till's own wording; any other message is shown as it is. */
internal fun MainActivity.resolveLookupErrorMessage(message: String, fallback: String? = null): String = when {
    message.equals("Member not found", ignoreCase = true) -> getString(R.string.member_not_found)
    message.equals("Voucher not found", ignoreCase = true) -> "Voucher not found"
    // A blank message uses the caller's fallback, or "Lookup failed" when none is given.
    message.isBlank() -> fallback ?: "Lookup failed"
    else -> message
}

internal fun MainActivity.showMemberQrScanDialog(onScanned: (String) -> Unit) {
    val scanBinding = DialogMemberQrScanBinding.inflate(layoutInflater)
    val scanDialog = Dialog(this, R.style.DialogTheme)
    scanDialog.setContentView(scanBinding.root)
    // The flag is shared with the decode callback so only the first code read is delivered.
    val delivered = Ref.BooleanRef()
    scanBinding.memberBarcodeScanner.decodeContinuous(MainActivityShowMemberQrScanDialog1(delivered, scanBinding, scanDialog, onScanned))
    scanBinding.btnMemberScanCancel.setOnClickListener { scanDialog.dismiss() }
    // The camera is paused on every dismissal, including Cancel.
    scanDialog.setOnDismissListener { scanBinding.memberBarcodeScanner.pause() }
    scanDialog.show()
    // The scanner resumes only after show, once its view is on screen.
    scanBinding.memberBarcodeScanner.resume()
}

internal fun showMemberQrScanDialogFinishScan(
    delivered: Ref.BooleanRef,
    scanBinding: DialogMemberQrScanBinding,
    scanDialog: Dialog,
    onScanned: (String) -> Unit,
    raw: String,
) {
    // Continuous decoding can report again after the first hit; later reads are ignored.
    if (delivered.element) return
    delivered.element = true
    // The scanner is paused and the dialog closed before onScanned runs, so whatever onScanned
    // opens is not shown under the scan dialog.
    scanBinding.memberBarcodeScanner.pause()
    scanDialog.dismiss()
    onScanned(raw)
}

// ---- vouchers ----

internal fun MainActivity.showVoucherLookupDialog(onApplied: (() -> Unit)?) {
    val binding = DialogVoucherLookupBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(binding.root)
    binding.btnVoucherLookup.setOnClickListener {
        val number = binding.voucherNumberInput.text.toString().trim()
        // An empty number is ignored; otherwise the button is disabled and the old error hidden
        // while the lookup runs.
        if (number.isEmpty()) return@setOnClickListener
        binding.btnVoucherLookup.isEnabled = false
        binding.voucherLookupError.visibility = View.GONE
        lifecycleScope.launch { lookupVoucherByNumber(number, binding, dialog, onApplied) }
    }
    binding.btnVoucherScanQr.setOnClickListener { showVoucherQrScanDialog(VoucherLookupScanHandler(this, binding, dialog, onApplied)) }
    binding.btnVoucherClear.setOnClickListener {
        // Clearing removes the applied voucher and closes the dialog.
        viewModel.clearAppliedVoucher()
        dialog.dismiss()
    }
    dialog.show()
    com.veltevel.ui.VenueBranding.applyPaymentDialog(dialog)
}

internal fun MainActivity.showVoucherQrScanDialog(onScanned: (String) -> Unit) {
    val scanBinding = DialogVoucherQrScanBinding.inflate(layoutInflater)
    val scanDialog = Dialog(this, R.style.DialogTheme)
    scanDialog.setContentView(scanBinding.root)
    // Each scan dialog gets its own delivered flag, so a new scan starts unblocked.
    scanBinding.voucherBarcodeScanner.decodeContinuous(VoucherQrScanCallback(Ref.BooleanRef(), scanBinding, scanDialog, onScanned))
    scanBinding.btnVoucherScanCancel.setOnClickListener {
        scanDialog.dismiss()
        VoucherQrScanCancelled()
    }
    // The camera is paused on every dismissal, as with the member scanner.
    scanDialog.setOnDismissListener { scanBinding.voucherBarcodeScanner.pause() }
    scanDialog.show()
    scanBinding.voucherBarcodeScanner.resume()
}

internal fun MainActivity.showLookupError(binding: DialogVoucherLookupBinding, message: String) {
    binding.voucherLookupError.text = message
    binding.voucherLookupError.visibility = View.VISIBLE
}

internal fun MainActivity.showVoucherConfirmDialog(voucher: Voucher, onApplied: (() -> Unit)?) {
    val b = DialogVoucherConfirmBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(b.root)
    b.voucherConfirmNumber.text = voucher.voucherNumber ?: voucher.id
    b.voucherConfirmType.text = voucher.type.name
    b.voucherConfirmRemaining.text = fmt(voucher.remainingValue)
    val due = amountDueForPayment(viewModel.itemsForPayment)
    // The amount to apply is the smaller of the amount due and the voucher balance, never below
    // zero: due 12.00 against 20.00 remaining shows 12.00, and a negative amount due shows 0.00.
    b.voucherConfirmApplyAmount.text = fmt(minOf(due, voucher.remainingValue).coerceAtLeast(0.0))
    b.voucherConfirmWarning.visibility = View.GONE
    b.btnVoucherConfirmCancel.setOnClickListener { dialog.dismiss() }
    b.btnVoucherConfirmApply.setOnClickListener {
        // The apply button is disabled before the coroutine starts to stop a second apply.
        b.btnVoucherConfirmApply.isEnabled = false
        lifecycleScope.launch { applyVoucherAndConfirm(voucher, dialog, b, onApplied) }
    }
    dialog.show()
    com.veltevel.ui.VenueBranding.applyPaymentDialog(dialog)
}

// ---- sync / Elina ----

internal fun MainActivity.showSyncSecretPromptDialog(error: String) {
    val b = DialogSyncSecretPromptBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(b.root)
    b.syncErrorMessage.text = error
    b.btnSecretCancel.setOnClickListener { dialog.dismiss() }
    b.btnSecretRetry.setOnClickListener {
        val secret = b.syncSecretInput.text.toString().trim()
        val base = SyncTokenStore(this).baseUrl
        // A new secret is saved only when it is non-empty and a base URL is already stored; the
        // product sync is retried in either case.
        if (secret.isNotEmpty() && !base.isNullOrBlank()) viewModel.setSyncCredentials(base, secret)
        dialog.dismiss()
        viewModel.syncProducts()
    }
    dialog.show()
}

internal fun MainActivity.showElinaVerifyFailedDialog(message: String) {
    val b = DialogElinaVerifyFailedBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(b.root)
    val store = com.veltevel.data.prefs.ElinaConfigStore(this)
    b.elinaVerifyError.text = message
    b.elinaVerifyUrl.text = store.getBaseUrl().orEmpty()
    b.elinaVerifyUsername.text = store.getUsername().orEmpty()
    // The password itself is never shown; a mask appears only when one is stored.
    b.elinaVerifyPassword.text = if (store.getPassword().isNullOrEmpty()) "" else "••••"
    b.btnElinaVerifyDismiss.setOnClickListener { dialog.dismiss() }
    dialog.show()
}

// ---- manager, admin and system tools ----

internal fun MainActivity.showManagerDialog() {
    val b = DialogManagerBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(b.root)
    MainActivity.refreshCashDrawerCard(b.btnManagerCashDrawerSource, this)
    // The labels show the state at the moment the menu opens.
    b.btnManagerProductBrowserLabel.text = (if (viewModel.isKeyMapMode()) "Browse: keys" else "Browse: groups")
    b.btnManagerLightModeLabel.text = (if (uiPerformancePrefs.lightModeEnabled) "Light mode: on" else "Light mode: off")
    b.btnAdminManagement.setOnClickListener { showAdminManagementDialog() }
    b.btnAdminReports.setOnClickListener { showAdminReportsDialog() }
    b.btnManagerCashDrawer.setOnClickListener { noSale() }
    // No sale closes the admin menus first; the cash drawer button calls noSale without closing
    // them.
    b.btnManagerNoSale.setOnClickListener {
        adminMenus.dismissAll()
        noSale()
    }
    b.btnManagerInformation.setOnClickListener { showInformationDialog() }
    b.btnManagerLightMode.setOnClickListener {
        // Light mode is flipped and the activity recreated so the whole screen is rebuilt in the
        // new mode.
        uiPerformancePrefs.lightModeEnabled = !uiPerformancePrefs.lightModeEnabled
        adminMenus.dismissAll()
        recreate()
    }
    b.btnManagerProductBrowser.setOnClickListener {
        viewModel.setKeyMapBrowsingEnabled(!viewModel.isKeyMapMode())
        adminMenus.dismissAll()
    }
    b.btnManagerLogout.setOnClickListener {
        adminMenus.dismissAll()
        logout()
    }
    b.btnManagerExitTill.setOnClickListener {
        adminMenus.dismissAll()
        finishAffinity()
    }
    lifecycleScope.launch {
        // The pending upload count is read once when the menu opens; null counts as 0, and 0 hides
        // the offline section.
        val pending = viewModel.pendingUploadCount.value ?: 0
        b.offlineSyncContainer.visibility = if (pending > 0) View.VISIBLE else View.GONE
        b.offlineSyncCount.text = pending.toString()
    }
    // The manager menu is the root; every submenu is shown with a back button on top of it.
    adminMenus.show(dialog, b.root, isRoot = true, showBack = false)
}

private fun MainActivity.showAdminManagementDialog() {
    val b = DialogAdminManagementBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(b.root)
    b.txtAdminMgmtReturn.text = (if (viewModel.isReturnModeEnabled()) "Return mode: on" else "Return mode: off")
    b.txtAdminMgmtTrainingMode.text = (if (viewModel.isTrainingMode()) "Training mode: on" else "Training mode: off")
    b.btnAdminMgmtProductImagesLabel.text = (if (uiPerformancePrefs.productImagesEnabled) "Product images: on" else "Product images: off")
    b.btnAdminMgmtFindGateway.setOnClickListener { FindGatewayDialog.show(this, this) }
    b.btnAdminMgmtKeySet.setOnClickListener {
        viewModel.setKeyMapBrowsingEnabled(!viewModel.isKeyMapMode())
        adminMenus.dismissAll()
    }
    b.btnAdminMgmtMember.setOnClickListener {
        adminMenus.dismissAll()
        showMemberLookupDialog()
    }
    // Price levels are loaded first, then the order picker opens with them.
    b.btnAdminMgmtPriceLevel.setOnClickListener { lifecycleScope.launch { showPriceLevelOrderPicker(pickVenuePriceLevels()) } }
    b.btnAdminMgmtProductImages.setOnClickListener {
        uiPerformancePrefs.productImagesEnabled = !uiPerformancePrefs.productImagesEnabled
        // The product grid's adapter is told at once, so images change without a reload.
        adapter.setProductImagesEnabled(uiPerformancePrefs.productImagesEnabled)
        adminMenus.dismissAll()
    }
    b.btnAdminMgmtReturn.setOnClickListener {
        viewModel.toggleReturnModeEnabled()
        adminMenus.dismissAll()
    }
    b.btnAdminMgmtTrainingMode.setOnClickListener {
        viewModel.setTrainingMode(!viewModel.isTrainingMode())
        adminMenus.dismissAll()
    }
    b.btnAdminMgmtSystemTools.setOnClickListener { showSystemToolsHubDialog() }
    adminMenus.show(dialog, b.root, isRoot = false, showBack = true)
}

private fun MainActivity.showAdminReportsDialog() {
    val b = DialogAdminReportsBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(b.root)
    // The Norway compliance section shows only for venues ComplianceGate reports as Norwegian.
    val norway = com.veltevel.compliance.ComplianceGate.isNorwayVenue(this)
    b.layoutNorwayCompliance.visibility = if (norway) View.VISIBLE else View.GONE
    b.btnAdminReportsTransactions.setOnClickListener { startActivity(Intent(this, TransactionsActivity::class.java)) }
    b.btnAdminReportsOnlineOrders.setOnClickListener { startActivity(Intent(this, OnlineOrdersActivity::class.java)) }
    b.btnAdminReportsXReport.setOnClickListener {
        // The chosen row indexes XReportRange.entries, so the three labels must stay in the order
        // of those entries.
        val ranges = MainActivity.XReportRange.entries
        AlertDialog.Builder(this)
            .setTitle("X report")
            .setItems(arrayOf(getString(R.string.manager_x_report_range_today), getString(R.string.manager_x_report_range_yesterday), getString(R.string.manager_x_report_range_this_week))) { _, which ->
                lifecycleScope.launch {
                    // With no receipt printer host, an empty host is passed.
                    xReportPrint(ranges[which], tillConfigStore.resolveReceiptPrinterHost().orEmpty(), tillConfigStore.assignedPrinterPort)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
    b.btnAdminReportsZReport.setOnClickListener { runZReport() }
    b.btnAdminReportsSaftExport.setOnClickListener {
        lifecycleScope.launch {
            // The SAF-T result is shown in a message dialog: entry count, path and detail on
            // success, the reason on failure.
            val result = exportSaftResult(this@showAdminReportsDialog)
            showMessageDialog(
                "SAF-T export",
                when (result) {
                    is com.veltevel.compliance.saft.AuditExportHandler.ExportResult.Success -> "${result.entryCount} entries\n${result.displayPath}\n${result.detail}"
                    is com.veltevel.compliance.saft.AuditExportHandler.ExportResult.Failure -> result.reason
                },
            )
        }
    }
    b.btnAdminReportsRsaPublicPem.setOnClickListener {
        // Without a signing key, the dialog says so instead of showing a key.
        showMessageDialog("RSA public key", exportRsaPublicKeyPem() ?: "No signing key on this till")
    }
    adminMenus.show(dialog, b.root, isRoot = false, showBack = true)
}

/** Z report: open tabs are cleared first, then the journal-backed report prints. */
private fun MainActivity.runZReport() {
    lifecycleScope.launch {
        val venueId = tillConfigStore.venueId
        // Open tabs are cleared only when a venue id is set; without one, the report still prints.
        if (!venueId.isNullOrBlank()) clearOpenTabsForZReport(this@runZReport, venueId)
        // A failure while building the lines is reported through the same callback as a print
        // failure.
        val lines = runCatching { buildZReportPrintLines(this@runZReport) }
        lines.onFailure { e -> ManagerZReportResultCallback(this@runZReport)(false, e.message) }
        lines.onSuccess { rows ->
            val printable = rows.map { (l, r) -> l to r.orEmpty() }
            // An ESC/POS receipt output is used when present; otherwise the payment engine prints
            // the terminal payload, and with no engine the missing-printer message is reported.
            if (tillConfigStore.hasEscPosReceiptOutput()) {
                EpsonEscPosPrinter.forTill(this@runZReport, tillConfigStore).printLeftRightReport("Z REPORT", printable, ManagerZReportResultCallback(this@runZReport))
            } else {
                val engine = paymentEngine
                if (engine == null) ManagerZReportResultCallback(this@runZReport)(false, getString(R.string.manager_drawer_no_printer))
                else runCatching { engine.print(buildKineticXReportPayload("Z REPORT", printable)) }
                    .onSuccess { ManagerZReportResultCallback(this@runZReport)(true, null) }
                    .onFailure { e -> ManagerZReportResultCallback(this@runZReport)(false, e.message) }
            }
        }
    }
}

private fun MainActivity.showInformationDialog() {
    val b = com.veltevel.databinding.DialogManagerInformationBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(b.root)
    b.managerInfoVenue.text = tillConfigStore.venueId.orEmpty()
    // Name and till id are joined with " · ", leaving out whichever is null.
    b.managerInfoTill.text = listOfNotNull(tillConfigStore.tillName, com.veltevel.data.prefs.TillIdStore(this).tillId).joinToString(" · ")
    b.managerInfoLocation.text = tillConfigStore.locationName.orEmpty()
    b.managerInfoKeySet.text = tillConfigStore.keyMapCatalog?.sets?.joinToString { it.name }.orEmpty()
    b.managerInfoHardware.text = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}"
    // If the package info cannot be read, the version shows empty.
    b.managerInfoVersion.text = runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull().orEmpty()
    adminMenus.show(dialog, b.root, isRoot = false, showBack = true)
}

private fun MainActivity.showSystemToolsHubDialog() {
    val b = DialogSystemToolsHubBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(b.root)
    // The same refresh runs once now and again after each source change, so the card always names
    // the current source.
    b.btnSystemToolsHubCashDrawer.setOnClickListener(View.OnClickListener { showCashDrawerSourcePicker(CashDrawerCardRefreshAction(b.btnSystemToolsHubCashDrawerSource, this)) })
    CashDrawerCardRefreshAction(b.btnSystemToolsHubCashDrawerSource, this)()
    b.btnSystemToolsHubDevTools.setOnClickListener { SystemToolsHubDevAction(this)() }
    b.btnSystemToolsHubInformation.setOnClickListener { showSystemToolsInformationDialog() }
    b.btnSystemToolsHubManageData.setOnClickListener { showSystemToolsManageDataDialog() }
    adminMenus.show(dialog, b.root, isRoot = false, showBack = true)
}

private fun MainActivity.showCashDrawerSourcePicker(onChanged: () -> Unit) {
    val sources = com.veltevel.data.prefs.CashDrawerSource.entries
    AlertDialog.Builder(this)
        .setTitle("Cash drawer")
        .setItems(sources.map { it.prefValue }.toTypedArray()) { _, which ->
            com.veltevel.data.prefs.CashDrawerPrefs(this).setSource(sources[which])
            // onChanged runs only after the new source is saved.
            onChanged()
        }
        .setNegativeButton(R.string.cancel, null)
        .show()
}

private fun MainActivity.showSystemToolsInformationDialog() {
    val b = DialogSystemToolsInformationBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(b.root)
    CashDrawerCardRefreshAction(b.btnSystemToolsCashDrawerSource, this)()
    b.btnSystemToolsCashDrawer.setOnClickListener { showCashDrawerSourcePicker(CashDrawerCardRefreshAction(b.btnSystemToolsCashDrawerSource, this)) }
    // Without a customer display controller the status reads as not connected.
    val connected = customerDisplayController?.isConnected() == true
    b.btnSystemToolsCustomerDisplayStatus.text = (if (connected) "Connected" else "Not connected")
    b.btnSystemToolsCustomerDisplay.setOnClickListener { customerDisplayController?.sync() }
    b.btnSystemToolsNetwork.setOnClickListener { NetworkDiagnosisDialog.show(this, this, emptyList(), false) }
    b.btnSystemToolsTillConfigSubtitle.text = tillConfigStore.resolveCardPaymentIntegration().wire
    // The till's configuration lives in the back office.
    b.btnSystemToolsTillConfig.setOnClickListener { startActivity(Intent(this, BackOfficeActivity::class.java)) }
    adminMenus.show(dialog, b.root, isRoot = false, showBack = true)
}

private fun MainActivity.showSystemToolsManageDataDialog() {
    val b = DialogSystemToolsManageDataBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(b.root)
    b.btnSystemToolsPrinterManager.setOnClickListener { startActivity(Intent(this, PrinterManagerActivity::class.java)) }
    b.btnSystemToolsSync.setOnClickListener { showSyncMenuDialog() }
    b.btnSystemToolsTillId.setOnClickListener { startActivity(TillIdActivity.freshSetupIntent(this, false)) }
    b.btnSystemToolsClearData.setOnClickListener {
        AlertDialog.Builder(this)
            .setTitle("Clear data")
            .setMessage("Erase all data on this till and return to setup?")
            .setPositiveButton(R.string.ok) { _, _ ->
                adminMenus.dismissAll()
                // The menus close before the reset starts.
                lifecycleScope.launch { factoryResetAndRestart() }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
    adminMenus.show(dialog, b.root, isRoot = false, showBack = true)
}

private fun MainActivity.showSyncMenuDialog() {
    val b = com.veltevel.databinding.DialogSyncMenuBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(b.root)
    b.btnSyncMenuSyncTillSubtitle.text = com.veltevel.data.prefs.TillIdStore(this).tillId.orEmpty()
    b.btnSyncMenuSyncTill.setOnClickListener {
        dialog.dismiss()
        viewModel.syncTillConfig(SyncMenuResultAction(this))
    }
    b.btnSyncMenuSyncProducts.setOnClickListener {
        dialog.dismiss()
        viewModel.syncProducts()
    }
    b.btnSyncMenuSyncGroups.setOnClickListener {
        dialog.dismiss()
        viewModel.syncGroups(SyncMenuToastAction(this))
    }
    b.btnSyncMenuClearProducts.setOnClickListener {
        // Clearing does not close the menu, so several clears can be made in turn.
        viewModel.clearProducts()
        TillToast.show(this, "Products cleared", Toast.LENGTH_SHORT)
    }
    b.btnSyncMenuClearGroups.setOnClickListener {
        viewModel.clearGroups()
        TillToast.show(this, "Groups cleared", Toast.LENGTH_SHORT)
    }
    b.btnSyncMenuElinaConfig.setOnClickListener { showElinaConfigDialog() }
    b.btnSyncMenuBack.setOnClickListener { dialog.dismiss() }
    adminMenus.show(dialog, b.root, isRoot = false, showBack = true)
}

/** Elina (room charge) server settings, with a test lookup before saving. */
private fun MainActivity.showElinaConfigDialog() {
    val b = com.veltevel.databinding.DialogElinaConfigBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(b.root)
    val store = com.veltevel.data.prefs.ElinaConfigStore(this)
    b.elinaUrlInput.setText(store.getBaseUrl().orEmpty())
    b.elinaUsernameInput.setText(store.getUsername().orEmpty())
    b.elinaPasswordInput.setText(store.getPassword().orEmpty())
    b.btnElinaTest.setOnClickListener {
        val url = b.elinaUrlInput.text.toString().trim()
        if (url.isEmpty()) return@setOnClickListener
        b.btnElinaTest.isEnabled = false
        b.elinaTestResult.text = "Testing…"
        // The test runs on the IO dispatcher with the values now in the fields, not the stored
        // ones, so settings can be tried before saving.
        lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            testElinaConfig(this@showElinaConfigDialog, url, b.elinaUsernameInput.text.toString().trim(), b.elinaPasswordInput.text.toString(), b)
        }
    }
    b.btnElinaSave.setOnClickListener {
        // Blank fields are saved as null; URL and username are trimmed but the password is kept
        // exactly as typed.
        store.setBaseUrl(b.elinaUrlInput.text.toString().trim().ifEmpty { null })
        store.setUsername(b.elinaUsernameInput.text.toString().trim().ifEmpty { null })
        store.setPassword(b.elinaPasswordInput.text.toString().ifEmpty { null })
        dialog.dismiss()
    }
    b.btnElinaCancel.setOnClickListener { dialog.dismiss() }
    dialog.show()
}

internal fun MainActivity.showSystemToolsDevDialog() {
    val b = DialogSystemToolsDevBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(b.root)
    // Redrawn after every toggle so each label follows the value just changed.
    fun labels() {
        b.btnSystemToolsVerboseLogsLabel.text = onOff(uiPerformancePrefs.verboseLogsEnabled)
        b.btnSystemToolsLowImpactImagesLabel.text = onOff(uiPerformancePrefs.lowImpactImagesEnabled)
        b.btnSystemToolsCollectPhoneLabel.text = onOff(tillConfigStore.collectPhoneNumberEnabled)
        b.btnSystemToolsCollectQrLabel.text = onOff(tillConfigStore.collectQrCodeEnabled)
        updateButtonPageLabel(b, this)
    }
    labels()
    b.btnSystemToolsPositiveApp2App.setOnClickListener { startActivity(Intent(this, PositiveApp2AppActivity::class.java)) }
    b.btnSystemToolsPrinterManager.setOnClickListener { startActivity(Intent(this, PrinterManagerActivity::class.java)) }
    b.btnSystemToolsViewLogs.setOnClickListener { startActivity(Intent(this, LogsActivity::class.java)) }
    // The NearPay soft POS entry is shown only on NearPay tills.
    b.btnSystemToolsNearpaySoftPos.visibility = if (tillConfigStore.isNearPay) View.VISIBLE else View.GONE
    b.btnSystemToolsLocalApi.setOnClickListener { showLocalApiSettingsDialog() }
    b.btnSystemToolsVerboseLogs.setOnClickListener { uiPerformancePrefs.verboseLogsEnabled = !uiPerformancePrefs.verboseLogsEnabled; labels() }
    b.btnSystemToolsLowImpactImages.setOnClickListener {
        uiPerformancePrefs.lowImpactImagesEnabled = !uiPerformancePrefs.lowImpactImagesEnabled
        adapter.setLowImpactImagesEnabled(uiPerformancePrefs.lowImpactImagesEnabled)
        labels()
    }
    b.btnSystemToolsCollectPhone.setOnClickListener { tillConfigStore.collectPhoneNumberEnabled = !tillConfigStore.collectPhoneNumberEnabled; labels() }
    b.btnSystemToolsCollectQr.setOnClickListener { tillConfigStore.collectQrCodeEnabled = !tillConfigStore.collectQrCodeEnabled; labels() }
    b.btnSystemToolsGrid.setOnClickListener { showGridColumnsDialog() }
    val styleAction = SystemToolsDevStyleAction(this, b)
    b.btnSystemToolsButtonPage.setOnClickListener {
        AlertDialog.Builder(this)
            .setTitle("Button style")
            .setItems(arrayOf("1", "2", "3")) { _, which -> styleAction(which + 1) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
    adminMenus.show(dialog, b.root, isRoot = false, showBack = true)
}

private fun MainActivity.onOff(on: Boolean): String = (if (on) "On" else "Off")

internal fun updateButtonPageLabel(binding: DialogSystemToolsDevBinding, activity: MainActivity) {
    binding.btnSystemToolsButtonPageLabel.text = "Style ${activity.uiPerformancePrefs.productButtonStyle}"
}

private fun MainActivity.showGridColumnsDialog() {
    val b = com.veltevel.databinding.DialogGridColumnsBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(b.root)
    b.inputGridColumns.setText(gridColumns().toString())
    b.btnCancel.setOnClickListener { dialog.dismiss() }
    b.btnSave.setOnClickListener {
        // The column count is clamped to 1-8: "12" saves 8, "0" saves 1, and non-numeric input is
        // ignored.
        val cols = b.inputGridColumns.text.toString().toIntOrNull()?.coerceIn(1, 8) ?: return@setOnClickListener
        setGridColumns(cols)
        adapter.setGridColumns(cols)
        (binding.recyclerView.layoutManager as? GridLayoutManager)?.let {
            it.spanCount = cols
            it.spanSizeLookup = adapter.createSpanSizeLookup(cols)
        }
        dialog.dismiss()
    }
    dialog.show()
}

private fun MainActivity.showLocalApiSettingsDialog() {
    val prefs = TillLocalApiPrefs(this)
    // 16 dp converted to pixels: on a 2.0 density screen this gives 32.
    val pad = (16 * resources.displayMetrics.density).toInt()
    val box = android.widget.LinearLayout(this).apply {
        orientation = android.widget.LinearLayout.VERTICAL
        setPadding(pad, pad, pad, pad)
    }
    // Each helper adds its view to the box as it is created, so the order of the declarations
    // below is the order on screen.
    fun sw(label: String, on: Boolean) = SwitchMaterial(this).apply { text = label; isChecked = on }.also { box.addView(it) }
    fun ed(hint: String, value: String?, number: Boolean = false) = EditText(this).apply {
        this.hint = hint
        setText(value.orEmpty())
        if (number) inputType = InputType.TYPE_CLASS_NUMBER
    }.also { box.addView(it) }
    val swEnabled = sw("Local API", prefs.enabled)
    val swLan = sw("Listen on LAN", prefs.lanEnabled)
    val edApiPort = ed("API port", prefs.port.toString(), number = true)
    val edLanPort = ed("LAN port", prefs.lanPort.toString(), number = true)
    val swTunnel = sw("Tunnel", prefs.tunnelEnabled)
    val swWebhook = sw("Webhook", prefs.webhookEnabled)
    val edPublicBase = ed("Public base URL", prefs.publicBaseUrl)
    val edApiKey = ed("API key", prefs.apiKey)
    val edWebhookUrl = ed("Webhook URL", prefs.webhookUrl)
    val edWebhookSecret = ed("Webhook secret", prefs.webhookSecret)
    AlertDialog.Builder(this)
        .setTitle("Local API")
        .setView(android.widget.ScrollView(this).apply { addView(box) })
        .setPositiveButton(
            "Save",
            LocalApiSettingsDialogListener(prefs, swEnabled, swLan, edApiPort, edLanPort, swTunnel, swWebhook, edPublicBase, edApiKey, edWebhookUrl, edWebhookSecret, this),
        )
        .setNegativeButton(R.string.cancel, null)
        .show()
}

internal fun MainActivity.saveLocalApiSettings(
    prefs: TillLocalApiPrefs,
    swEnabled: SwitchMaterial,
    swLan: SwitchMaterial,
    edApiPort: EditText,
    edLanPort: EditText,
    swTunnel: SwitchMaterial,
    swWebhook: SwitchMaterial,
    edPublicBase: EditText,
    edApiKey: EditText,
    edWebhookUrl: EditText,
    edWebhookSecret: EditText,
    di: DialogInterface,
) {
    prefs.enabled = swEnabled.isChecked
    prefs.lanEnabled = swLan.isChecked
    // A port field that is not a whole number keeps the stored port.
    edApiPort.text.toString().toIntOrNull()?.let { prefs.port = it }
    edLanPort.text.toString().toIntOrNull()?.let { prefs.lanPort = it }
    prefs.tunnelEnabled = swTunnel.isChecked
    prefs.webhookEnabled = swWebhook.isChecked
    prefs.publicBaseUrl = edPublicBase.text.toString().trim().ifEmpty { null }
    // A blank API key keeps the stored key, while blank public URL and webhook fields clear their
    // values to null.
    edApiKey.text.toString().trim().takeIf { it.isNotEmpty() }?.let { prefs.apiKey = it }
    prefs.webhookUrl = edWebhookUrl.text.toString().trim().ifEmpty { null }
    prefs.webhookSecret = edWebhookSecret.text.toString().trim().ifEmpty { null }
    di.dismiss()
    // The local API controller is restarted so the saved settings take effect.
    com.veltevel.localapi.TillLocalApiController.restart(application)
    TillToast.show(this, "Saved", Toast.LENGTH_SHORT)
}

internal fun MainActivity.showMessageDialog(title: String, body: String) {
    val b = DialogMessageBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(b.root)
    b.messageDialogTitle.text = title
    b.messageDialogBody.text = body
    b.btnMessageOk.setOnClickListener { dialog.dismiss() }
    b.btnMessageShare.setOnClickListener {
        // Share sends the body as plain text through the system chooser, with the title as the
        // chooser title.
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, body), title))
    }
    dialog.show()
}

// ---- X report ----

/** Totals of the X report for a range, from the transactions saved on this till. */
internal class XReportSnapshot(
    val grossSales: Double,
    val returns: Double,
    val discountsDone: Double,
    val salesAfterDiscounts: Double,
    val vatCollected: Double,
    val netSalesAfterTax: Double,
    val qtySales: Int,
    val tableSales: Double,
    val tablePayments: Double,
    val tableBalance: Double,
    val cashPayments: Double,
    val cardPayments: Double,
    val totalPayments: Double,
    val masterGroupTotals: List<Pair<String, Double>>,
)

internal suspend fun MainActivity.buildXReportSnapshot(range: MainActivity.XReportRange): XReportSnapshot {
    val zone = java.time.ZoneId.systemDefault()
    val today = java.time.LocalDate.now(zone)
    /**
     * Days run from local midnight, start inclusive and end exclusive: on a Wednesday, THIS_WEEK
     * spans Monday 00:00 to Thursday 00:00, and YESTERDAY ends at today's midnight.
     */
    val (fromDay, toDay) = when (range) {
        MainActivity.XReportRange.TODAY -> today to today.plusDays(1)
        MainActivity.XReportRange.YESTERDAY -> today.minusDays(1) to today
        MainActivity.XReportRange.THIS_WEEK -> today.with(java.time.DayOfWeek.MONDAY) to today.plusDays(1)
    }
    val from = fromDay.atStartOfDay(zone).toInstant().toEpochMilli()
    val to = toDay.atStartOfDay(zone).toInstant().toEpochMilli()
    /**
     * At most 10,000 transactions are fetched, then kept only when inside the range and not a
     * no-sale.
     */
    val txns = com.veltevel.data.db.AppDatabase.getInstance(this).transactionDao().getRecentTransactions(10_000)
        .filter { it.createdAt in from until to && it.transactionType != "no_sale" }
    var gross = 0.0; var returns = 0.0; var discounts = 0.0; var vat = 0.0; var qty = 0
    var cash = 0.0; var card = 0.0; var tableSales = 0.0; var tablePayments = 0.0
    val byGroup = linkedMapOf<String, Double>()
    for (t in txns) {
        // Unreadable item JSON skips only the line totals; the transaction's VAT and payments
        // still count.
        val lines = runCatching { org.json.JSONArray(t.itemsJson) }.getOrNull()
        if (lines != null) for (i in 0 until lines.length()) {
            val o = lines.optJSONObject(i) ?: continue
            val q = o.optInt("quantity", 1)
            val lineGross = o.optDouble("unitPrice", 0.0) * q
            // A negative quantity is a return counted as a positive amount: -2 x 5.00 adds 10.00
            // to returns. Only sale lines add to gross and to the quantity.
            if (q < 0) returns += -lineGross else { gross += lineGross; qty += q }
            discounts += o.optDouble("discountAmount", 0.0)
            // The master group is preferred over the product group; lines with neither are left
            // out of the group totals.
            val group = o.optString("masterGroupName", "").ifBlank { o.optString("productGroupName", "") }
            // Group totals are net of the line's discount and take returns at their negative
            // value.
            if (group.isNotBlank()) byGroup[group] = (byGroup[group] ?: 0.0) + lineGross - o.optDouble("discountAmount", 0.0)
        }
        vat += t.taxTotal
        // Transactions tied to a stored sale add their total to both table sums.
        if (t.storedSaleId != null) { tableSales += t.total; tablePayments += t.total }
        when {
            // Cash sales count as cash, split sales are divided by each payment's method, and
            // every other method counts as card.
            t.paymentMethod.equals("cash", true) -> cash += t.total
            t.paymentMethod.equals("split", true) -> {
                val arr = runCatching { org.json.JSONArray(t.paymentsJson.orEmpty()) }.getOrNull()
                if (arr != null) for (i in 0 until arr.length()) {
                    val p = arr.optJSONObject(i) ?: continue
                    val amount = p.optDouble("amount", 0.0)
                    // Within a split payment, any method other than cash adds to card.
                    if (p.optString("method").equals("cash", true)) cash += amount else card += amount
                }
            }
            else -> card += t.total
        }
    }
    /**
     * Net figures follow from the sums: gross 100.00, discounts 10.00 and VAT 15.00 give 90.00
     * after discounts and 75.00 after tax.
     */
    val afterDiscounts = gross - discounts
    return XReportSnapshot(
        grossSales = gross,
        returns = returns,
        discountsDone = discounts,
        salesAfterDiscounts = afterDiscounts,
        vatCollected = vat,
        netSalesAfterTax = afterDiscounts - vat,
        qtySales = qty,
        tableSales = tableSales,
        tablePayments = tablePayments,
        tableBalance = tableSales - tablePayments,
        cashPayments = cash,
        cardPayments = card,
        totalPayments = cash + card,
        masterGroupTotals = byGroup.entries.sortedWith(ValueDescendingComparator()).map { it.key to it.value },
    )
}

/** Left/right report rows as the terminal printer's drawing commands (JSON array). */
internal fun MainActivity.buildKineticXReportPayload(title: String, rows: List<Pair<String, String>>): String {
    val arr = org.json.JSONArray()
    // The vertical cursor is shared by text() and moved only by the caller, so each element is
    // placed at the current y.
    var y = 0
    fun text(t: String, x: Int, size: Int = 22, bold: Boolean = false) {
        arr.put(JSONObject().put("type", "text").put("text", t).put("x", x).put("y", y).put("fontSize", size).put("bold", bold))
    }
    // The title is placed at x 120 in size 30 bold, and the first row starts 40 below it.
    text(title, 120, 30, bold = true)
    y += 40
    // Each row puts its label at x 0 and a non-empty value at x 300, then moves down 26: rows
    // start at y 40, 66, 92.
    rows.forEach { (l, r) ->
        text(l, 0)
        if (r.isNotEmpty()) text(r, 300)
        y += 26
    }
    return arr.toString()
}
