/*
 * Parses each scanned code against the stored prefix rules and decides where it goes. Codes that
 * match a rule whose lookup type is not MEMBER leave the dialog for the main scanner path. All
 * other codes are looked up as members in a lifecycle coroutine. Each result is applied on the UI
 * thread: a single member is opened, several matches are offered for picking, or an error is
 * shown.
 */
package com.veltevel

import android.app.Dialog
import androidx.lifecycle.lifecycleScope
import com.veltevel.data.prefix.PrefixLookupType
import com.veltevel.data.prefix.PrefixParser
import com.veltevel.data.prefs.PrefixRulesStore
import com.veltevel.databinding.DialogMemberLookupBinding
import com.veltevel.ui.ProductListViewModel
import kotlinx.coroutines.launch

/**
 * Scans matching a non-member prefix close the lookup and continue to the main scanner handler;
 * everything else is looked up as a member number.
 */
internal class MemberLookupScanHandler(
    private val activity: MainActivity,
    private val dialog: Dialog,
    private val binding: DialogMemberLookupBinding,
) : (String) -> Unit {
    override fun invoke(scannedNumber: String) {
        // A new store is created and the rules are loaded again on every scan.
        val parsed =
            PrefixParser.parse(
                scannedNumber,
                PrefixRulesStore(activity).load(),
            )
        // An unmatched code, or one matched by a MEMBER rule, stays in the member lookup.
        val routeToScanner = parsed.matched && parsed.rule?.lookupType != PrefixLookupType.MEMBER
        if (routeToScanner) {
            dialog.dismiss()
            activity.handleRawScannerInput(scannedNumber)
            return
        }

        // A matched code uses the value the parser extracted, and an unmatched one uses the raw
        // scan. For example, when a MEMBER rule matches, only the extracted part is looked up, not
        // the whole code.
        val id = if (parsed.matched) parsed.value else parsed.raw
        if (id.isEmpty()) {
            MainActivity.showLookupError(
                binding,
                activity.getString(R.string.member_not_found),
            )
            return
        }
        // The button is disabled while the lookup runs, and each result branch turns it back on.
        binding.btnMemberAttach.isEnabled = false
        activity.lifecycleScope.launch {
            val vm = activity.viewModel
            when (val result = vm.attachMemberFromQr(id)) {
                is ProductListViewModel.LookupMemberResult.Found ->
                    activity.runOnUiThread {
                        binding.btnMemberAttach.isEnabled = true
                        MainActivity.openMemberFromLookup(dialog, activity, result.member)
                    }
                is ProductListViewModel.LookupMemberResult.Matches ->
                    activity.runOnUiThread {
                        binding.btnMemberAttach.isEnabled = true
                        MainActivity.pickMemberFromMatches(activity, dialog, result.members)
                    }
                is ProductListViewModel.LookupMemberResult.Error ->
                    activity.runOnUiThread {
                        binding.btnMemberAttach.isEnabled = true
                        MainActivity.showLookupError(
                            binding,
                            MainActivity.resolveLookupErrorMessage(activity, result.message),
                        )
                    }
            }
        }
    }
}
