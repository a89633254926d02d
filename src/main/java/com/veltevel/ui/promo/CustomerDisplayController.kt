/*
 * Shows a customer-facing presentation on a secondary display and fills it with a venue and promo
 * idle screen, plus an order journal beside or below it while a sale is active. sync() decides
 * whether to keep, replace or dismiss the presentation, and it runs only after start(), while the
 * activity is resumed and the preference is on. The display listener, the delayed retries and the
 * public refresh methods all lead into sync() or into applyJournal and bindContent. The
 * presentation and the promo player live and die together, since dismissPresentation releases the
 * player and clears both fields. All callbacks run on the main looper through handler.
 */
package com.veltevel.ui.promo

import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import coil.Coil
import coil.request.ImageRequest
import com.veltevel.R
import com.veltevel.compliance.receipts.ReceiptHeaderComposer
import com.veltevel.data.prefs.CustomerDisplayPrefs
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.promo.PromoScreenConfig
import com.veltevel.databinding.ItemBasketDialogBinding
import com.veltevel.databinding.ViewGatewayIdleBinding
import com.veltevel.ui.VenueBranding
import com.veltevel.ui.gateway.GatewayPromoPlayer
import kotlinx.coroutines.CoroutineScope

/**
 * Bridges [DisplayManager] to [CustomerDisplayPresentation] on a detected external screen.
 */
class CustomerDisplayController(
    private val activity: AppCompatActivity,
    private val scope: CoroutineScope,
    private val prefs: CustomerDisplayPrefs,
    private val store: TillConfigStore,
    private val shouldSuspendPromo: () -> Boolean,
) {
    private val displayManager = activity.getSystemService(AppCompatActivity.DISPLAY_SERVICE) as DisplayManager
    /**
     * Display callbacks and retries run on the main thread, where the presentation's views are
     * touched.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set only in sync() after show() succeeds. Null whenever nothing is shown.
     */
    private var presentation: CustomerDisplayPresentation? = null
    /**
     * Created lazily by bindContent and released with the presentation, so a new presentation
     * always gets a new player.
     */
    private var player: GatewayPromoPlayer? = null
    /**
     * Holds the last state passed to setJournal. It is reapplied on every sync, including after
     * the presentation is recreated.
     */
    private var journalState = CustomerDisplayJournalState()
    /**
     * Keeps start() from registering the listener twice. While it is false, sync() only dismisses.
     */
    private var started = false

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {
            // Posting defers sync() until the current callback has returned.
            handler.post { sync() }
        }

        override fun onDisplayRemoved(displayId: Int) {
            handler.post { sync() }
        }

        override fun onDisplayChanged(displayId: Int) {
            handler.post {
                val shown = presentation
                // Changes to the display already in use are ignored, so they do not rebuild the
                // content. A change to any other display may make it usable, so that case syncs.
                if (shown?.isShowing == true && shown.display?.displayId == displayId) return@post
                sync()
            }
        }
    }

    fun start() {
        if (!started) {
            started = true
            displayManager.registerDisplayListener(displayListener, handler)
        }
        sync()
        // Clearing pending retries first keeps repeated start() calls from stacking them. Each
        // retry is measured from this call: after 1.5 s, 4 s and 10 s.
        handler.removeCallbacks(retrySync)
        handler.postDelayed(retrySync, RETRY_MS_SHORT)
        handler.postDelayed(retrySync, RETRY_MS_MEDIUM)
        handler.postDelayed(retrySync, RETRY_MS_LONG)
    }

    fun stop() {
        started = false
        handler.removeCallbacks(retrySync)
        // Wrapped so that a failure to unregister does not skip the dismissal below.
        runCatching { displayManager.unregisterDisplayListener(displayListener) }
        dismissPresentation()
    }

    fun pausePromo() {
        // Only pauses. The next bindContent passes !shouldSuspendPromo() to bind, which decides
        // playback again.
        player?.pause()
    }

    fun syncPromoPlayback() {
        // Does nothing when no presentation is showing.
        presentation?.takeIf { it.isShowing }?.let {
            applyJournal(it)
            bindContent(it)
        }
    }

    fun setJournal(state: CustomerDisplayJournalState) {
        val wasActive = journalState.active
        journalState = state
        presentation?.takeIf { it.isShowing }?.let {
            applyJournal(it)
            // Content is rebound only when the sale starts or ends, not on every line change. For
            // example, false→true rebinds, while true→true with new lines only updates the
            // journal. The post runs the rebind after this call, once applySplit has changed the
            // layout.
            if (wasActive != journalState.active) {
                it.idle.root.post { bindContent(it) }
            }
        }
    }

    /**
     * A till with a built-in rear screen counts as connected even when no display is found right
     * now.
     */
    fun isConnected(): Boolean = store.hasBuiltInRearScreen || findCustomerDisplay() != null

    fun sync() {
        if (!started) {
            dismissPresentation()
            return
        }
        // Returns without dismissing, so a presentation already up is kept while the activity is
        // paused.
        if (!activityResumed()) return
        if (!prefs.useCustomerDisplay) {
            dismissPresentation()
            return
        }
        val display = findCustomerDisplay()
        if (display == null) {
            dismissPresentation()
            return
        }
        val current = presentation
        // The same display and still showing means the content is refreshed in place and not
        // recreated.
        if (current?.isShowing == true && current.display?.displayId == display.displayId) {
            applyJournal(current)
            bindContent(current)
            return
        }
        // The old presentation and its player are torn down before the new one is built.
        dismissPresentation()
        val next = CustomerDisplayPresentation(activity, display)
        try {
            next.show()
            presentation = next
            applyJournal(next)
            bindContent(next)
        } catch (e: Exception) {
            Log.w(TAG, "Could not show customer display", e)
            runCatching { next.dismiss() }
            presentation = null
        }
    }

    private fun bindContent(shown: CustomerDisplayPresentation) {
        val idle = shown.idle
        // Takes the first of business, location and till name that is not blank after trimming.
        // For example, businessName "  " and locationName "Dock" give "Dock". If all are blank,
        // the fallback string is used.
        val venueName =
            listOf(store.businessName, store.locationName, store.tillName)
                .mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }
                .firstOrNull()
                ?: activity.getString(R.string.gateway_idle_fallback_name)

        idle.gatewayIdleVenueName.text = venueName
        val promo = store.promoScreen()
        val promoMessage = store.venuePromoMessage ?: store.venueReceiptMessage
        // Lowercased texts already shown elsewhere on the screen. Header lines that match one of
        // them, ignoring case, are not repeated in the details.
        val removeHeaderLines = buildSet {
            add(venueName.lowercase())
            store.locationName?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }?.let(::add)
            promoMessage?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }?.let(::add)
            promo?.text?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }?.let(::add)
            promo?.textAbove?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }?.let(::add)
            promo?.textBelow?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }?.let(::add)
        }
        // Using a set drops duplicate lines and keeps insertion order, so the location comes first
        // when it differs from the venue name.
        val idleDetailLines =
            buildSet {
                store.locationName?.trim()
                    ?.takeIf { it.isNotEmpty() && !it.equals(venueName, ignoreCase = true) }
                    ?.let(::add)
                ReceiptHeaderComposer.venueHeaderLines(store)
                    .map { it.text.trim() }
                    .filter { it.isNotEmpty() && it.lowercase() !in removeHeaderLines }
                    .forEach(::add)
            }.joinToString("\n")
        idle.gatewayIdleVenueDetails.text = idleDetailLines
        idle.gatewayIdleVenueDetails.visibility =
            if (idleDetailLines.isEmpty()) View.GONE else View.VISIBLE
        // Each bind resets the screen to the centered idle state.
        idle.gatewayIdleResult.visibility = View.GONE
        idle.gatewayIdleCenter.visibility = View.VISIBLE

        val logoView = idle.gatewayIdleVenueLogo
        val logoUrl = store.brandLogoUrl?.trim().orEmpty()
        // Hidden first, so a previous logo does not stay visible when the URL is now blank.
        logoView.visibility = View.GONE
        if (logoUrl.isNotEmpty()) {
            val loader = Coil.imageLoader(logoView.context)
            loader.enqueue(
                ImageRequest.Builder(logoView.context)
                    .data(logoUrl)
                    .target(logoView)
                    // Show the logo only once it has loaded.
                    .listener(
                        onError = { _, _ -> logoView.visibility = View.GONE },
                        onSuccess = { _, _ -> logoView.visibility = View.VISIBLE },
                    )
                    .build(),
            )
        }

        VenueBranding.styleGatewayIdle(idle.root)
        // Runs after the details visibility is set, so immersive mode can override it to GONE.
        applyImmersivePromo(idle, store.promoScreen())

        val isPortrait =
            shown.context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // The player is reused across binds of the same presentation.
        val gatewayPlayer = player ?: GatewayPromoPlayer(scope).also { player = it }
        gatewayPlayer.bind(
            idle,
            promo,
            isPortrait,
            promoMessage,
            !shouldSuspendPromo(),
        )
    }

    /** Full-screen promo: video and slideshow fill the display with the venue header and mark hidden. */
    private fun applyImmersivePromo(idle: ViewGatewayIdleBinding, promo: PromoScreenConfig?) {
        // Only video and slideshow are immersive. A null promo or any other type keeps the header
        // and mark.
        val immersive = promo?.contentType == PromoScreenConfig.ContentType.VIDEO ||
            promo?.contentType == PromoScreenConfig.ContentType.SLIDESHOW
        idle.gatewayIdleVenueHeader.visibility = if (immersive) View.GONE else View.VISIBLE
        if (immersive) {
            // When not immersive, the details keep the visibility that bindContent chose from
            // their text.
            idle.gatewayIdleVenueDetails.visibility = View.GONE
        }
        idle.gatewayIdleFlintMark.visibility = if (immersive) View.GONE else View.VISIBLE

        // 8 dp converted to pixels, with half of it on the bottom. For example, density 2 gives 16
        // px on three sides and 8 px at the bottom.
        val padding = if (immersive) 0 else (8 * idle.root.resources.displayMetrics.density).toInt()
        idle.gatewayIdleCenter.setPadding(padding, padding, padding, if (immersive) 0 else padding / 2)
        val centerParams = idle.gatewayIdleCenter.layoutParams as ConstraintLayout.LayoutParams
        // Immersive content stretches to the parent's bottom edge. Otherwise it stops above the
        // mark view.
        if (immersive) {
            centerParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            centerParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET
        } else {
            centerParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            centerParams.bottomToTop = idle.gatewayIdleFlintMark.id
        }
        idle.gatewayIdleCenter.layoutParams = centerParams

        // If the card is not inside a LinearLayout, the margin step is skipped.
        val cardParams = idle.gatewayIdlePromoCard.layoutParams as? LinearLayout.LayoutParams ?: return
        val cardTop = if (immersive) 0 else (8 * idle.root.resources.displayMetrics.density).toInt()
        cardParams.topMargin = cardTop
        idle.gatewayIdlePromoCard.layoutParams = cardParams
    }

    private fun applyJournal(shown: CustomerDisplayPresentation) {
        val saleActive = journalState.active
        // Runs whether or not a sale is active, so an ended sale hides the journal and restores
        // the idle area.
        applySplit(shown, saleActive)

        if (!saleActive) return

        val journal = shown.journal
        journal.customerJournalTitle.text = "Order"
        journal.customerJournalItemCount.text = journalState.itemCountLabel
        journal.customerJournalTotal.text = journalState.totalLabel

        val container = journal.customerJournalItems
        // Rows are rebuilt in full on each call, which avoids duplicate rows when the state is
        // applied again.
        container.removeAllViews()
        val inflater = LayoutInflater.from(shown.context)
        for (line in journalState.lines) {
            val row = ItemBasketDialogBinding.inflate(inflater, container, false)
            row.itemName.text = line.name
            if (!line.subtitle.isNullOrBlank()) {
                row.itemSubtitle.visibility = View.VISIBLE
                row.itemSubtitle.text = line.subtitle
            } else {
                row.itemSubtitle.visibility = View.GONE
            }
            row.itemQty.text = line.qty
            row.itemTotal.text = line.total
            row.itemNewBadge.visibility = View.GONE
            row.itemSplitCheck.visibility = View.GONE
            row.btnItemRemove.visibility = View.GONE
            // Journal rows on the customer screen are display-only, so the basket controls are
            // hidden and clicks are removed.
            row.root.isClickable = false
            row.root.setOnClickListener(null)
            VenueBranding.styleBasketLineItem(
                row.root,
                line.isPending,
                tableContext = journalState.tableContext,
                selected = false,
            )
            container.addView(row.root)
        }
        // Posted so that the scroll happens after the new rows are laid out, leaving the last line
        // in view.
        journal.customerJournalScroll.post {
            journal.customerJournalScroll.fullScroll(View.FOCUS_DOWN)
        }
    }

    private fun applySplit(shown: CustomerDisplayPresentation, saleActive: Boolean) {
        val root = shown.root.root as ConstraintLayout
        val idleRoot = shown.idle.root
        val journalRoot = shown.journal.root
        // The idle constraints below refer to the journal by id, so it needs one.
        if (journalRoot.id == View.NO_ID) {
            journalRoot.id = R.id.customerDisplayJournalRoot
        }

        val isPortrait =
            shown.context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

        val idleParams = idleRoot.layoutParams as ConstraintLayout.LayoutParams
        val journalParams = journalRoot.layoutParams as ConstraintLayout.LayoutParams
        idleParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
        idleParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID

        // Portrait puts the journal along the bottom at 48% of the height and full width. For
        // example, a 1080 px tall screen gives about 518 px. During a sale the idle area ends at
        // the journal's top edge.
        if (isPortrait) {
            idleParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            idleParams.endToStart = ConstraintLayout.LayoutParams.UNSET
            journalParams.apply {
                matchConstraintPercentWidth = 1f
                matchConstraintPercentHeight = JOURNAL_PERCENT_PORTRAIT
                // Full width, anchored to the bottom edge.
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                topToTop = ConstraintLayout.LayoutParams.UNSET
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            }
            if (saleActive) {
                idleParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                idleParams.bottomToTop = journalRoot.id
            } else {
                idleParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET
                idleParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            }
        } else {
            idleParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            idleParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET
            journalParams.apply {
                matchConstraintPercentWidth = JOURNAL_PERCENT_LANDSCAPE
                matchConstraintPercentHeight = 1f
                // Full height, anchored to the end edge.
                startToStart = ConstraintLayout.LayoutParams.UNSET
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            }
            if (saleActive) {
                idleParams.endToEnd = ConstraintLayout.LayoutParams.UNSET
                idleParams.endToStart = journalRoot.id
            } else {
                idleParams.endToStart = ConstraintLayout.LayoutParams.UNSET
                idleParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            }
        }

        // The params are set back so the changes are applied, and requestLayout then relayouts the
        // root.
        idleRoot.layoutParams = idleParams
        journalRoot.layoutParams = journalParams
        journalRoot.visibility = if (saleActive) View.VISIBLE else View.GONE
        root.requestLayout()
    }

    private val retrySync = Runnable {
        if (!started) return@Runnable
        val shown = presentation
        // Syncs only when nothing is showing, so a retry never rebinds content that is already up.
        if (shown == null || !shown.isShowing) sync()
    }

    fun findCustomerDisplay(): Display? {
        val displays = displayManager.displays
        val external = displays.filter { it.displayId != Display.DEFAULT_DISPLAY }
        // Tills with a built-in rear screen use the first non-default display directly.
        if (store.hasBuiltInRearScreen) {
            // In this case the display state is not checked.
            return external.firstOrNull()
        }
        val presentations =
            displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
        // Displays in the presentation category are preferred. Any other usable external display
        // is the fallback.
        return presentations.firstOrNull { usableCustomerDisplay(it) }
            ?: external.firstOrNull { usableCustomerDisplay(it) }
    }

    private fun usableCustomerDisplay(display: Display): Boolean {
        if (display.displayId == Display.DEFAULT_DISPLAY) return false
        // Any state except STATE_OFF is accepted.
        return display.state != Display.STATE_OFF
    }

    private fun activityResumed(): Boolean =
        activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    private fun dismissPresentation() {
        player?.release()
        player = null
        val shown = presentation
        // The field is cleared before dismiss(), so any code that runs during dismissal sees no
        // presentation. Dismiss failures are swallowed.
        presentation = null
        if (shown != null) {
            runCatching { shown.dismiss() }
        }
    }

    companion object {
        private const val TAG = "CustomerDisplay"
        /** Portrait: journal height as a fraction of the screen. */
        private const val JOURNAL_PERCENT_PORTRAIT = 0.48f
        /** Landscape: journal width as a fraction of the screen. */
        private const val JOURNAL_PERCENT_LANDSCAPE = 0.42f
        private const val RETRY_MS_SHORT = 1500L
        private const val RETRY_MS_MEDIUM = 4000L
        private const val RETRY_MS_LONG = 10_000L
    }
}
