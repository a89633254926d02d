/*
 * Behaves the same as MemberLookupNameWatcher1: each finished edit of a lookup name field re-runs
 * scheduleNameSearch.
 */
package com.veltevel

import android.app.Dialog
import android.text.Editable
import android.text.TextWatcher
import com.veltevel.databinding.DialogMemberLookupBinding
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

internal class MemberLookupNameWatcher2(
    private val nameSearchJob: Ref.ObjectRef<Job?>,
    private val binding: DialogMemberLookupBinding,
    private val nameSearchGeneration: Ref.IntRef,
    private val activity: MainActivity,
    private val dialog: Dialog,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // All five values are passed through unchanged; the shared job box and generation counter
        // are what connect successive searches.
        scheduleNameSearch(nameSearchJob, binding, nameSearchGeneration, activity, dialog)
    }
}
