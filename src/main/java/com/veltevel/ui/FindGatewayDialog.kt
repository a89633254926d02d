/*
 * Runs a LAN search for gateways inside a dialog and lets the user apply one of the results.
 * `show` opens the dialog first and then runs `GatewayLanDiscovery.findGateways` off the main
 * thread. When the search returns, it fills the subtitle for the NoLan and NotFound results, or
 * hands the gateway list to `bindFound`. `bindFound` builds one card per gateway and keeps the
 * current pick in a local variable that the card and OK click handlers share. `pickDefault` and
 * `metaLine` use the same assigned-till and current-host matching to choose the pre-selected card
 * and to label the cards.
 */
package com.veltevel.ui

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.veltevel.R
import com.veltevel.data.agent.GatewayLanDiscovery
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Popup that searches the LAN for gateways.
 *
 * - One gateway   → applied automatically; the subtitle confirms it. No OK button.
 * - Several       → a card per gateway; pick one and press OK to use it.
 * - None found    → "not found" message.
 * - No LAN        → "no LAN" message.
 */
object FindGatewayDialog {

    fun show(activity: Activity, lifecycleOwner: LifecycleOwner) {
        val dialog = Dialog(activity, R.style.DialogTheme)
        dialog.setContentView(R.layout.dialog_find_gateway)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCancelable(true)

        val subtitle = dialog.findViewById<TextView>(R.id.findGatewaySubtitle)
        val progress = dialog.findViewById<ProgressBar>(R.id.findGatewayProgress)
        val results = dialog.findViewById<LinearLayout>(R.id.findGatewayResults)
        val useBtn = dialog.findViewById<Button>(R.id.btnPaymentOk)
        val close = dialog.findViewById<View>(R.id.btnDiagnosisClose)
        close.setOnClickListener { dialog.dismiss() }
        // OK starts hidden, and only `bindFound` makes it visible, when it has several gateways to
        // choose from.
        useBtn.visibility = View.GONE

        // The dialog is shown before the search starts, so the progress bar stays visible while
        // discovery runs.
        dialog.show()

        lifecycleOwner.lifecycleScope.launch {
            // Discovery runs on the IO dispatcher, and the coroutine belongs to the lifecycle
            // owner's scope, so it is cancelled when that lifecycle is destroyed.
            val found = withContext(Dispatchers.IO) {
                GatewayLanDiscovery.findGateways(activity)
            }
            // If the user closed the dialog during the search, the result is dropped and no views
            // are touched.
            if (!dialog.isShowing) return@launch
            progress.visibility = View.GONE
            // Any other result only hides the progress bar and leaves the subtitle unchanged.
            when (found) {
                GatewayLanDiscovery.FindResult.NoLan ->
                    subtitle.text = activity.getString(R.string.admin_find_gateway_no_lan)
                GatewayLanDiscovery.FindResult.NotFound ->
                    subtitle.text = activity.getString(R.string.admin_find_gateway_not_found)
                is GatewayLanDiscovery.FindResult.Found ->
                    bindFound(activity, subtitle, results, useBtn, found)
                else -> {}
            }
        }
    }

    private fun bindFound(
        activity: Activity,
        subtitle: TextView,
        results: LinearLayout,
        useBtn: Button,
        found: GatewayLanDiscovery.FindResult.Found
    ) {
        val gateways = found.gateways
        // Card clicks and the OK handler capture and change this one variable, so it always holds
        // the latest pick.
        var selected: GatewayLanDiscovery.FoundGateway? = pickDefault(found)

        // With three gateways, for example, the plural string is formatted with the count 3.
        subtitle.text = if (gateways.size == 1) {
            activity.getString(R.string.admin_find_gateway_found_one)
        } else {
            activity.getString(R.string.admin_find_gateway_found_many, gateways.size)
        }

        val inflater = LayoutInflater.from(activity)
        val cards = mutableListOf<MaterialCardView>()
        results.removeAllViews()
        for (gw in gateways) {
            // The card is inflated with attachToRoot false so that the call returns the card
            // itself. The card is then added at the same index as its gateway, and
            // `paintSelection` depends on that index matching.
            val card = inflater.inflate(
                R.layout.item_find_gateway,
                results,
                false
            ) as MaterialCardView
            // A null or blank till name is shown with the "unnamed" string instead.
            card.findViewById<TextView>(R.id.findGatewayName).text =
                gw.tillName?.takeIf { it.isNotBlank() }
                    ?: activity.getString(R.string.admin_find_gateway_unnamed)
            card.findViewById<TextView>(R.id.findGatewayAddress).text =
                "${gw.ip}:${gw.port}"
            card.findViewById<TextView>(R.id.findGatewayMeta).text =
                metaLine(activity, gw, found)

            // The whole card selects its gateway.
            card.setOnClickListener {
                selected = gw
                paintSelection(cards, useBtn, selected, gateways, activity)
            }
            cards.add(card)
            results.addView(card)
        }

        useBtn.setOnClickListener {
            // Pressing OK while nothing is selected does nothing.
            val target = selected ?: return@setOnClickListener
            GatewayLanDiscovery.applySelectedGateway(activity, target)
            // The dialog stays open and shows the gateway now in use.
            markUsing(activity, subtitle, useBtn, target)
            // The borders are repainted so that the applied gateway stays highlighted.
            paintSelection(cards, useBtn, selected, gateways, activity)
        }

        // The first paint highlights the default pick from `pickDefault`, or no card at all if it
        // returned null.
        paintSelection(cards, useBtn, selected, gateways, activity)

        // With exactly one gateway, `selected` is never null here, because `pickDefault` falls
        // back to `singleOrNull`.
        if (gateways.size == 1) {
            // Single gateway found: apply it right away; the OK button stays hidden.
            selected?.let {
                GatewayLanDiscovery.applySelectedGateway(activity, it)
                markUsing(activity, subtitle, useBtn, it)
            }
        } else {
            useBtn.visibility = View.VISIBLE
        }
    }

    /**
     * Repaints every card's border from the current selection: 3dp for the selected
     * card, 1dp otherwise (at least 1px). OK is enabled only while something is selected.
     */
    private fun paintSelection(
        cards: List<MaterialCardView>,
        useBtn: Button,
        selected: GatewayLanDiscovery.FoundGateway?,
        gateways: List<GatewayLanDiscovery.FoundGateway>,
        activity: Activity
    ) {
        for ((i, card) in cards.withIndex()) {
            // Cards are matched to gateways by index, and the comparison uses `==`, so it relies
            // on `FoundGateway`'s equality.
            val isSelected = gateways[i] == selected
            val density = activity.resources.displayMetrics.density
            card.setStrokeColor(
                Color.parseColor(if (isSelected) "" else "")
            )
            // At density 2.75 the selected card gets 3 × 2.75 = 8.25, which becomes 8px. At
            // density 0.75 the other cards get 0.75, which truncates to 0 and is raised to 1.
            card.setStrokeWidth(((if (isSelected) 3f else 1f) * density).toInt().coerceAtLeast(1))
        }
        useBtn.isEnabled = selected != null
    }

    /**
     * Reflects an already-applied pick: shows the gateway in use in the subtitle and
     * disables and hides the OK button.
     */
    private fun markUsing(activity: Activity, subtitle: TextView, useBtn: Button, gw: GatewayLanDiscovery.FoundGateway) {
        val name = gw.tillName?.takeIf { it.isNotBlank() }
            ?: activity.getString(R.string.admin_find_gateway_unnamed)
        subtitle.text = activity.getString(R.string.admin_find_gateway_using, name, gw.ip)
        useBtn.isEnabled = false
        useBtn.visibility = View.GONE
    }

    /**
     * Chooses in this order: first the gateway whose till ID equals the assigned one, ignoring
     * case, then the one whose host URL matches the current one, then the only gateway if there is
     * exactly one. With several gateways and no match it returns null, so OK starts disabled.
     */
    private fun pickDefault(found: GatewayLanDiscovery.FindResult.Found): GatewayLanDiscovery.FoundGateway? {
        val assignedId = found.assignedTillId
        if (!assignedId.isNullOrBlank()) {
            found.gateways.firstOrNull { it.tillId.equals(assignedId, ignoreCase = true) }?.let { return it }
        }
        val current = found.currentHostUrl?.trimEnd(*charArrayOf())
        if (!current.isNullOrBlank()) {
            found.gateways.firstOrNull { it.hostUrl.trimEnd(*charArrayOf()).equals(current, ignoreCase = true) }?.let { return it }
        }
        return found.gateways.singleOrNull()
    }

    /** Secondary line of a row: till ID fragment plus any flags (assigned/current) that apply. */
    private fun metaLine(
        activity: Activity,
        gw: GatewayLanDiscovery.FoundGateway,
        found: GatewayLanDiscovery.FindResult.Found
    ): String {
        // Only the first 8 characters of the till ID are shown, and shorter IDs are shown whole.
        val parts = mutableListOf("Till ${gw.tillId.take(8)}")
        val assignedId = found.assignedTillId
        // Uses the same case-insensitive tests as `pickDefault`, so these flags mark the cards
        // that `pickDefault` prefers.
        if (!assignedId.isNullOrBlank() && gw.tillId.equals(assignedId, ignoreCase = true)) {
            parts.add(activity.getString(R.string.admin_find_gateway_assigned))
        }
        val current = found.currentHostUrl?.trimEnd(*charArrayOf())
        if (!current.isNullOrBlank() && gw.hostUrl.trimEnd(*charArrayOf()).equals(current, ignoreCase = true)) {
            parts.add(activity.getString(R.string.admin_find_gateway_current))
        }
        return parts.joinToString("")
    }
}
