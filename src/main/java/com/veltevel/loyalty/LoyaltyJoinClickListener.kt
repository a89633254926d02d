package com.veltevel.loyalty

/**
 * View.OnClickListener for the loyalty join dialog; forwards the click together
 * with the captured dialog state to [onLoyaltyJoinButtonClick].
 */
internal class LoyaltyJoinClickListener(
    val phoneRef: kotlin.jvm.internal.Ref.ObjectRef<*>,
    val activity: androidx.appcompat.app.AppCompatActivity,
    val binding: com.veltevel.databinding.DialogLoyaltyJoinBinding,
    val decisionRef: kotlin.jvm.internal.Ref.ObjectRef<*>,
    val loyaltyService: com.veltevel.data.loyalty.HansLoyaltyService,
    val digest: String,
    val viewModel: com.veltevel.ui.ProductListViewModel,
    val sale: com.veltevel.postsale.CompletedSale,
    val completedFlag: kotlin.jvm.internal.Ref.BooleanRef,
    val dialog: android.app.Dialog,
    val onDone: () -> Unit
) : android.view.View.OnClickListener {
    /**
     * The Ref fields are shared holders, so a click reads the phone, decision and completed flag
     * as they are then, not as they were at construction.
     */
    override fun onClick(view: android.view.View) {
        onLoyaltyJoinButtonClick(
            phoneRef, activity, binding, decisionRef, loyaltyService, digest,
            viewModel, sale, completedFlag, dialog, onDone, view
        )
    }
}
