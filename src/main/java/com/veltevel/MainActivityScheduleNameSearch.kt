/*
 * Runs a debounced name search for the member lookup dialog and fills its results list. The
 * coroutine waits 350 ms, then goes on only if it is still active and its generation equals the
 * shared counter, so a later search that advanced the counter makes earlier ones drop out. The
 * same check is repeated after the suspend search returns, because the counter can move on while
 * the search is running. Results replace the existing rows, and errors map to a no-matches status,
 * a cleared list or the raw message.
 */
package com.veltevel

import android.app.Dialog
import android.view.View
import com.veltevel.databinding.DialogMemberLookupBinding
import com.veltevel.ui.ProductListViewModel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.scheduleNameSearch(
    generation: Int,
    nameSearchGeneration: Ref.IntRef,
    binding: DialogMemberLookupBinding,
    activity: MainActivity,
    first: String,
    last: String,
    dialog: Dialog
) {
    delay(350)
    // With generation 3 and nameSearchGeneration.element already at 4, this call is stale and
    // returns without searching or touching any view.
    if (!isActive || generation != nameSearchGeneration.element) return
    binding.memberSearchStatus.text = activity.getString(R.string.member_lookup_searching)
    binding.memberSearchStatus.visibility = View.VISIBLE
    when (val result = activity.viewModel.searchMembersByName(first, last)) {
        is ProductListViewModel.LookupMemberResult.Found -> {
            if (!isActive || generation != nameSearchGeneration.element) return
            binding.memberSearchResults.removeAllViews()
            binding.memberSearchStatus.visibility = View.GONE
            activity.showMemberLookupDialogAddMemberSearchRow(binding, dialog, result.member)
        }
        is ProductListViewModel.LookupMemberResult.Matches -> {
            if (!isActive || generation != nameSearchGeneration.element) return
            binding.memberSearchResults.removeAllViews()
            binding.memberSearchStatus.visibility = View.GONE
            // At most 15 rows are added, so 40 matches show only the first 15.
            val list = result.members.take(15)
            for (m in list) {
                activity.showMemberLookupDialogAddMemberSearchRow(binding, dialog, m)
            }
        }
        is ProductListViewModel.LookupMemberResult.Error -> {
            if (!isActive || generation != nameSearchGeneration.element) return
            when {
                // Errors are told apart by their text: an exact, case-insensitive "Member not
                // found" shows the no-matches status, and a message containing "at least 2
                // letters" clears the results rather than showing text.
                result.message.equals("Member not found", ignoreCase = true) -> {
                    binding.memberSearchResults.removeAllViews()
                    binding.memberSearchStatus.text = activity.getString(R.string.member_lookup_no_matches)
                    binding.memberSearchStatus.visibility = View.VISIBLE
                }
                result.message.contains("at least 2 letters", ignoreCase = true) -> {
                    binding.memberSearchResults.removeAllViews()
                    showMemberLookupDialogClearNameSearchResults(binding)
                }
                else -> {
                    binding.memberSearchResults.removeAllViews()
                    // Any other error shows the view model's message as it is.
                    binding.memberSearchStatus.text = result.message
                    binding.memberSearchStatus.visibility = View.VISIBLE
                }
            }
        }
    }
}
