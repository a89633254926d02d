/*
 * Runs the view model's member lookup for attaching a member, then hands the outcome to the dialog
 * on the UI thread. A single found member is opened directly, several matches are offered for
 * picking, and an error is first resolved to display text and then shown in the binding.
 */
package com.veltevel

import android.app.Dialog
import com.veltevel.databinding.DialogMemberLookupBinding
import com.veltevel.ui.ProductListViewModel

internal suspend fun MainActivity.attachMemberLookup(
    number: String?,
    email: String?,
    phone: String?,
    firstName: String?,
    lastName: String?,
    binding: DialogMemberLookupBinding,
    dialog: Dialog
) {
    when (val result = viewModel.lookupMemberForAttach(number, email, phone, firstName, lastName)) {
        is ProductListViewModel.LookupMemberResult.Found -> runOnUiThread {
            // Every branch turns the attach button back on before showing its result, so it is
            // usable again after a found member, a match list or an error alike.
            binding.btnMemberAttach.isEnabled = true
            showMemberLookupDialogOpenMemberFromLookup(dialog, result.member)
        }
        is ProductListViewModel.LookupMemberResult.Matches -> runOnUiThread {
            binding.btnMemberAttach.isEnabled = true
            showMemberLookupDialogPickMemberFromMatches(dialog, result.members)
        }
        is ProductListViewModel.LookupMemberResult.Error -> runOnUiThread {
            binding.btnMemberAttach.isEnabled = true
            showMemberLookupDialogShowLookupError(
                binding,
                showMemberLookupDialogResolveLookupErrorMessage(result.message)
            )
        }
    }
}
