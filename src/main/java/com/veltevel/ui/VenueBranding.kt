/*
 * Recolors Android screens, dialogs and list items to the venue palette. Activity and dialog entry
 * points resolve a VenueBrandingPalette from the context, color the system bars or dialog panel,
 * and pass the root view to applyViewTree. That pass remaps hard-coded layout colors through two
 * lookup tables when the palette is light or custom-branded, repaints full-screen shells to the
 * palette background, and restyles numpad keys found by their resource entry names. Per-screen and
 * per-dialog functions then run and set individual views by id. Public row, tile, tab and numpad
 * helpers style single items and resolve the palette from the view's context when none is passed.
 * The object holds no mutable state: the only shared data are the two immutable remap tables, and
 * folder-tab selection is kept in a view tag.
 */
package com.veltevel.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.widget.NestedScrollView
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.veltevel.R
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.UiPerformancePrefs
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.radiobutton.MaterialRadioButton
import com.google.android.material.tabs.TabLayout
import java.util.Locale

/**
 * Applies the venue brand palette to the splash, login, main till, other screens and dialogs.
 * The FLINT. wordmark is styled via [styleFlintWordmark]; a venue logo is optional.
 */
object VenueBranding {

    /**
     * The dark palette is the source scheme that layouts are drawn in. Its primary, primaryDark,
     * highlight and secondary colors are keys of remapFromDefault, and its background and
     * splashBackground are two of the four colors that isRootShell treats as a full-screen shell.
     */
    private val darkShell = VenueBrandingPalette.DARK

    /**
     * Light-mode substitutions keyed by exact ARGB value. remapColor consults this table only when
     * the palette is light, and before remapFromDefault, so a key present here wins. Values are
     * functions of the palette, so one table serves any light palette; the second entry, for
     * example, blends 14 percent of the primary into the background. The last key is an
     * eight-digit hex whose first pair is alpha, so only that exact translucent value matches it;
     * the same RGB at any other alpha falls through to the opaque "#334155" entry via the second
     * lookup.
     */
    private val lightShellRemap: Map<Int, (VenueBrandingPalette) -> Int> = mapOf(
        Color.parseColor("#0a0f1a") to { it.background },
        Color.parseColor("#0b2230") to { light ->
            ColorUtils.blendARGB(light.background, light.primary, 0.14f)
        },
        Color.parseColor("#1e293b") to { if (it.isLight) Color.parseColor("#334155") else it.onSurfaceMuted },
        Color.parseColor("#334155") to { if (it.isLight) Color.parseColor("#475569") else it.panelLight },
        Color.parseColor("#475569") to { if (it.isLight) Color.parseColor("#475569") else it.panelLight },
        Color.parseColor("#64748b") to { if (it.isLight) Color.parseColor("#475569") else it.onSurfaceMuted },
        Color.parseColor("#27272a") to { if (it.isLight) Color.parseColor("#334155") else it.border },
        Color.parseColor("#3f3f46") to { if (it.isLight) Color.parseColor("#475569") else it.border },
        Color.parseColor("#111827") to { it.panelLight },
        Color.parseColor("#0f172a") to { if (it.isLight) Color.parseColor("#334155") else it.background },
        Color.parseColor("#1f2937") to { it.panelLight },
        Color.parseColor("#172554") to { if (it.isLight) Color.parseColor("#334155") else it.panelLight },
        Color.parseColor("#16213e") to { it.panelLight },
        Color.parseColor("#052e16") to { if (it.isLight) Color.parseColor("#334155") else it.panelLight },
        Color.parseColor("#3f1d2e") to { it.panelLight },
        Color.parseColor("#20334155") to { if (it.isLight) ColorUtils.setAlphaComponent(Color.parseColor("#475569"), 48) else it.panel }
    )

    /**
     * Substitutions applied in both modes, after the light table. Brand colors of the dark palette
     * map to the same roles of the active palette, and a few fixed hex colors map to palette roles
     * or, in light mode, to fixed replacements. When the active palette is the dark palette
     * itself, the first four entries return the color they were given.
     */
    private val remapFromDefault: Map<Int, (VenueBrandingPalette) -> Int> = mapOf(
        darkShell.primary to { it.primary },
        darkShell.primaryDark to { it.primaryDark },
        darkShell.highlight to { it.highlight },
        darkShell.secondary to { it.secondary },
        Color.parseColor("#64748b") to { if (it.isLight) Color.parseColor("#475569") else it.onSurfaceMuted },
        Color.parseColor("#94a3b8") to { it.onSurfaceMuted },
        Color.parseColor("#dc2626") to { if (it.isLight) Color.parseColor("#dc2626") else it.primaryDark },
        Color.parseColor("#10b981") to { if (it.isLight) Color.parseColor("#16a34a") else it.primary },
        Color.parseColor("#14532d") to { if (it.isLight) Color.parseColor("#334155") else it.panelLight },
        Color.parseColor("#1e3a5f") to { if (it.isLight) Color.parseColor("#334155") else it.panelLight }
    )

    /**
     * Resolves again on every call and caches nothing here, so the entry points resolve once and
     * pass the palette down to every helper they call.
     */
    fun palette(context: Context): VenueBrandingPalette =
        VenueBrandingPalette.resolve(context)

    /**
     * Reads the stored preference directly rather than going through the palette.
     */
    fun isLightMode(context: Context): Boolean =
        UiPerformancePrefs(context).lightModeEnabled

    /**
     * Returns null for null, blank, wrongly sized or unparseable input, and the leading '#' is
     * optional. Six digits are RGB, eight are alpha then RGB as Color.parseColor reads them, and
     * three are shorthand. A four- or five-digit value reaches the else branch and yields null.
     */
    fun parseHexColor(raw: String?): Int? {
        val trimmed = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val normalized = trimmed.removePrefix("#")
        return try {
            when (normalized.length) {
                6 -> Color.parseColor("#$normalized")
                8 -> Color.parseColor("#$normalized")
                3 -> {
                    // Each shorthand digit is doubled, so "f0a" becomes "ff00aa".
                    val expanded = normalized.map { "${it}${it}" }.joinToString("")
                    Color.parseColor("#$expanded")
                }
                else -> null
            }
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * Scales only the HSV value channel and keeps hue, saturation and alpha. amount is clamped to
     * 0..0.95 and the result is held at or above 0.05, so the color never becomes pure black. A
     * value of 0.8 with amount 0.25 gives 0.6. An amount of 1.0 is treated as 0.95, which gives
     * 0.04, and that is raised to 0.05.
     */
    fun darken(color: Int, amount: Float): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hsv[2] = (hsv[2] * (1f - amount.coerceIn(0f, 0.95f))).coerceIn(0.05f, 1f)
        return Color.HSVToColor(Color.alpha(color), hsv)
    }

    /**
     * Moves the value channel toward 1 by the given fraction of the remaining distance, so value
     * 0.6 with amount 0.5 becomes 0.6 + 0.4 × 0.5 = 0.8. Saturation is untouched, so a saturated
     * color brightens without approaching white. amount is capped at 0.95.
     */
    fun lighten(color: Int, amount: Float): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hsv[2] = (hsv[2] + (1f - hsv[2]) * amount.coerceIn(0f, 0.95f)).coerceIn(0f, 1f)
        return Color.HSVToColor(Color.alpha(color), hsv)
    }

    /**
     * Picks black for backgrounds whose relative luminance is above 0.45 and white otherwise.
     * isTextOnDarkControl uses the same 0.45 cut-off to decide that a fill is dark.
     */
    fun contrastOn(background: Int): Int =
        if (ColorUtils.calculateLuminance(background) > 0.45) Color.BLACK else Color.WHITE

    /** Returns [preferred] when it reads on [background], otherwise white or black. */
    fun textOn(
        background: Int,
        p: VenueBrandingPalette,
        preferred: Int = p.onSurface,
        minContrast: Double = 4.5
    ): Int = readableOn(background, preferred, minContrast)

    /**
     * Keeps the preferred color, made fully opaque, when its contrast ratio against the background
     * reaches minContrast. Otherwise it returns whichever of white or black has the higher ratio,
     * and white on a tie. Forcing the alpha byte to 0xFF means a translucent preferred color is
     * both tested and returned as its opaque equivalent. With the default 4.5, a preferred color
     * that scores 3.9 is replaced.
     */
    private fun readableOn(background: Int, preferred: Int, minContrast: Double): Int {
        val pref = preferred or 0xFF000000.toInt()
        if (ColorUtils.calculateContrast(pref, background) >= minContrast) return pref
        val white = Color.WHITE
        val black = Color.BLACK
        return if (ColorUtils.calculateContrast(white, background) >=
            ColorUtils.calculateContrast(black, background)
        ) {
            white
        } else {
            black
        }
    }

    /**
     * Shows the logo URL stored in TillConfigStore and otherwise the launcher foreground. Coil
     * loads the image asynchronously and shows the launcher foreground both as the placeholder
     * while loading and as the error image if the request fails.
     */
    fun loadLogo(imageView: ImageView) {
        val raw = TillConfigStore(imageView.context).brandLogoUrl?.trim().orEmpty()
        // No venue logo or a legacy brand asset: fall back to the launcher icon.
        if (raw.isEmpty() || isLegacyHazeBrandAsset(raw)) {
            imageView.setImageResource(R.drawable.ic_launcher_foreground)
            return
        }
        val loader = Coil.imageLoader(imageView.context)
        val request = ImageRequest.Builder(imageView.context)
            .data(raw)
            .target(imageView)
            .crossfade(true)
            .placeholder(R.drawable.ic_launcher_foreground)
            .error(R.drawable.ic_launcher_foreground)
            .build()
        // enqueue returns at once, and the result is delivered to the target view when the load
        // completes.
        loader.enqueue(request)
    }

    /**
     * A case-insensitive substring test: a URL containing "haze" anywhere, in any case, counts.
     * Locale.US keeps the lowercasing independent of the device locale. applyLogin and
     * applyMainHeader use the same check to decide logo visibility, so they agree with loadLogo on
     * which URLs count as no logo.
     */
    private fun isLegacyHazeBrandAsset(url: String): Boolean =
        url.lowercase(Locale.US).contains("haze")

    /**
     * Entry point for activities. It paints the status and navigation bars with the palette
     * background and switches to light-appearance bar icons when the palette is light, then styles
     * the layout root.
     */
    fun applyActivity(activity: AppCompatActivity) {
        val p = palette(activity)
        activity.window.statusBarColor = p.background
        activity.window.navigationBarColor = p.background
        WindowCompat.getInsetsController(activity.window, activity.window.decorView)?.apply {
            isAppearanceLightStatusBars = p.isLight
            isAppearanceLightNavigationBars = p.isLight
        }
        // The root is the first child of the content frame, which is the inflated layout. If no
        // content has been set yet, the bars are still styled but no views are.
        val root = activity.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) ?: return
        applyViewTree(root, p)
        // Runs after the generic pass, so the per-screen colors set by id replace anything the
        // remap tables produced.
        applyActivitySpecific(activity, root, p)
    }

    /**
     * Generic dialog styling. The panel background is replaced with the rounded palette panel only
     * under the same condition that enables remapping in applyViewTree; with the default dark
     * palette the layout keeps its own background.
     */
    fun applyDialog(dialog: Dialog) {
        val p = palette(dialog.context)
        dialog.window?.navigationBarColor = p.background
        val root = dialog.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) ?: return
        if (p.hasCustomBrand || p.isLight) {
            root.background = dialogPanelBackground(dialog.context, p)
        }
        applyViewTree(root, p)
        applyNumpads(root, p)
        // A dialog that contains the phone-screen logo view gets the venue logo loaded into it;
        // other dialogs skip this step.
        root.findViewById<ImageView>(R.id.phoneScreenLogo)?.let { loadLogo(it) }
    }

    /**
     * Admin menu styling does not call applyViewTree. Every color comes from the explicit id
     * lookups here and from styleAdminMenuTree, and the panel background is always replaced.
     */
    fun applyAdminMenuDialog(dialog: Dialog) {
        val p = palette(dialog.context)
        dialog.window?.navigationBarColor = p.background
        val root = dialog.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) ?: return
        root.background = dialogPanelBackground(dialog.context, p)
        root.findViewById<TextView>(R.id.adminDialogTitle)?.setTextColor(p.onSurface)
        (root.findViewById<View>(R.id.offlineSyncContainer) as? ViewGroup)
            ?.getChildAt(0)
            ?.let { (it as? TextView)?.setTextColor(p.onSurfaceMuted) }
        root.findViewById<TextView>(R.id.offlineSyncCount)?.setTextColor(p.primary)
        root.findViewById<TextView>(R.id.btnSystemToolsTillConfigSubtitle)
            ?.setTextColor(p.onSurfaceMuted)
        // Label views get the muted color and the matching value views below get the full surface
        // color. Any id absent from the inflated layout is skipped by the null-safe call.
        listOf(
            R.id.managerInfoVenueLabel,
            R.id.managerInfoLocationLabel,
            R.id.managerInfoTillLabel,
            R.id.managerInfoKeySetLabel,
            R.id.managerInfoHardwareLabel,
            R.id.managerInfoVersionLabel
        ).forEach { id ->
            root.findViewById<TextView>(id)?.setTextColor(p.onSurfaceMuted)
        }
        listOf(
            R.id.managerInfoVenue,
            R.id.managerInfoLocation,
            R.id.managerInfoTill,
            R.id.managerInfoKeySet,
            R.id.managerInfoHardware,
            R.id.managerInfoVersion
        ).forEach { id ->
            root.findViewById<TextView>(id)?.setTextColor(p.onSurface)
        }
        // Cards are styled last. Where a card's first TextView is one of the ids above, the card's
        // contrast-checked label color replaces the color just set.
        styleAdminMenuTree(root, p)
    }

    /**
     * Payment dialogs may wrap their panel in a scroll view. The rounded background goes on the
     * panel, and the scroll container is made transparent so that its own fill does not show
     * around the panel's rounded corners.
     */
    fun applyPaymentDialog(dialog: Dialog) {
        val p = palette(dialog.context)
        dialog.window?.navigationBarColor = p.background
        val outer = dialog.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) ?: return
        val panel = paymentDialogPanelRoot(outer) ?: return
        panel.background = dialogPanelBackground(dialog.context, p)
        if (outer is NestedScrollView || outer is ScrollView) {
            outer.setBackgroundColor(Color.TRANSPARENT)
        }
        stylePaymentDialogContent(panel, p)
        // Numpads are walked from the outer view, which contains the panel.
        applyNumpads(outer, p)
    }

    /**
     * The card result dialog uses fixed heading, body and background colors whatever the palette.
     * It matches the navigation bar to that fixed background only in light mode. Its secondary
     * buttons still take palette colors.
     */
    fun applyCardPaymentResultDialog(dialog: Dialog) {
        val p = palette(dialog.context)
        val heading = Color.parseColor("#0f172a")
        val body = Color.parseColor("#64748b")
        dialog.window?.navigationBarColor = if (p.isLight) Color.parseColor("#f1f5f9") else p.background
        val root = dialog.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) ?: return
        root.setBackgroundColor(Color.parseColor("#f1f5f9"))
        root.findViewById<TextView>(R.id.resultTitle)?.setTextColor(heading)
        root.findViewById<TextView>(R.id.resultSubtitle)?.setTextColor(body)
        root.findViewById<TextView>(R.id.resultMessage)?.setTextColor(body)
        root.findViewById<TextView>(R.id.detailsHeading)?.setTextColor(heading)
        // The body color is passed as the label color and the heading color as the value color, so
        // values read stronger than their labels.
        styleCardResultDetailRows(root.findViewById(R.id.detailsContainer), body, heading)
        stylePickerActionButton(root.findViewById(R.id.btnPrintToReceipt), p, primary = false)
        stylePickerActionButton(root.findViewById(R.id.btnCustomerCopy), p, primary = false)
        stylePickerActionButton(root.findViewById(R.id.btnMerchantCopy), p, primary = false)
        styleGreenActionButton(root.findViewById(R.id.btnDone), p)
        stylePickerActionButton(root.findViewById(R.id.btnDeclinedCancel), p, primary = false)
        styleGreenActionButton(root.findViewById(R.id.btnDeclinedRetry), p)
        styleGreenActionButton(root.findViewById(R.id.btnCancelledOk), p)
    }

    /** Unwraps a scroll container to its first child, the dialog's panel root. */
    private fun paymentDialogPanelRoot(outer: View): View? {
        // An empty scroll container reaches the else branch and is itself treated as the panel.
        return when {
            outer is NestedScrollView && outer.childCount > 0 -> outer.getChildAt(0)
            outer is ScrollView && outer.childCount > 0 -> outer.getChildAt(0)
            else -> outer
        }
    }

    /**
     * Shared by every payment-flow layout. Each lookup is by id and null-safe, and every helper
     * called here returns early on null, so a layout holding any subset of these views gets
     * exactly those styled. A new view in these layouts is styled only once its id is added here
     * with the role it should take.
     */
    private fun stylePaymentDialogContent(panel: View, p: VenueBrandingPalette) {
        panel.findViewById<TextView>(R.id.paymentDialogTitle)?.setTextColor(p.onSurface)
        panel.findViewById<TextView>(R.id.paymentTotal)?.setTextColor(p.primary)
        panel.findViewById<TextView>(R.id.cashTotal)?.setTextColor(p.onSurfaceMuted)
        panel.findViewById<TextView>(R.id.cashChange)?.setTextColor(p.primary)
        panel.findViewById<TextView>(R.id.splitSaleUuid)?.setTextColor(p.onSurfaceMuted)
        panel.findViewById<TextView>(R.id.splitRemaining)?.setTextColor(p.onSurfaceMuted)
        panel.findViewById<TextView>(R.id.shareCountPreview)?.setTextColor(p.onSurfaceMuted)
        panel.findViewById<TextView>(R.id.paymentDialogMessage)?.setTextColor(p.onSurfaceMuted)
        panel.findViewById<TextView>(R.id.basketItemCount)?.setTextColor(p.onSurfaceMuted)
        panel.findViewById<TextView>(R.id.basketSectionTotal)?.setTextColor(p.onSurface)
        panel.findViewById<TextView>(R.id.basketTotal)?.setTextColor(p.primary)
        panel.findViewById<View>(R.id.basketDivider)?.setBackgroundColor(p.border)
        panel.findViewById<TextView>(R.id.chargeRoomTotal)?.setTextColor(p.primary)
        panel.findViewById<TextView>(R.id.chargeRoomVerifyLabel)?.setTextColor(p.onSurface)
        panel.findViewById<TextView>(R.id.chargeRoomResultText)?.setTextColor(p.primary)
        // Error texts use a fixed color in both modes rather than a palette role.
        panel.findViewById<TextView>(R.id.chargeRoomResultError)
            ?.setTextColor(Color.parseColor("#dc2626"))
        panel.findViewById<TextView>(R.id.successMessage)?.setTextColor(p.primary)
        panel.findViewById<TextView>(R.id.declinedMessage)?.setTextColor(p.onSurface)
        panel.findViewById<TextView>(R.id.cancelledTitle)?.setTextColor(Color.parseColor("#dc2626"))
        panel.findViewById<TextView>(R.id.processingAmount)?.setTextColor(p.primary)
        panel.findViewById<android.widget.ImageView>(R.id.processingHeroIcon)
            ?.imageTintList = ColorStateList.valueOf(p.primary)
        panel.findViewById<TextView>(R.id.processingCastlePayTarget)
            ?.setTextColor(p.onSurfaceMuted)
        panel.findViewById<TextView>(R.id.processingTerminalPrompt)?.setTextColor(p.onSurface)
        panel.findViewById<TextView>(R.id.processingStatus)?.setTextColor(p.onSurfaceMuted)
        panel.findViewById<TextView>(R.id.diagnosisProgress)?.setTextColor(p.onSurfaceMuted)
        panel.findViewById<TextView>(R.id.paymentLinkHint)?.setTextColor(p.onSurfaceMuted)
        // Money inputs show typed text in the primary color. styleFormInput, used for the member
        // fields below, differs only by using onSurface.
        styleMoneyInput(panel.findViewById(R.id.paymentLinkEmail), p)
        styleMoneyInput(panel.findViewById(R.id.paymentLinkCustomerName), p)
        styleMoneyInput(panel.findViewById(R.id.paymentLinkPhone), p)
        styleGreenActionButton(panel.findViewById(R.id.btnPaymentSendLink), p)
        panel.findViewById<TextView>(R.id.paymentOtherHint)?.setTextColor(p.onSurfaceMuted)
        stylePaymentTabs(panel.findViewById(R.id.paymentTabs), p)
        styleMoneyInput(panel.findViewById(R.id.cashAmountInput), p)
        styleMoneyInput(panel.findViewById(R.id.splitAmountInput), p)
        styleMoneyInput(panel.findViewById(R.id.shareCountInput), p)
        styleMoneyInput(panel.findViewById(R.id.removeQtyInput), p)
        panel.findViewById<TextView>(R.id.removeQtyProductLabel)?.setTextColor(p.onSurfaceMuted)
        styleMoneyInput(panel.findViewById(R.id.discountValueInput), p)
        styleMoneyInput(panel.findViewById(R.id.chargeRoomInput), p)
        styleMoneyInput(panel.findViewById(R.id.inputTableName), p)
        panel.findViewById<TextView>(R.id.tableDisplay)?.setTextColor(p.primary)
        panel.findViewById<TextView>(R.id.tableQrTitle)?.setTextColor(p.onSurface)
        // The result container follows the same fill and stroke rule as styleSplitHistoryLineItem:
        // fixed colors in light mode, and panel with border otherwise.
        panel.findViewById<View>(R.id.chargeRoomResultContainer)?.background = roundedRect(
            panel.context,
            if (p.isLight) Color.parseColor("#f8fafc") else p.panel,
            if (p.isLight) Color.parseColor("#cbd5e1") else p.border,
            radiusDp = 8f
        )
        // The debug log scroll gets a fixed background in each mode, and the log text is switched
        // to match it.
        panel.findViewById<ScrollView>(R.id.processingDebugScroll)?.let { scroll ->
            scroll.setBackgroundColor(
                if (p.isLight) Color.parseColor("#f1f5f9") else Color.parseColor("#0f172a")
            )
            scroll.findViewById<TextView>(R.id.processingDebugLog)?.setTextColor(
                if (p.isLight) p.onSurface else Color.parseColor("#cbd5e1")
            )
        }
        styleRadioButton(panel.findViewById(R.id.discountTypeFixed), p)
        styleRadioButton(panel.findViewById(R.id.discountTypePercent), p)

        // Call order among these buttons does not matter, because each call fully replaces that
        // button's background and text color. primary = true gives the filled primary look and
        // false gives the neutral look.
        styleGreenActionButton(panel.findViewById(R.id.btnPaymentCard), p)
        stylePickerActionButton(panel.findViewById(R.id.btnPaymentCash), p, primary = false)
        stylePickerActionButton(panel.findViewById(R.id.btnPaymentSplit), p, primary = false)
        stylePickerActionButton(panel.findViewById(R.id.btnPaymentChargeRoom), p, primary = false)
        stylePickerActionButton(panel.findViewById(R.id.btnPaymentTables), p, primary = false)
        stylePickerActionButton(panel.findViewById(R.id.btnPaymentVoucher), p, primary = false)
        stylePickerActionButton(panel.findViewById(R.id.btnPaymentDiscount), p, primary = false)
        stylePickerActionButton(panel.findViewById(R.id.btnPaymentOk), p, primary = true)
        styleTextCancelButton(panel.findViewById(R.id.btnPaymentCancel), p)

        stylePickerActionButton(panel.findViewById(R.id.btnBasketDiscount), p, primary = false)
        stylePickerActionButton(panel.findViewById(R.id.btnBasketSplit), p, primary = false)
        stylePickerActionButton(panel.findViewById(R.id.btnBasketPay), p, primary = true)
        styleOutlinedNeutralButton(panel.findViewById(R.id.btnBasketClear), p)
        stylePickerActionButton(panel.findViewById(R.id.btnBasketDone), p, primary = false)
        stylePickerActionButton(panel.findViewById(R.id.btnBasketTransfer), p, primary = false)
        stylePickerActionButton(panel.findViewById(R.id.btnBasketSplitPay), p, primary = true)
        stylePickerActionButton(panel.findViewById(R.id.btnBasketSplitDone), p, primary = false)
        styleTextCancelButton(panel.findViewById(R.id.btnDiscountCancel), p)
        stylePickerActionButton(panel.findViewById(R.id.btnDiscountApply), p, primary = true)
        stylePickerActionButton(panel.findViewById(R.id.btnChargeRoomVerify), p, primary = false)
        stylePickerActionButton(panel.findViewById(R.id.btnChargeRoomConfirm), p, primary = true)
        styleTextCancelButton(panel.findViewById(R.id.btnChargeRoomCancel), p)
        styleTextCancelButton(panel.findViewById(R.id.btnSplitHistoryBack), p)
        stylePickerActionButton(panel.findViewById(R.id.btnSuccessPrint), p, primary = false)
        stylePickerActionButton(panel.findViewById(R.id.btnSuccessDone), p, primary = true)
        stylePickerActionButton(panel.findViewById(R.id.btnProcessingCancel), p, primary = false)
        stylePickerActionButton(panel.findViewById(R.id.btnDeclinedCancel), p, primary = false)
        stylePickerActionButton(panel.findViewById(R.id.btnDeclinedRetry), p, primary = true)
        stylePickerActionButton(panel.findViewById(R.id.btnCancelledOk), p, primary = false)
        stylePickerActionButton(panel.findViewById(R.id.btnDiagnosisClose), p, primary = false)
        stylePickerActionButton(panel.findViewById(R.id.btnDeepDive), p, primary = false)
        stylePickerActionButton(panel.findViewById(R.id.btnCashCancel), p, primary = false)
        stylePickerActionButton(panel.findViewById(R.id.btnCashComplete), p, primary = true)
        stylePickerActionButton(panel.findViewById(R.id.btnSplitCash), p, primary = true)
        stylePickerActionButton(panel.findViewById(R.id.btnSplitCard), p, primary = false)
        stylePickerActionButton(panel.findViewById(R.id.btnSplitShare), p, primary = true)
        stylePickerActionButton(panel.findViewById(R.id.btnSplitCancel), p, primary = false)
        stylePickerActionButton(panel.findViewById(R.id.btnSplitComplete), p, primary = true)
        stylePickerActionButton(panel.findViewById(R.id.btnShareCountCancel), p, primary = false)
        stylePickerActionButton(panel.findViewById(R.id.btnShareCountStart), p, primary = true)
        styleTextCancelButton(panel.findViewById(R.id.btnRemoveQtyCancel), p)
        stylePickerActionButton(panel.findViewById(R.id.btnRemoveQtyConfirm), p, primary = true)
        stylePickerActionButton(panel.findViewById(R.id.btnChangeToText), p, primary = false)
        stylePickerActionButton(panel.findViewById(R.id.btnChangeToNumber), p, primary = false)
        stylePickerActionButton(panel.findViewById(R.id.btnCancel), p, primary = false)
        stylePickerActionButton(panel.findViewById(R.id.btnCreate), p, primary = true)

        styleMoneyInput(panel.findViewById(R.id.inputLineWidth), p)
        panel.findViewById<TextView>(R.id.receiptSettingsLabel)?.setTextColor(p.onSurface)
        stylePickerActionButton(panel.findViewById(R.id.btnSave), p, primary = true)
        stylePickerActionButton(panel.findViewById(R.id.btnTableQrDone), p, primary = true)

        // Existing children of these containers are styled here. Rows added after this call need
        // styleSplitHistoryLineItem or styleDiagnosisResultRow applied directly.
        panel.findViewById<ViewGroup>(R.id.splitHistoryList)?.let { styleSplitHistoryList(it, p) }
        panel.findViewById<ViewGroup>(R.id.diagnosisResults)?.let { styleDiagnosisResults(it, p) }
        panel.findViewById<TextView>(R.id.memberLookupHint)?.setTextColor(p.onSurfaceMuted)
        panel.findViewById<TextView>(R.id.memberLookupError)
            ?.setTextColor(Color.parseColor("#fca5a5"))
        panel.findViewById<TextView>(R.id.memberSearchStatus)?.setTextColor(p.onSurfaceMuted)
        styleFormInput(panel.findViewById(R.id.memberNumberInput), p)
        styleFormInput(panel.findViewById(R.id.memberFirstNameInput), p)
        styleFormInput(panel.findViewById(R.id.memberLastNameInput), p)
        styleFormInput(panel.findViewById(R.id.memberEmailInput), p)
        styleFormInput(panel.findViewById(R.id.memberPhoneInput), p)
        styleOutlinedNeutralButton(panel.findViewById(R.id.btnMemberScanQr), p)
        // The icon tint is set after styleOutlinedNeutralButton, which leaves the icon alone.
        panel.findViewById<MaterialButton>(R.id.btnMemberScanQr)
            ?.setIconTint(ColorStateList.valueOf(p.onSurface))
        styleOutlinedNeutralButton(panel.findViewById(R.id.btnMemberClear), p)
        stylePickerActionButton(panel.findViewById(R.id.btnMemberAttach), p, primary = true)
        styleMemberConfirmDialog(panel, p)
        panel.findViewById<TextView>(R.id.tableDuplicateMessage)?.setTextColor(p.onSurface)
        styleOutlinedNeutralButton(panel.findViewById(R.id.btnTableDuplicateNo), p)
        stylePickerActionButton(panel.findViewById(R.id.btnTableDuplicateYes), p, primary = true)
        panel.findViewById<TextView>(R.id.memberQrScanTitle)?.setTextColor(p.onSurface)
        styleTextCancelButton(panel.findViewById(R.id.btnMemberScanCancel), p)
    }

    /**
     * The member confirmation views sit in the same panel tree, so they are found from the panel
     * directly.
     */
    private fun styleMemberConfirmDialog(panel: View, p: VenueBrandingPalette) {
        panel.findViewById<TextView>(R.id.memberConfirmTitle)?.setTextColor(p.onSurface)
        panel.findViewById<TextView>(R.id.memberConfirmName)?.setTextColor(p.onSurface)
        panel.findViewById<TextView>(R.id.memberConfirmNumber)?.setTextColor(p.onSurfaceMuted)
        panel.findViewById<TextView>(R.id.memberConfirmPlan)?.setTextColor(p.onSurfaceMuted)
        panel.findViewById<TextView>(R.id.memberConfirmExpiry)?.setTextColor(p.onSurfaceMuted)
        styleTextCancelButton(panel.findViewById(R.id.btnMemberConfirmCancel), p)
        stylePickerActionButton(panel.findViewById(R.id.btnMemberConfirmAttach), p, primary = true)
    }

    /**
     * Unselected tab text is muted, while the selected tab's text and indicator use onSurface and
     * primary. The transparent background lets the panel fill show through.
     */
    private fun stylePaymentTabs(tabs: TabLayout?, p: VenueBrandingPalette) {
        if (tabs == null) return
        tabs.setBackgroundColor(Color.TRANSPARENT)
        tabs.setTabTextColors(p.onSurfaceMuted, p.onSurface)
        tabs.setSelectedTabIndicatorColor(p.primary)
    }

    /**
     * Removing both the background and the tint leaves a text-only button in the muted color.
     */
    private fun styleTextCancelButton(button: Button?, p: VenueBrandingPalette) {
        if (button == null) return
        button.background = null
        button.backgroundTintList = null
        button.setTextColor(p.onSurfaceMuted)
    }

    /**
     * Uses a fixed fill and stroke with white text whatever the palette. Callers here use it for
     * card payment, send link, done, retry and similar buttons.
     */
    private fun styleGreenActionButton(button: Button?, p: VenueBrandingPalette) {
        if (button == null) return
        val fill = Color.parseColor("#059669")
        val stroke = Color.parseColor("#047857")
        setButtonBackgroundDrawable(button, roundedRect(button.context, fill, stroke, radiusDp = 12f))
        button.setTextColor(Color.WHITE)
    }

    /**
     * Transparent fill with a stroke only. In light mode the stroke is a fixed hex color rather
     * than p.border.
     */
    private fun styleOutlinedNeutralButton(button: Button?, p: VenueBrandingPalette) {
        if (button == null) return
        val stroke = if (p.isLight) Color.parseColor("#475569") else p.border
        setButtonBackgroundDrawable(
            button,
            roundedRect(button.context, Color.TRANSPARENT, stroke, radiusDp = 12f)
        )
        button.setTextColor(p.onSurfaceMuted)
    }

    private fun styleRadioButton(radio: RadioButton?, p: VenueBrandingPalette) {
        if (radio == null) return
        radio.setTextColor(p.onSurface)
        radio.buttonTintList = ColorStateList.valueOf(p.primary)
    }

    /**
     * Visits only the direct children of the container. Each row is searched for detailLabel and
     * detailValue, and a row that lacks one of them has only the other styled.
     */
    private fun styleCardResultDetailRows(container: ViewGroup?, labelColor: Int, valueColor: Int) {
        if (container == null) return
        for (i in 0 until container.childCount) {
            val row = container.getChildAt(i)
            row.findViewById<TextView>(R.id.detailLabel)?.setTextColor(labelColor)
            row.findViewById<TextView>(R.id.detailValue)?.setTextColor(valueColor)
        }
    }

    /**
     * Styles one basket row. It first sets a 6 dp bottom margin when the row's layout params
     * support margins; at density 2.0 that is 12 px, truncated toward zero.
     */
    fun styleBasketLineItem(
        row: View,
        isPending: Boolean,
        p: VenueBrandingPalette = palette(row.context),
        tableContext: Boolean = false,
        selected: Boolean = false
    ) {
        val gapPx = (row.resources.displayMetrics.density * 6f).toInt()
        (row.layoutParams as? ViewGroup.MarginLayoutParams)?.let { margins ->
            margins.bottomMargin = gapPx
            // Reassigning layoutParams makes the view request a new layout with the changed
            // margin.
            row.layoutParams = margins
        }
        // Branch order matters, because the light cases are tested first. For dark palettes the
        // table-not-pending case and the final else produce the same colors, so only table rows
        // that are pending differ; for example, a dark, table, pending row gets the "#1e293b"
        // fill.
        val (fill, baseStroke) = when {
            p.isLight && tableContext && !isPending -> Pair(
                Color.parseColor("#f1f5f9"),
                Color.parseColor("#cbd5e1")
            )
            p.isLight && tableContext && isPending -> Pair(
                Color.WHITE,
                Color.parseColor("#93c5fd")
            )
            p.isLight -> Pair(
                Color.WHITE,
                Color.parseColor("#cbd5e1")
            )
            tableContext && !isPending -> Pair(
                Color.parseColor("#334155"),
                Color.parseColor("#475569")
            )
            tableContext && isPending -> Pair(
                Color.parseColor("#1e293b"),
                Color.parseColor("#334155")
            )
            else -> Pair(
                Color.parseColor("#334155"),
                Color.parseColor("#475569")
            )
        }
        // Selection replaces the stroke with the primary color and thickens it from 1 dp to 2.5
        // dp, whichever fill was chosen.
        val stroke = if (selected) p.primary else baseStroke
        val strokeWidth = if (selected) 2.5f else 1f
        row.background = roundedRect(row.context, fill, stroke, strokeDp = strokeWidth, radiusDp = 10f)
        row.findViewById<TextView>(R.id.itemName)?.setTextColor(
            if (p.isLight) Color.parseColor("#0f172a") else Color.parseColor("#f8fafc")
        )
        row.findViewById<TextView>(R.id.itemSubtitle)?.setTextColor(
            if (p.isLight) Color.parseColor("#475569") else p.onSurfaceMuted
        )
        row.findViewById<TextView>(R.id.itemQty)?.setTextColor(
            if (p.isLight) Color.parseColor("#64748b") else p.onSurfaceMuted
        )
        row.findViewById<TextView>(R.id.itemTotal)?.setTextColor(
            if (p.isLight) Color.parseColor("#0f172a") else Color.WHITE
        )
        // Besides the tint, the remove icon is set clickable and focusable each time the row is
        // styled.
        row.findViewById<android.widget.ImageButton>(R.id.btnItemRemove)?.let { removeBtn ->
            removeBtn.imageTintList = ColorStateList.valueOf(
                if (p.isLight) Color.parseColor("#475569") else Color.parseColor("#cbd5e1")
            )
            removeBtn.isClickable = true
            removeBtn.isFocusable = true
        }
        row.findViewById<android.widget.CheckBox>(R.id.itemSplitCheck)?.let { check ->
            check.buttonTintList = ColorStateList.valueOf(
                if (p.isLight) p.primary else Color.parseColor("#93c5fd")
            )
        }
    }

    /**
     * The fill and stroke follow the mode, while the amount text uses one fixed color in both
     * modes.
     */
    fun styleSplitHistoryLineItem(row: View, p: VenueBrandingPalette = palette(row.context)) {
        row.background = roundedRect(
            row.context,
            if (p.isLight) Color.parseColor("#f8fafc") else p.panel,
            if (p.isLight) Color.parseColor("#cbd5e1") else p.border,
            radiusDp = 8f
        )
        row.findViewById<TextView>(R.id.itemSplitMethod)?.setTextColor(p.onSurface)
        row.findViewById<TextView>(R.id.itemSplitAmount)?.setTextColor(Color.parseColor("#16a34a"))
    }

    /**
     * Direct TextView children are treated as plain text and muted; every other child is styled as
     * a split history row.
     */
    private fun styleSplitHistoryList(container: ViewGroup?, p: VenueBrandingPalette) {
        if (container == null) return
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i)
            when (child) {
                is TextView -> child.setTextColor(p.onSurfaceMuted)
                else -> styleSplitHistoryLineItem(child, p)
            }
        }
    }

    /**
     * The explanation and suggested-fix texts get their own background blocks in fixed hex colors
     * per mode. In light mode the fix text uses the primary color.
     */
    fun styleDiagnosisResultRow(row: View, p: VenueBrandingPalette = palette(row.context)) {
        row.findViewById<TextView>(R.id.diagnosisLabel)?.setTextColor(p.onSurface)
        row.findViewById<TextView>(R.id.diagnosisDetail)?.setTextColor(p.onSurfaceMuted)
        row.findViewById<TextView>(R.id.diagnosisExplanation)?.apply {
            setTextColor(if (p.isLight) p.onSurface else Color.parseColor("#cbd5e1"))
            setBackgroundColor(if (p.isLight) Color.parseColor("#f1f5f9") else Color.parseColor("#1e293b"))
        }
        row.findViewById<TextView>(R.id.diagnosisSuggestedFix)?.apply {
            setTextColor(if (p.isLight) p.primary else Color.parseColor("#22d3ee"))
            setBackgroundColor(if (p.isLight) Color.parseColor("#eff6ff") else Color.parseColor("#0f172a"))
        }
    }

    private fun styleDiagnosisResults(container: ViewGroup?, p: VenueBrandingPalette) {
        if (container == null) return
        for (i in 0 until container.childCount) {
            styleDiagnosisResultRow(container.getChildAt(i), p)
        }
    }

    /**
     * Shares its rounded background with styleFormInput: white fill with a fixed stroke in light
     * mode, panel and border in dark mode, and 8 dp corners.
     */
    private fun styleMoneyInput(input: EditText?, p: VenueBrandingPalette) {
        if (input == null) return
        input.setTextColor(p.primary)
        input.setHintTextColor(p.onSurfaceMuted)
        input.background = roundedRect(
            input.context,
            if (p.isLight) Color.WHITE else p.panel,
            if (p.isLight) Color.parseColor("#cbd5e1") else p.border,
            radiusDp = 8f
        )
    }

    private fun styleFormInput(input: EditText?, p: VenueBrandingPalette) {
        if (input == null) return
        input.setTextColor(p.onSurface)
        input.setHintTextColor(p.onSurfaceMuted)
        input.background = roundedRect(
            input.context,
            if (p.isLight) Color.WHITE else p.panel,
            if (p.isLight) Color.parseColor("#cbd5e1") else p.border,
            radiusDp = 8f
        )
    }

    /**
     * Picker and message dialogs always get the rounded panel, and only the listed ids are
     * recolored. No tree walk or numpad pass runs here.
     */
    fun applyPickerDialog(dialog: Dialog) {
        val p = palette(dialog.context)
        dialog.window?.navigationBarColor = p.background
        val root = dialog.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) ?: return
        root.background = dialogPanelBackground(dialog.context, p)
        root.findViewById<TextView>(R.id.variationProductName)?.setTextColor(p.onSurface)
        root.findViewById<TextView>(R.id.configuratorStepTitle)?.setTextColor(p.onSurface)
        root.findViewById<TextView>(R.id.configuratorStepSubtitle)?.setTextColor(p.onSurfaceMuted)
        root.findViewById<TextView>(R.id.messageDialogTitle)?.setTextColor(p.onSurface)
        root.findViewById<TextView>(R.id.messageDialogBody)?.setTextColor(p.onSurface)
        root.findViewById<TextView>(R.id.offlineSyncCount)?.setTextColor(p.primary)
        stylePickerActionButton(root.findViewById(R.id.btnVariationDone), p, primary = false)
        stylePickerActionButton(root.findViewById(R.id.btnConfiguratorConfirm), p, primary = true)
        stylePickerActionButton(root.findViewById(R.id.btnMessageOk), p, primary = false)
        styleTextCancelButton(root.findViewById(R.id.btnConfiguratorDismiss), p)
        styleOpenItemActionLabel(root.findViewById(R.id.btnOpenItemCancel), p, primary = false)
        styleOpenItemActionLabel(root.findViewById(R.id.btnOpenItemAdd), p, primary = true)
    }

    /**
     * Uses the same color scheme as stylePickerActionButton, but for TextView labels, and also
     * centers the text by both gravity and text alignment.
     */
    private fun styleOpenItemActionLabel(label: TextView?, p: VenueBrandingPalette, primary: Boolean) {
        if (label == null) return
        val (bg, stroke, fg) = if (primary) {
            Triple(p.primary, p.primaryDark, p.onPrimary)
        } else {
            if (p.isLight) {
                Triple(Color.parseColor("#334155"), Color.parseColor("#475569"), Color.WHITE)
            } else {
                Triple(p.panelLight, p.border, p.onSurface)
            }
        }
        label.background = roundedRect(label.context, bg, stroke, radiusDp = 12f)
        label.setTextColor(textOn(bg, p, fg, minContrast = 4.5))
        label.gravity = Gravity.CENTER
        label.textAlignment = View.TEXT_ALIGNMENT_CENTER
    }

    /**
     * Only the title and message of an AlertDialog are recolored; its background and buttons keep
     * the theme styling. The title uses the AppCompat id because this is the AppCompat
     * AlertDialog.
     */
    fun applyAlertDialog(dialog: AlertDialog) {
        val p = palette(dialog.context)
        dialog.window?.navigationBarColor = p.background
        dialog.window?.decorView?.let { decor ->
            decor.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)
                ?.setTextColor(p.onSurface)
            decor.findViewById<TextView>(android.R.id.message)
                ?.setTextColor(p.onSurface)
        }
    }

    /**
     * A recursive walk over the dialog tree. The back and done footers are styled and their
     * subtrees are not entered. Any other card with an id is styled as complex or simple, and the
     * walk then continues into its children, so nested cards are styled too. Cards without an id
     * are not styled, but their children are still visited.
     */
    private fun styleAdminMenuTree(root: View, p: VenueBrandingPalette) {
        when {
            root.id == R.id.btnAdminBack || root.id == R.id.btnAdminDone -> {
                (root as? MaterialCardView)?.let { card ->
                    val style = if (root.id == R.id.btnAdminDone) {
                        AdminCardStyle.FOOTER_DONE
                    } else {
                        AdminCardStyle.FOOTER_BACK
                    }
                    styleAdminMenuCard(card, cardLabel(card), style, p)
                }
                return
            }
            root is MaterialCardView && root.id != View.NO_ID -> {
                if (isComplexAdminCard(root)) {
                    styleComplexAdminCard(root, p)
                } else {
                    val card = root
                    val style = adminCardStyleForId(card.id)
                    styleAdminMenuCard(card, cardLabel(card), style, p)
                }
            }
        }
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                styleAdminMenuTree(root.getChildAt(i), p)
            }
        }
    }

    /**
     * A card counts as complex when it has exactly one child and that child is a ViewGroup with
     * two or more children, for example a card holding one layout with a title and a subtitle. A
     * card whose only child is a TextView or a one-child layout counts as simple.
     */
    private fun isComplexAdminCard(card: MaterialCardView): Boolean {
        if (card.childCount != 1) return false
        val content = card.getChildAt(0)
        return content is ViewGroup && content !is TextView && content.childCount > 1
    }

    /**
     * Complex cards get neutral panel colors. Only the first TextView found is recolored; the
     * others keep their layout colors.
     */
    private fun styleComplexAdminCard(card: MaterialCardView, p: VenueBrandingPalette) {
        card.setCardBackgroundColor(p.panel)
        card.strokeColor = p.border
        cardLabel(card)?.let { label ->
            label.setTextColor(textOn(p.panel, p, p.onSurface, minContrast = 4.5))
        }
    }

    /**
     * A card with no children has no label, and the styling then leaves text alone.
     */
    private fun cardLabel(card: MaterialCardView): TextView? {
        if (card.childCount == 0) return null
        return findFirstTextView(card.getChildAt(0))
    }

    /**
     * Searches depth-first in child order and returns the first TextView reached. A Button is a
     * TextView, so a button reached before any plain text is returned.
     */
    private fun findFirstTextView(view: View): TextView? {
        when (view) {
            is TextView -> return view
            is ViewGroup -> {
                for (i in 0 until view.childCount) {
                    findFirstTextView(view.getChildAt(i))?.let { return it }
                }
            }
        }
        return null
    }

    /**
     * Any card id not listed here gets DEFAULT.
     */
    private fun adminCardStyleForId(id: Int): AdminCardStyle = when (id) {
        R.id.btnAdminReports,
        R.id.btnManagerLightMode,
        R.id.btnManagerInformation,
        R.id.btnAdminReportsOnlineOrders,
        R.id.btnSystemToolsHubManageData,
        R.id.btnSystemToolsSync -> AdminCardStyle.PRIMARY

        R.id.btnManagerExitTill,
        R.id.btnSystemToolsHubDevTools -> AdminCardStyle.WARNING

        R.id.btnManagerLogout,
        R.id.btnSystemToolsClearData -> AdminCardStyle.DANGER

        else -> AdminCardStyle.DEFAULT
    }

    /**
     * Picks the fill, stroke and preferred text color for the style. The text then passes through
     * textOn, so a preferred color under 4.5:1 on that fill is replaced with white or black.
     */
    private fun styleAdminMenuCard(
        card: MaterialCardView,
        label: TextView?,
        style: AdminCardStyle,
        p: VenueBrandingPalette
    ) {
        val (cardBg, cardStroke, contentColor) = when (style) {
            AdminCardStyle.PRIMARY -> Triple(
                if (p.isLight) {
                    // A blendARGB ratio of 0.88 means 88 percent white and 12 percent primary. The
                    // dark variant is 55 percent panel and 45 percent primary.
                    ColorUtils.blendARGB(p.primary, Color.WHITE, 0.88f)
                } else {
                    ColorUtils.blendARGB(p.primary, p.panel, 0.55f)
                },
                p.primary,
                if (p.isLight) p.onSurface else Color.WHITE
            )
            // Warning and danger colors are fixed per mode and do not follow the palette.
            AdminCardStyle.WARNING -> Triple(
                Color.parseColor(if (p.isLight) "#fffbeb" else "#422006"),
                Color.parseColor("#ca8a04"),
                Color.parseColor(if (p.isLight) "#92400e" else "#fef3c7")
            )
            AdminCardStyle.DANGER -> Triple(
                Color.parseColor(if (p.isLight) "#fef2f2" else "#7f1d1d"),
                Color.parseColor("#dc2626"),
                Color.parseColor(if (p.isLight) "#991b1b" else "#ffffff")
            )
            AdminCardStyle.FOOTER_BACK -> Triple(p.panelLight, p.border, p.onSurface)
            AdminCardStyle.FOOTER_DONE -> Triple(p.primary, p.primaryDark, p.onPrimary)
            AdminCardStyle.DEFAULT -> Triple(p.panel, p.border, p.onSurface)
        }
        card.setCardBackgroundColor(cardBg)
        card.strokeColor = cardStroke
        label?.setTextColor(textOn(cardBg, p, contentColor, minContrast = 4.5))
    }

    private enum class AdminCardStyle {
        DEFAULT,
        PRIMARY,
        WARNING,
        DANGER,
        FOOTER_BACK,
        FOOTER_DONE
    }

    /**
     * Primary buttons use a primary fill, a primaryDark stroke and onPrimary text. Secondary
     * buttons use fixed hex colors with white text in light mode, and panelLight, border and
     * onSurface in dark mode. The text always goes through textOn, so an unreadable preferred
     * color is swapped for white or black.
     */
    private fun stylePickerActionButton(button: Button?, p: VenueBrandingPalette, primary: Boolean) {
        if (button == null) return
        val (bg, stroke, fg) = if (primary) {
            Triple(p.primary, p.primaryDark, p.onPrimary)
        } else {
            if (p.isLight) {
                Triple(Color.parseColor("#334155"), Color.parseColor("#475569"), Color.WHITE)
            } else {
                Triple(p.panelLight, p.border, p.onSurface)
            }
        }
        // Uses the roundedRect defaults, a 1 dp stroke and 12 dp corners.
        setButtonBackgroundDrawable(button, roundedRect(button.context, bg, stroke))
        button.setTextColor(textOn(bg, p, fg, minContrast = 4.5))
    }

    /**
     * Activities not matched here get only the generic pass from applyActivity.
     */
    private fun applyActivitySpecific(activity: Activity, root: View, p: VenueBrandingPalette) {
        when (activity) {
            is com.veltevel.SplashActivity -> applySplash(root, p)
            is com.veltevel.LoginActivity -> applyLogin(root, p)
            is com.veltevel.MainActivity -> applyMainHeader(root, p)
            is com.veltevel.TablesActivity -> applyTablesScreen(root, p)
            is com.veltevel.PrintListActivity -> applyPrintListScreen(root, p)
        }
    }

    /**
     * The root gets the palette background and its first child gets a white or panel fill.
     */
    fun applyTablesScreen(root: View, p: VenueBrandingPalette = palette(root.context)) {
        root.setBackgroundColor(p.background)
        (root as? ViewGroup)?.getChildAt(0)?.setBackgroundColor(
            if (p.isLight) Color.WHITE else p.panel
        )
        root.findViewById<TextView>(R.id.tablesScreenTitle)?.setTextColor(p.onSurface)
        root.findViewById<ImageButton>(R.id.btnBack)?.imageTintList =
            ColorStateList.valueOf(p.onSurface)
        root.findViewById<Button>(R.id.btnSyncAll)?.let { btn ->
            styleActionButton(btn, primary = false, p)
        }
        root.findViewById<TextView>(R.id.tablesEmpty)?.setTextColor(p.onSurfaceMuted)
        root.findViewById<TextView>(R.id.tablesLoadingText)?.setTextColor(p.onSurface)
        // The loading overlay uses the background at alpha 204 of 255, which is 80 percent opaque,
        // so content behind it stays faintly visible.
        root.findViewById<View>(R.id.tablesLoadingOverlay)?.setBackgroundColor(
            ColorUtils.setAlphaComponent(p.background, 204)
        )
        root.findViewById<Button>(R.id.btnTablePrint)?.let { styleActionButton(it, primary = false, p) }
        root.findViewById<Button>(R.id.btnTableOpen)?.let { styleActionButton(it, primary = true, p) }
        root.findViewById<Button>(R.id.btnCreateTable)?.let { styleActionButton(it, primary = true, p) }
    }

    fun styleTableItemCard(
        card: MaterialCardView,
        name: TextView,
        total: TextView,
        qrButton: Button?,
        selected: Boolean,
        p: VenueBrandingPalette = palette(card.context)
    ) {
        // In light mode the selected fill is 58 percent primary and 42 percent "#334155";
        // unselected light cards use fixed hex colors. Dark cards use panel roles, with the
        // primary stroke when selected.
        val (fill, stroke) = when {
            p.isLight && selected -> Pair(
                ColorUtils.blendARGB(p.primary, Color.parseColor("#334155"), 0.42f),
                p.primary
            )
            p.isLight -> Pair(
                Color.parseColor("#334155"),
                Color.parseColor("#475569")
            )
            selected -> Pair(p.panelLight, p.primary)
            else -> Pair(p.panel, p.border)
        }
        // The stroke width is computed in pixels: 2.5 dp when selected and 1 dp otherwise. At
        // density 2.0 that gives 5 px or 2 px, and it is never below 1 px.
        val strokeWidth = (if (selected) 2.5f else 1f) * card.resources.displayMetrics.density
        card.setCardBackgroundColor(fill)
        card.strokeColor = stroke
        card.strokeWidth = strokeWidth.toInt().coerceAtLeast(1)
        // In light mode the name is always white. In dark mode it must reach 7:1 on the fill or it
        // falls back to white or black.
        name.setTextColor(
            if (p.isLight) Color.WHITE else textOn(fill, p, p.onSurface, minContrast = 7.0)
        )
        total.setTextColor(p.primary)
        qrButton?.let { styleActionButton(it, primary = false, p) }
    }

    /**
     * Uses the same scaffold as applyTablesScreen: the palette background on the root and a white
     * or panel fill on its first child.
     */
    fun applyPrintListScreen(root: View, p: VenueBrandingPalette = palette(root.context)) {
        root.setBackgroundColor(p.background)
        (root as? ViewGroup)?.getChildAt(0)?.setBackgroundColor(
            if (p.isLight) Color.WHITE else p.panel
        )
        root.findViewById<TextView>(R.id.printScreenTitle)?.setTextColor(p.onSurface)
        root.findViewById<ImageButton>(R.id.btnBack)?.imageTintList =
            ColorStateList.valueOf(p.onSurface)
        root.findViewById<Button>(R.id.btnDiagnose)?.let { styleActionButton(it, primary = false, p) }
        root.findViewById<Button>(R.id.btnRetryFailed)?.let { styleActionButton(it, primary = true, p) }
        root.findViewById<TextView>(R.id.emptyText)?.setTextColor(p.onSurfaceMuted)
    }

    /**
     * In light mode the row fill is a faint tint at alpha 24 of 255, and in dark mode it is
     * transparent.
     */
    fun stylePrintJobItem(row: View, status: Int, p: VenueBrandingPalette = palette(row.context)) {
        row.setBackgroundColor(
            if (p.isLight) ColorUtils.setAlphaComponent(Color.parseColor("#334155"), 24) else Color.TRANSPARENT
        )
        row.findViewById<TextView>(R.id.printJobStation)?.setTextColor(
            if (p.isLight) p.onSurface else Color.WHITE
        )
        // Status 1 and status 2 get fixed colors, and every other value gets the muted color.
        val statusColor = when (status) {
            1 -> Color.parseColor("#16a34a")
            2 -> Color.parseColor("#dc2626")
            else -> p.onSurfaceMuted
        }
        row.findViewById<TextView>(R.id.printJobStatus)?.setTextColor(statusColor)
        row.findViewById<TextView>(R.id.printJobDetails)?.setTextColor(p.onSurfaceMuted)
        row.findViewById<TextView>(R.id.printJobTime)?.setTextColor(p.onSurfaceMuted)
    }

    /**
     * A public wrapper that gives callers outside this object the picker button look. It resolves
     * the palette when none is passed and does nothing for a null button.
     */
    fun styleActionButton(
        button: Button?,
        primary: Boolean,
        p: VenueBrandingPalette? = null
    ) {
        if (button == null) return
        val palette = p ?: palette(button.context)
        stylePickerActionButton(button, palette, primary)
    }

    private fun applySplash(root: View, p: VenueBrandingPalette) {
        // The splash uses the palette's dedicated splash background rather than the general
        // background.
        root.setBackgroundColor(p.splashBackground)
        root.findViewById<View>(R.id.splashWordmark)?.let { styleFlintWordmark(it, p) }
    }

    /**
     * The logo is shown only when a non-empty, non-legacy URL exists and the layout has the logo
     * view. Otherwise the logo is hidden and the fallback title shows the wordmark text in
     * onSurface. The two views are shown and hidden as a pair, so exactly one of them is visible
     * when both exist.
     */
    private fun applyLogin(root: View, p: VenueBrandingPalette) {
        val raw = TillConfigStore(root.context).brandLogoUrl?.trim().orEmpty()
        val hasVenueLogo = raw.isNotEmpty() && !isLegacyHazeBrandAsset(raw)
        val logo = root.findViewById<ImageView>(R.id.loginBrandLogo)
        val fallbackTitle = root.findViewById<TextView>(R.id.loginTitleText)
        if (hasVenueLogo && logo != null) {
            logo.visibility = View.VISIBLE
            loadLogo(logo)
            fallbackTitle?.visibility = View.GONE
        } else {
            logo?.visibility = View.GONE
            fallbackTitle?.apply {
                visibility = View.VISIBLE
                text = "FLINT"
                setTextColor(p.onSurface)
            }
        }
        root.findViewById<TextView>(R.id.loginSubtitle)?.setTextColor(p.onSurfaceMuted)
        // Only the PIN grid subtree is passed to applyNumpads here.
        root.findViewById<View>(R.id.pinGrid)?.let { applyNumpads(it, p) }
    }

    /**
     * The running balance fill is 80 percent panel and 20 percent primary. Its text is the primary
     * color when that reaches 4.5:1 on the fill, and white or black otherwise. The stroke is 65
     * percent primaryDark and 35 percent border.
     */
    private fun applyMainHeader(root: View, p: VenueBrandingPalette) {
        val container = root.findViewById<View>(R.id.runningBalanceContainer)
        val fill = ColorUtils.blendARGB(p.panel, p.primary, 0.20f)
        val text = readableOn(fill, p.primary, minContrast = 4.5)
        container?.background = roundedRect(
            root.context,
            fill,
            ColorUtils.blendARGB(p.primaryDark, p.border, 0.35f),
            radiusDp = 10f
        )
        root.findViewById<TextView>(R.id.runningBalance)?.setTextColor(text)

        // A shown venue logo hides the wordmark container. Without a logo, only the logo view is
        // hidden and the wordmark keeps its current visibility.
        val logo = root.findViewById<ImageView>(R.id.headerBrandLogo)
        if (logo != null) {
            val brandUrl = TillConfigStore(root.context).brandLogoUrl?.trim().orEmpty()
            val hasVenueLogo = brandUrl.isNotEmpty() && !isLegacyHazeBrandAsset(brandUrl)
            if (hasVenueLogo) {
                logo.visibility = View.VISIBLE
                loadLogo(logo)
                root.findViewById<View>(R.id.titleFlintText)?.visibility = View.GONE
            } else {
                logo.visibility = View.GONE
            }
        }
        root.findViewById<TextView>(R.id.titleAccentDot)?.setTextColor(p.secondary)
        // Wordmark children are recolored even when hidden, and the accent dot keeps the secondary
        // color set just above.
        root.findViewById<ViewGroup>(R.id.titleFlintText)?.let { wordmark ->
            for (i in 0 until wordmark.childCount) {
                val child = wordmark.getChildAt(i)
                if (child is TextView && child.id != R.id.titleAccentDot) {
                    child.setTextColor(p.onSurface)
                }
            }
        }
        applyBottomFunctionButtons(root, p)
        applyBasketDetailContrast(root, p)
        applyNumpads(root, p)
        root.findViewById<TextView>(R.id.numpadDisplay)?.setTextColor(p.primary)
        styleGatewayIdle(root, p)
        // The loading overlay gets the palette background only in light mode; in dark mode it
        // keeps the layout's fill. Its wordmark is styled in both modes.
        root.findViewById<View>(R.id.loadingOverlay)?.let { overlay ->
            if (p.isLight) {
                overlay.setBackgroundColor(p.background)
            }
            overlay.findViewById<View>(R.id.loadingWordmark)?.let { styleFlintWordmark(it, p) }
        }
    }

    /**
     * The bottom bar gets a white or panel fill. Each function button takes its text color from
     * the selected chrome-bar colors, while the rounded background goes on the button's parent,
     * and only when that parent is a FrameLayout.
     */
    private fun applyBottomFunctionButtons(root: View, p: VenueBrandingPalette) {
        root.findViewById<View>(R.id.bottomBar)?.setBackgroundColor(
            if (p.isLight) Color.WHITE else p.panel
        )
        val ids = listOf(
            R.id.btnLogout,
            R.id.btnManager,
            R.id.btnOther,
            R.id.btnMember,
            R.id.btnPay,
            R.id.btnDiscount,
            R.id.btnSplit,
            R.id.btnChargeRoom,
            R.id.btnFastCash5,
            R.id.btnFastCash10,
            R.id.btnFastCash20,
            R.id.btnFastCash50,
            R.id.btnFastCash100,
            R.id.btnExtra1,
            R.id.btnExtra2,
            R.id.btnExtra3,
            R.id.btnExtra4,
            R.id.btnExtra5,
            R.id.btnExtra6,
            R.id.btnExtra7,
            R.id.btnCash,
            R.id.btnCard
        )
        // The compact ids also get the two-line auto-sized label treatment.
        val compactIds = setOf(
            R.id.btnPay,
            R.id.btnDiscount,
            R.id.btnMember,
            R.id.btnSplit,
            R.id.btnChargeRoom
        )
        // The text color is computed once for all buttons, while a new background drawable is
        // built for each parent frame, so no drawable instance is shared between views.
        val barColors = tillChromeBarColors(p, selected = true, accentStroke = false)
        for (id in ids) {
            val btn = root.findViewById<Button>(id) ?: continue
            btn.setTextColor(barColors.text)
            (btn.parent as? FrameLayout)?.background =
                tillChromeBarBackground(root.context, p, selected = true, accentStroke = false)
            if (id in compactIds) {
                styleCompactFunctionLabel(btn)
            }
        }
        // Whether the bar is expanded is derived by comparing the button text with the hide string
        // resource.
        root.findViewById<Button>(R.id.btnBarToggle)?.let { btn ->
            styleBarToggleButton(
                btn,
                expanded = btn.text == btn.context.getString(R.string.bottom_bar_hide),
                p
            )
        }
    }

    /**
     * If the idle view exists but is not visible, nothing is styled. If the layout has no idle
     * view at all, the background goes on root instead. In both cases all lookups search from
     * root.
     */
    fun styleGatewayIdle(root: View, p: VenueBrandingPalette = palette(root.context)) {
        val idle = root.findViewById<View>(R.id.gatewayIdle)
        val themeRoot = idle ?: root
        if (idle != null && idle.visibility != View.VISIBLE) return
        themeRoot.setBackgroundColor(p.background)
        root.findViewById<TextView>(R.id.gatewayIdleVenueName)?.setTextColor(p.onSurface)
        root.findViewById<TextView>(R.id.gatewayIdleVenueDetails)?.setTextColor(p.onSurfaceMuted)
        root.findViewById<TextView>(R.id.gatewayIdlePromoLabel)?.setTextColor(p.secondary)
        root.findViewById<TextView>(R.id.gatewayIdlePromoAbove)?.setTextColor(p.onSurface)
        root.findViewById<TextView>(R.id.gatewayIdlePromoBelow)?.setTextColor(p.onSurfaceMuted)
        root.findViewById<TextView>(R.id.gatewayIdlePromoMessage)?.setTextColor(p.onSurface)
        root.findViewById<TextView>(R.id.gatewayIdleFlintWord)?.setTextColor(p.onSurface)
        root.findViewById<TextView>(R.id.gatewayIdleFlintDot)?.setTextColor(p.secondary)
        root.findViewById<TextView>(R.id.gatewayIdleResultTitle)?.setTextColor(p.onSurface)
        root.findViewById<TextView>(R.id.gatewayIdleResultAmount)?.setTextColor(p.onSurfaceMuted)
        styleGreenActionButton(root.findViewById<Button>(R.id.gatewayIdleResultDone), p)
        // Clearing the promo card's background lets the idle background show through.
        root.findViewById<View>(R.id.gatewayIdlePromoCard)?.background = null
    }

    /**
     * Fits long labels onto small keys: up to two lines, 2 dp padding, no font padding, and
     * uniform auto-size from 7 to 10 sp in 1 sp steps, so text shrinks only as far as it must.
     */
    private fun styleCompactFunctionLabel(button: Button) {
        button.maxLines = 2
        button.gravity = Gravity.CENTER
        button.includeFontPadding = false
        button.setTypeface(null, android.graphics.Typeface.NORMAL)
        val density = button.resources.displayMetrics.density
        val pad = (2f * density).toInt()
        button.setPadding(pad, pad, pad, pad)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            button,
            7,
            10,
            1,
            android.util.TypedValue.COMPLEX_UNIT_SP
        )
    }

    /**
     * Uses the same colors as the other bottom-bar buttons, with the background on the parent
     * FrameLayout when there is one.
     */
    fun styleBarToggleButton(button: Button?, expanded: Boolean, p: VenueBrandingPalette? = null) {
        if (button == null) return
        val palette = p ?: palette(button.context)
        val barColors = tillChromeBarColors(palette, selected = true, accentStroke = false)
        button.setTextColor(barColors.text)
        (button.parent as? FrameLayout)?.background =
            tillChromeBarBackground(button.context, palette, selected = true, accentStroke = false)
    }

    /**
     * Light mode uses a fixed fill with a visible border, and dark mode blends 12 percent primary
     * into the panel with a transparent border. Muted, accent and primary text colors are each
     * checked for 4.5:1 against that fill and replaced with white or black when they fall short.
     */
    private fun applyBasketDetailContrast(root: View, p: VenueBrandingPalette) {
        val fill = if (p.isLight) {
            Color.parseColor("#f8fafc")
        } else {
            ColorUtils.blendARGB(p.panel, p.primary, 0.12f)
        }
        val border = if (p.isLight) Color.parseColor("#e2e8f0") else Color.TRANSPARENT
        // In dark mode the preferred muted color is 45 percent white and 55 percent border.
        val muted = readableOn(
            fill,
            if (p.isLight) Color.parseColor("#64748b") else ColorUtils.blendARGB(Color.WHITE, p.border, 0.55f),
            minContrast = 4.5
        )
        val accent = readableOn(fill, p.primary, minContrast = 4.5)
        val primaryText = readableOn(fill, p.onSurface, minContrast = 4.5)
        // The right panel uses the roundedRect defaults, 12 dp corners and a 1 dp stroke.
        root.findViewById<View>(R.id.rightPanel)?.background = roundedRect(
            root.context,
            fill,
            border
        )

        // When the embedded basket is absent, the rest is skipped. Its own background is made
        // fully transparent so the right panel's fill shows through; roundedRect still sets a 1 px
        // stroke, but in a transparent color.
        val basket = root.findViewById<View>(R.id.basketEmbeddedInclude) ?: return
        basket.background = roundedRect(basket.context, Color.TRANSPARENT, Color.TRANSPARENT, radiusDp = 0f)
        basket.findViewById<TextView>(R.id.journalOrderTitle)?.setTextColor(primaryText)
        basket.findViewById<TextView>(R.id.journalTotalLabel)?.setTextColor(primaryText)
        basket.findViewById<TextView>(R.id.basketItemCount)?.setTextColor(muted)
        // Member status uses the raw primary color with no contrast check, unlike the totals
        // below.
        basket.findViewById<TextView>(R.id.memberStatus)?.setTextColor(p.primary)
        basket.findViewById<View>(R.id.journalDivider)?.setBackgroundColor(
            if (p.isLight) Color.parseColor("#e2e8f0") else Color.parseColor("#334155")
        )
        basket.findViewById<TextView>(R.id.basketTotal)?.setTextColor(accent)
        basket.findViewById<TextView>(R.id.qtyDisplay)?.setTextColor(accent)

        // The journal buttons get the neutral look, and only cancel gets the primary look.
        val actionButtons = listOf(
            R.id.btnJournalPrint,
            R.id.btnJournalClear,
            R.id.btnRecall,
            R.id.btnJournalTransfer,
            R.id.btnJournalSplitPay,
            R.id.btnJournalSplitDone
        )
        for (id in actionButtons) {
            basket.findViewById<Button>(id)?.let { stylePickerActionButton(it, p, primary = false) }
        }
        basket.findViewById<Button>(R.id.btnJournalCancel)?.let { stylePickerActionButton(it, p, primary = true) }
    }

    /**
     * Remapping of hard-coded colors runs only for light or custom-branded palettes, while shell
     * backgrounds and numpad keys are handled for every palette. The remap skips numpad keys,
     * which applyNumpads then styles.
     */
    fun applyViewTree(root: View, p: VenueBrandingPalette = palette(root.context)) {
        if (p.hasCustomBrand || p.isLight) {
            walkViews(root, p)
        }
        applyShellColors(root, p)
        applyNumpads(root, p)
    }

    /**
     * Checks each child rather than root itself and recurses through the whole tree. A child that
     * is a ViewGroup with a ColorDrawable background equal to one of the four shell colors is
     * repainted with the palette background. This runs after walkViews, so it sees the colors that
     * walk may already have changed.
     */
    private fun applyShellColors(root: View, p: VenueBrandingPalette) {
        if (root is ViewGroup) {
            if (root.background == null && root.id != View.NO_ID) {
                // keep existing
            }
            for (i in 0 until root.childCount) {
                val child = root.getChildAt(i)
                if (isRootShell(child)) {
                    child.setBackgroundColor(p.background)
                }
                applyShellColors(child, p)
            }
        }
    }

    /**
     * Uses exact integer comparison, so a different alpha, a shape drawable, or a view that is not
     * a ViewGroup is never treated as a shell.
     */
    private fun isRootShell(view: View): Boolean {
        val bg = view.background as? ColorDrawable ?: return false
        if (view !is ViewGroup) return false
        val color = bg.color
        return color == darkShell.background ||
            color == darkShell.splashBackground ||
            color == VenueBrandingPalette.LIGHT.background ||
            color == VenueBrandingPalette.LIGHT.splashBackground
    }

    /**
     * Visits the tree in pre-order, so each view is remapped before its children.
     */
    private fun walkViews(view: View, p: VenueBrandingPalette) {
        remapViewColors(view, p)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                walkViews(view.getChildAt(i), p)
            }
        }
    }

    /**
     * Numpad keys are left to applyNumpads. For text views only the text color is remapped, and
     * setTextColor is called only when the value actually changes.
     */
    private fun remapViewColors(view: View, p: VenueBrandingPalette) {
        if (view is Button && isNumpadKey(view)) return
        if (view is TextView) {
            val remapped = remapTextColor(view, view.currentTextColor, p)
            if (remapped != view.currentTextColor) {
                view.setTextColor(remapped)
            }
        } else when (view) {
            is MaterialButton -> {
                view.backgroundTintList?.let { tint ->
                    val c = tint.defaultColor
                    val mapped = remapColor(c, p)
                    if (mapped != c) {
                        view.backgroundTintList = ColorStateList.valueOf(mapped)
                    }
                }
            }
            is MaterialRadioButton -> {
                view.buttonTintList = ColorStateList.valueOf(p.primary)
            }
            is RadioButton -> {
                view.buttonTintList = ColorStateList.valueOf(p.primary)
            }
            is ProgressBar -> {
                // Indeterminate progress indicators take the primary color.
                view.indeterminateTintList = ColorStateList.valueOf(p.primary)
            }
            is EditText -> {
                val bg = view.background
                if (bg != null && bg is GradientDrawable) {
                    // leave shaped drawables; inputs are styled with roundedRect
                }
            }
            is MaterialCardView -> {
                // Cards get both fill and stroke remapped, each only when the table changes it.
                val fill = view.cardBackgroundColor.defaultColor
                val mappedFill = remapColor(fill, p)
                if (mappedFill != fill) {
                    view.setCardBackgroundColor(mappedFill)
                }
                val stroke = view.strokeColor
                val mappedStroke = remapColor(stroke, p)
                if (mappedStroke != stroke) {
                    view.strokeColor = mappedStroke
                }
            }
        }

        // Plain color backgrounds are remapped in place, while shape and layer drawables are left
        // as drawn.
        when (val bg = view.background) {
            null -> Unit
            is ColorDrawable -> {
                val mapped = remapColor(bg.color, p)
                if (mapped != bg.color) {
                    view.setBackgroundColor(mapped)
                }
            }
            is GradientDrawable -> Unit
            is LayerDrawable -> Unit
        }

        // A background tint, if present, is remapped by its default color, and any per-state
        // colors in it are replaced by a single-color list.
        ViewCompat.getBackgroundTintList(view)?.let { tint ->
            val c = tint.defaultColor
            val mapped = remapColor(c, p)
            if (mapped != c) {
                ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(mapped))
            }
        }
    }

    /**
     * Lookup order: in light mode, the light table by exact value and then by opaque value; then
     * the default table by opaque value and then by exact value; otherwise the input is returned
     * unchanged. For example, 0x8094a3b8 misses the light table, matches "#94a3b8" in the default
     * table by its opaque value, and becomes onSurfaceMuted, losing its alpha.
     */
    fun remapColor(color: Int, p: VenueBrandingPalette): Int {
        if (p.isLight) {
            lightShellRemap[color]?.let { return it(p) }
            lightShellRemap[color or 0xFF000000.toInt()]?.let { return it(p) }
        }
        return remapFromDefault[color or 0xFF000000.toInt()]?.invoke(p)
            ?: remapFromDefault[color]?.invoke(p)
            ?: color
    }

    /**
     * In light mode a few fixed text colors are first replaced, matched by their opaque value.
     * White text becomes onSurface unless it sits on a dark button or button frame, or is a
     * product badge. In dark mode, and for any color not matched here, the original color, alpha
     * included, goes through remapColor.
     */
    private fun remapTextColor(view: TextView, color: Int, p: VenueBrandingPalette): Int {
        val opaque = color or 0xFF000000.toInt()
        if (p.isLight) {
            if (opaque == Color.parseColor("#94a3b8")) return p.onSurfaceMuted
            if (opaque == Color.parseColor("#64748b")) return Color.parseColor("#475569")
            if (opaque == Color.parseColor("#cbd5e1")) return Color.parseColor("#334155")
            if (opaque == Color.parseColor("#e2e8f0")) return Color.parseColor("#334155")
            if (opaque == Color.WHITE && !isTextOnDarkControl(view) && !isAccentBadgeText(view)) {
                val bgLum = cardBackgroundLuminance(view)
                if (bgLum != null && bgLum > 0.55) {
                    return p.onSurface
                }
                return p.onSurface
            }
        }
        return remapColor(color, p)
    }

    /**
     * Returns the luminance of the nearest MaterialCardView ancestor's default fill, or null when
     * the view has no card ancestor.
     */
    private fun cardBackgroundLuminance(view: View): Double? {
        var parent = view.parent as? View
        while (parent != null) {
            if (parent is MaterialCardView) {
                return ColorUtils.calculateLuminance(parent.cardBackgroundColor.defaultColor)
            }
            parent = parent.parent as? View
        }
        return null
    }

    private fun isAccentBadgeText(view: View): Boolean =
        view.id == R.id.productImageInitial || view.id == R.id.productQtyBadge

    /** True when the view is, or sits inside, a button or button-wrapping frame with a dark fill. */
    private fun isTextOnDarkControl(view: View): Boolean {
        // An owner counts as dark when a button's tint, or a button-wrapping frame's tint or plain
        // color, has luminance under 0.45. Views with none of these never count.
        fun ownerHasDarkFill(owner: View): Boolean {
            if (owner is MaterialButton || owner is Button) {
                val fill = owner.backgroundTintList?.defaultColor
                    ?: ViewCompat.getBackgroundTintList(owner)?.defaultColor
                if (fill != null && ColorUtils.calculateLuminance(fill) < 0.45) return true
            }
            if (owner is FrameLayout && owner.wrapsButton()) {
                val frameFill = ViewCompat.getBackgroundTintList(owner)?.defaultColor
                    ?: (owner.background as? ColorDrawable)?.color
                if (frameFill != null && ColorUtils.calculateLuminance(frameFill) < 0.45) return true
            }
            return false
        }

        // Checks the view and every ancestor up to the root, so a label nested anywhere inside
        // such a button or frame is included.
        if (ownerHasDarkFill(view)) return true
        var parent = view.parent as? View
        while (parent != null) {
            if (ownerHasDarkFill(parent)) return true
            parent = parent.parent as? View
        }
        return false
    }

    /**
     * Only direct children are checked.
     */
    private fun FrameLayout.wrapsButton(): Boolean {
        for (i in 0 until childCount) {
            if (getChildAt(i) is Button) return true
        }
        return false
    }

    /**
     * The result of tillChromeBarColors; text has already been contrast-checked against fill.
     */
    data class TillChromeBarColors(
        val fill: Int,
        val stroke: Int,
        val text: Int
    )

    /** Fill, stroke and text colors for shell bars, folder tabs and key-map headers. */
    fun tillChromeBarColors(
        p: VenueBrandingPalette,
        selected: Boolean = false,
        accentStroke: Boolean = false
    ): TillChromeBarColors {
        /**
         * Unselected bars use fixed colors per mode, and accentStroke has no effect on this path.
         */
        if (!selected) {
            val (fill, stroke, text) = if (p.isLight) {
                Triple(
                    Color.parseColor("#f8fafc"),
                    Color.parseColor("#cbd5e1"),
                    Color.parseColor("#64748b")
                )
            } else {
                Triple(
                    Color.parseColor("#1e293b"),
                    Color.parseColor("#475569"),
                    Color.parseColor("#94a3b8")
                )
            }
            return TillChromeBarColors(fill, stroke, readableOn(fill, text, minContrast = 4.5))
        }
        /**
         * Selected bars use fixed colors with white text in light mode and palette panel roles in
         * dark mode. accentStroke changes only the stroke, to primary.
         */
        val (fill, stroke, text) = if (p.isLight) {
            Triple(
                Color.parseColor("#334155"),
                Color.parseColor("#475569"),
                Color.WHITE
            )
        } else {
            Triple(p.panelLight, p.border, p.onSurface)
        }
        val finalStroke = if (accentStroke) p.primary else stroke
        return TillChromeBarColors(fill, finalStroke, readableOn(fill, text, minContrast = 4.5))
    }

    /**
     * The radius dimension is in pixels, so it is divided by density to get dp, which roundedRect
     * multiplies back. A 16 px dimen at density 2.0 becomes 8 dp and then 16 px again.
     */
    fun tillChromeBarBackground(
        context: Context,
        p: VenueBrandingPalette,
        selected: Boolean = false,
        accentStroke: Boolean = false
    ): GradientDrawable {
        val colors = tillChromeBarColors(p, selected, accentStroke)
        val radius = context.resources.getDimension(R.dimen.till_chrome_bar_radius) /
            context.resources.displayMetrics.density
        return roundedRect(context, colors.fill, colors.stroke, radiusDp = radius)
    }

    /**
     * accentStroke does not affect the text, so the label color depends only on selection and
     * palette.
     */
    fun folderTabLabelColor(selected: Boolean, p: VenueBrandingPalette): Int =
        tillChromeBarColors(p, selected = selected, accentStroke = selected).text

    /**
     * Resolves the palette itself. Both label ids are tried, so the same call styles folder labels
     * and sidebar group labels.
     */
    fun styleFolderTab(tabRoot: View, selected: Boolean, context: Context = tabRoot.context) {
        val p = palette(context)
        tabRoot.background = tillChromeBarBackground(context, p, selected = selected, accentStroke = selected)
        val label = folderTabLabelColor(selected, p)
        tabRoot.findViewById<TextView>(R.id.folderLabel)?.setTextColor(label)
        tabRoot.findViewById<TextView>(R.id.sidebarGroupLabel)?.setTextColor(label)
    }

    /**
     * Records selection in a view tag so that isFolderTabSelected and reapplyFolderTabs can
     * recover it. Elevation is then set to 6 or 2.
     */
    fun setFolderTabSelected(tabRoot: View, selected: Boolean, context: Context = tabRoot.context) {
        tabRoot.setTag(R.id.tag_folder_tab_selected, selected)
        styleFolderTab(tabRoot, selected, context)
        tabRoot.elevation = if (selected) 6f else 2f
    }

    /**
     * Prefers the tag. Tabs that never passed through setFolderTabSelected fall back to their
     * elevation, where 5 or more counts as selected.
     */
    fun isFolderTabSelected(tabRoot: View): Boolean =
        (tabRoot.getTag(R.id.tag_folder_tab_selected) as? Boolean) ?: (tabRoot.elevation >= 5f)

    fun styleGroupDivider(label: TextView, p: VenueBrandingPalette = palette(label.context)) {
        label.setTextColor(p.onSurface)
        label.setBackgroundColor(p.panel)
    }

    /**
     * Header rows always use the selected bar colors without an accent stroke.
     */
    fun styleKeyMapHeaderRow(headerRoot: View, p: VenueBrandingPalette = palette(headerRoot.context)) {
        headerRoot.background = tillChromeBarBackground(
            headerRoot.context,
            p,
            selected = true,
            accentStroke = false
        )
        headerRoot.findViewById<TextView>(R.id.keyMapHeaderLabel)?.setTextColor(
            tillChromeBarColors(p, selected = true, accentStroke = false).text
        )
    }

    /**
     * Reads the card's current fill, so the card background must already be set before this call.
     * Text colors are chosen against that fill: names need 4.5:1 and long names only 3:1.
     */
    fun styleProductTile(
        card: MaterialCardView,
        p: VenueBrandingPalette = palette(card.context),
        imageAccentColor: Int? = null
    ) {
        val fill = card.cardBackgroundColor.defaultColor
        val nameColor = textOn(fill, p, p.onSurface, minContrast = 4.5)
        val longNameColor = textOn(fill, p, p.onSurfaceMuted, minContrast = 3.0)
        card.findViewById<TextView>(R.id.productName)?.setTextColor(nameColor)
        card.findViewById<TextView>(R.id.productLongName)?.setTextColor(longNameColor)
        card.findViewById<TextView>(R.id.keyMapLabel)?.setTextColor(nameColor)

        // Both initial variants are tried, and the one absent from this card returns early.
        styleTileInitialText(
            card,
            R.id.productImageInitial,
            R.id.productImagePlaceholder,
            imageAccentColor,
            fill,
            p
        )
        styleTileInitialText(
            card,
            R.id.keyMapImageInitial,
            R.id.keyMapImagePlaceholder,
            imageAccentColor,
            fill,
            p
        )
    }

    /**
     * The fill behind the initial is the accent color when given, else the placeholder's plain
     * color background, else the card fill. White is kept when it reaches 4.5:1 on that fill.
     */
    private fun styleTileInitialText(
        card: MaterialCardView,
        initialId: Int,
        placeholderId: Int,
        imageAccentColor: Int?,
        cardFill: Int,
        p: VenueBrandingPalette
    ) {
        val initial = card.findViewById<TextView>(initialId) ?: return
        val placeholderFill = imageAccentColor
            ?: card.findViewById<View>(placeholderId)?.background
                ?.let { (it as? ColorDrawable)?.color }
            ?: cardFill
        initial.setTextColor(textOn(placeholderFill, p, Color.WHITE, minContrast = 4.5))
    }

    /**
     * Blends toward white with the ratio clamped to 0.82..0.96. The default 0.90 keeps 10 percent
     * of the product color, and a request of 1.0 is treated as 0.96.
     */
    fun lightProductTileBackground(productColor: Int, whiteBlend: Float = 0.90f): Int =
        ColorUtils.blendARGB(productColor, Color.WHITE, whiteBlend.coerceIn(0.82f, 0.96f))

    /**
     * Works the same way with a 0.35..0.75 range, which leaves more product color in the stroke.
     */
    fun lightProductTileStroke(productColor: Int, whiteBlend: Float = 0.55f): Int =
        ColorUtils.blendARGB(productColor, Color.WHITE, whiteBlend.coerceIn(0.35f, 0.75f))

    /**
     * Selected options get the primary stroke in both modes. The light selected fill is 18 percent
     * primary and 82 percent white.
     */
    fun selectionOptionColors(selected: Boolean, p: VenueBrandingPalette): Pair<Int, Int> {
        val fill = when {
            p.isLight && selected -> ColorUtils.blendARGB(p.primary, Color.WHITE, 0.82f)
            p.isLight -> Color.WHITE
            selected -> p.panelLight
            else -> p.panel
        }
        val stroke = when {
            selected -> p.primary
            p.isLight -> Color.parseColor("#cbd5e1")
            else -> p.border
        }
        return Pair(fill, stroke)
    }

    /** Numpad key fill and stroke; light mode uses a dark slate key, dark mode the selection option colors. */
    fun numpadKeyColors(selected: Boolean, p: VenueBrandingPalette): Pair<Int, Int> {
        if (!p.isLight) return selectionOptionColors(selected, p)
        val keyFill = Color.parseColor("#334155")
        val idleStroke = Color.parseColor("#475569")
        val fill = if (selected) {
            // Selected light keys mix 58 percent primary with 42 percent key fill and switch to a
            // primary stroke.
            ColorUtils.blendARGB(p.primary, keyFill, 0.42f)
        } else {
            keyFill
        }
        val stroke = if (selected) p.primary else idleStroke
        return Pair(fill, stroke)
    }

    /**
     * Branch order decides the result. A primary action uses onPrimary checked at 4.5:1; otherwise
     * a clear key uses a fixed accent whatever its fill; light keys are white; dark keys use
     * onSurface held to 7:1.
     */
    private fun numpadKeyTextColor(fill: Int, accentClear: Boolean, primaryAction: Boolean, p: VenueBrandingPalette): Int =
        when {
            primaryAction -> textOn(fill, p, p.onPrimary, minContrast = 4.5)
            accentClear -> Color.parseColor("#f59e0b")
            p.isLight -> Color.WHITE
            else -> textOn(fill, p, p.onSurface, minContrast = 7.0)
        }

    /** Styles a numpad key as a solid rounded fill with readable text. */
    fun styleNumpadButton(
        button: Button,
        selected: Boolean = false,
        accentClear: Boolean = false,
        primaryAction: Boolean = false,
        p: VenueBrandingPalette = palette(button.context)
    ) {
        val (fill, stroke) = if (primaryAction) {
            Pair(p.primary, p.primaryDark)
        } else {
            numpadKeyColors(selected, p)
        }
        // Selection thickens the stroke to 2.5 dp only for keys that are not primary actions.
        val strokeWidth = when {
            primaryAction -> 1f
            selected -> 2.5f
            else -> 1f
        }
        val radius = numpadCornerRadius(button)
        setButtonBackgroundDrawable(button, roundedRect(button.context, fill, stroke, radiusDp = radius, strokeDp = strokeWidth))
        button.setTextColor(numpadKeyTextColor(fill, accentClear, primaryAction, p))
    }

    /**
     * Both tint paths are cleared first, because a remaining tint would recolor the new drawable.
     * For a MaterialButton, its own stroke, elevation and state animator are turned off, and the
     * ripple is set to white or black at alpha 48 of 255, chosen by a palette resolved again from
     * the button's context.
     */
    private fun setButtonBackgroundDrawable(button: Button, bg: GradientDrawable) {
        ViewCompat.setBackgroundTintList(button, null)
        button.backgroundTintList = null
        if (button is MaterialButton) {
            button.setBackgroundTintMode(null)
            button.strokeWidth = 0
            button.elevation = 0f
            button.stateListAnimator = null
            val rippleBase = if (palette(button.context).isLight) {
                Color.WHITE
            } else {
                Color.BLACK
            }
            button.rippleColor = ColorStateList.valueOf(
                ColorUtils.setAlphaComponent(rippleBase, 48)
            )
        }
        // mutate gives this drawable its own state, so later changes to it do not reach other
        // drawables that share its constant state.
        button.background = bg.mutate()
    }

    fun applyNumpads(root: View, p: VenueBrandingPalette = palette(root.context)) {
        walkNumpadViews(root, p)
    }

    /** Marks the qty numpad digit keys that appear in [quantity] as selected. */
    fun applyQtyNumpadDigitShading(root: View, quantity: Int, p: VenueBrandingPalette = palette(root.context)) {
        // Counts each character of the decimal string, but only presence matters below. So 105
        // selects keys 0, 1 and 5, and 1100 selects keys 0 and 1. The minus sign of a negative
        // quantity has no key and is ignored.
        val digitCounts = quantity.toString().groupingBy { it }.eachCount()
        val digitButtons = mapOf(
            R.id.btnQty0 to '0',
            R.id.btnQty1 to '1',
            R.id.btnQty2 to '2',
            R.id.btnQty3 to '3',
            R.id.btnQty4 to '4',
            R.id.btnQty5 to '5',
            R.id.btnQty6 to '6',
            R.id.btnQty7 to '7',
            R.id.btnQty8 to '8',
            R.id.btnQty9 to '9'
        )
        for ((id, digit) in digitButtons) {
            root.findViewById<Button>(id)?.let { btn ->
                val used = (digitCounts[digit] ?: 0) >= 1
                styleNumpadButton(btn, selected = used, accentClear = false, primaryAction = false, p)
            }
        }
        // The double-zero key is always styled as idle, and the clear key gets the accent text.
        root.findViewById<Button>(R.id.btnQty00)?.let { styleNumpadButton(it, p = p) }
        root.findViewById<Button>(R.id.btnQtyClear)?.let { styleNumpadButton(it, accentClear = true, p = p) }
    }

    /**
     * Qty keys are skipped here because applyQtyNumpadDigitShading styles them, and the phone
     * pad's back key is only tinted. The walk still descends into every view.
     */
    private fun walkNumpadViews(view: View, p: VenueBrandingPalette) {
        when {
            view.id == R.id.phoneNumBack && view is ImageButton ->
                view.imageTintList = ColorStateList.valueOf(p.onSurfaceMuted)
            view is Button && isNumpadKey(view) && !numpadKeyName(view).startsWith("btnQty") -> {
                val id = numpadKeyName(view)
                // A key is a clear key when its id ends with "Clear" or its label is exactly "C".
                // Only btnPinEnter gets the primary look.
                val accent = id.endsWith("Clear") || view.text.toString() == "C"
                val primary = id == "btnPinEnter"
                styleNumpadButton(view, selected = false, accentClear = accent, primaryAction = primary, p)
            }
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                walkNumpadViews(view.getChildAt(i), p)
            }
        }
    }

    /**
     * Recognizes keys by resource entry name prefix, and views with no id never count. Because &&
     * binds tighter than ||, the phoneNumBack exclusion applies only to the phoneNum prefix.
     */
    private fun isNumpadKey(view: View): Boolean {
        if (view !is Button || view.id == View.NO_ID) return false
        val id = numpadKeyName(view)
        return id.startsWith("btnNum") ||
            id.startsWith("btnQty") ||
            id.startsWith("splitNum") ||
            id.startsWith("phoneNum") && id != "phoneNumBack" ||
            id.startsWith("btnPin")
    }

    /**
     * getResourceEntryName throws for ids that have no resource entry, such as ids generated at
     * runtime. Those yield an empty name and are never keys.
     */
    private fun numpadKeyName(view: View): String =
        try {
            view.resources.getResourceEntryName(view.id)
        } catch (_: Exception) {
            ""
        }

    /**
     * PIN keys take a fixed dimension converted from px to dp. Other keys use the measured height,
     * then a positive layout height, then the default key height; before layout the measured
     * height is 0, and match or wrap params are negative. At density 2.0, 56 dp is 112 px and 52
     * dp is 104 px, so a 110 px key gets 10 dp corners.
     */
    private fun numpadCornerRadius(button: Button): Float {
        val context = button.context
        val id = numpadKeyName(button)
        if (id.startsWith("btnPin")) {
            val radiusPx = context.resources.getDimension(R.dimen.login_numpad_corner)
            return radiusPx / context.resources.displayMetrics.density
        }
        val heightPx = when {
            button.height > 0 -> button.height
            button.layoutParams?.height?.let { it > 0 } == true -> button.layoutParams.height
            else -> context.resources.getDimensionPixelSize(R.dimen.numpad_key_height)
        }
        val density = context.resources.displayMetrics.density
        return when {
            heightPx >= (56 * density).toInt() -> 12f
            heightPx >= (52 * density).toInt() -> 10f
            else -> 8f
        }
    }

    /**
     * Resets the text sizes on every call. Description text must reach 7:1 on the fill and price
     * 4.5:1.
     */
    fun styleSelectionOptionCard(
        card: MaterialCardView,
        desc: TextView,
        price: TextView?,
        selected: Boolean,
        p: VenueBrandingPalette = palette(card.context)
    ) {
        val (fill, stroke) = selectionOptionColors(selected, p)
        val strokeWidth = (if (selected) 2.5f else 1f) * card.resources.displayMetrics.density
        card.setCardBackgroundColor(fill)
        card.strokeColor = stroke
        card.strokeWidth = strokeWidth.toInt().coerceAtLeast(1)
        desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        desc.setTextColor(textOn(fill, p, p.onSurface, minContrast = 7.0))
        price?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        price?.setTextColor(textOn(fill, p, p.primary, minContrast = 4.5))
    }

    /** Colors the FLINT. wordmark: the word in the surface text color, the dot in the secondary color. */
    fun styleFlintWordmark(wordmarkRoot: View, p: VenueBrandingPalette = palette(wordmarkRoot.context)) {
        // The generic pass runs first, so the wordmark colors set afterwards are not changed by
        // it.
        applyViewTree(wordmarkRoot, p)
        styleWordmarkText(wordmarkRoot, p)
    }

    /**
     * Matches the whole text exactly. Any other text, including the word in a different case or
     * with spaces, keeps the color the generic pass gave it.
     */
    private fun styleWordmarkText(view: View, p: VenueBrandingPalette) {
        if (view is TextView) {
            val text = view.text?.toString().orEmpty()
            when (text) {
                "." -> view.setTextColor(p.secondary)
                "FLINT" -> view.setTextColor(p.onSurface)
            }
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                styleWordmarkText(view.getChildAt(i), p)
            }
        }
    }

    /**
     * Returns early under the same gate as applyViewTree's remap, so default dark lists are left
     * alone. Only children currently attached to the RecyclerView are styled. A child containing
     * the key-map header label is styled as a header row, and other children that are cards are
     * styled as product tiles.
     */
    fun applyVisibleListItems(recyclerView: RecyclerView, p: VenueBrandingPalette = palette(recyclerView.context)) {
        if (!p.isLight && !p.hasCustomBrand) return
        for (i in 0 until recyclerView.childCount) {
            val child = recyclerView.getChildAt(i)
            applyViewTree(child, p)
            child.findViewById<TextView>(R.id.groupDividerLabel)?.let { styleGroupDivider(it, p) }
            if (child.findViewById<View>(R.id.keyMapHeaderLabel) != null) {
                styleKeyMapHeaderRow(child, p)
            } else {
                (child as? MaterialCardView)?.let { styleProductTile(it, p) }
            }
        }
    }

    /**
     * Treats each direct child as a folder tab and restyles it by its stored selection.
     * styleFolderTab resolves the palette itself.
     */
    fun reapplyFolderTabs(container: ViewGroup, p: VenueBrandingPalette = palette(container.context)) {
        for (i in 0 until container.childCount) {
            val tab = container.getChildAt(i)
            styleFolderTab(tab, isFolderTabSelected(tab), container.context)
        }
    }

    /**
     * Builds a new drawable on each call, with dp values scaled by density. The stroke is at least
     * 1 px, so strokeDp 0 still draws a 1 px line in the stroke color.
     */
    fun roundedRect(
        context: Context,
        fill: Int,
        stroke: Int,
        strokeDp: Float = 1f,
        radiusDp: Float = 12f
    ): GradientDrawable {
        val density = context.resources.displayMetrics.density
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radiusDp * density
            setColor(fill)
            setStroke((strokeDp * density).toInt().coerceAtLeast(1), stroke)
        }
    }

    /**
     * The selected tab also gets the accent stroke.
     */
    fun folderTabBackground(context: Context, selected: Boolean, p: VenueBrandingPalette = palette(context)): GradientDrawable =
        tillChromeBarBackground(context, p, selected = selected, accentStroke = selected)

    /**
     * The dialog panel uses a background fill with a panelLight stroke and 8 dp corners.
     */
    fun dialogPanelBackground(context: Context, p: VenueBrandingPalette = palette(context)) =
        roundedRect(context, p.background, p.panelLight, radiusDp = 8f)
}
