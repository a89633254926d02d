/*
 * Attaches a confirmed member through the view model and reports the outcome on the UI thread. On
 * success the confirm dialog is dismissed and a toast names the attached member. On error the
 * dialog stays open, its attach button is re-enabled for another try, and the failure message is
 * toasted.
 */
package com.veltevel

import android.app.Dialog
import android.widget.Toast
import com.veltevel.data.log.TillToast
import com.veltevel.data.membership.Member
import com.veltevel.databinding.DialogMemberConfirmBinding
import com.veltevel.ui.ProductListViewModel

/**
 * Attaches the confirmed member via [ProductListViewModel.attachResolvedMember] and reports the
 * outcome on the UI thread.
 */
internal suspend fun attachConfirmedMember(
    activity: MainActivity,
    member: Member,
    dialog: Dialog,
    binding: DialogMemberConfirmBinding,
) {
    val vm = activity.viewModel
    when (val result = vm.attachResolvedMember(member)) {
        is ProductListViewModel.AttachMemberResult.Success -> {
        // The name shown is read from the view model's attached-member state after success, not
        // from the member passed in.
        val attached = vm.attachedMember.value
        activity.runOnUiThread {
            dialog.dismiss()
            val msg =
                if (attached?.memberNumber != null) {
                    activity.getString(
                        R.string.member_attached_with_number,
                        attached.fullName,
                        attached.memberNumber,
                    )
                } else {
                    activity.getString(R.string.member_attached, attached?.fullName ?: "Member")
                }
            TillToast.show(activity, msg, Toast.LENGTH_LONG)
        }
        }
        is ProductListViewModel.AttachMemberResult.Error ->
            activity.runOnUiThread {
                binding.btnMemberConfirmAttach.isEnabled = true
                TillToast.show(
                    activity,
                    activity.getString(R.string.member_lookup_failed, result.message),
                    Toast.LENGTH_LONG,
                )
            }
    }
}
