/*
 * Watches the member lookup dialog's name field and restarts the name search after every edit.
 */
package com.veltevel

import android.app.Dialog
import android.text.Editable
import android.text.TextWatcher
import com.veltevel.databinding.DialogMemberLookupBinding
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

internal class MemberLookupNameWatcher1(
    private val nameSearchJob: Ref.ObjectRef<Job?>,
    private val binding: DialogMemberLookupBinding,
    private val nameSearchGeneration: Ref.IntRef,
    private val activity: MainActivity,
    private val dialog: Dialog,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // The Ref boxes are shared and mutable, so whatever job or generation scheduleNameSearch
        // stores in them is seen on the next edit.
        scheduleNameSearch(nameSearchJob, binding, nameSearchGeneration, activity, dialog)
    }
}
