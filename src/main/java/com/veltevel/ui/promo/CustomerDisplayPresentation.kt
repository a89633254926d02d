/*
 * Customer-facing presentation on a secondary display; onCreate inflates the layout, shows the
 * idle center view, and hides the idle result and the journal.
 */
package com.veltevel.ui.promo

import android.app.Presentation
import android.content.Context
import android.os.Bundle
import android.view.Display
import android.view.View
import com.veltevel.R
import com.veltevel.databinding.ViewCustomerDisplayBinding
import com.veltevel.databinding.ViewCustomerDisplayJournalBinding
import com.veltevel.databinding.ViewGatewayIdleBinding

class CustomerDisplayPresentation(
    outerContext: Context,
    display: Display,
) : Presentation(outerContext, display, R.style.Theme_Flint) {

    /**
     * Set only in onCreate; reading it, idle or journal before then throws because it is lateinit.
     */
    lateinit var root: ViewCustomerDisplayBinding
        private set

    val idle: ViewGatewayIdleBinding get() = root.customerDisplayIdle
    val journal: ViewCustomerDisplayJournalBinding get() = root.customerDisplayJournal

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = ViewCustomerDisplayBinding.inflate(layoutInflater)
        setContentView(root.root)
        idle.gatewayIdleResult.visibility = View.GONE
        idle.gatewayIdleCenter.visibility = View.VISIBLE
        // The mark is made inert, with no click, focus, background or listener, so touching it on
        // the customer screen does nothing.
        idle.gatewayIdleFlintMark.apply {
            isClickable = false
            isFocusable = false
            background = null
            setOnClickListener(null)
        }
        journal.root.visibility = View.GONE
    }
}
