/*
 * Cancels the polling job if one is set and dismisses the dialog if it is visible, then always
 * calls onFinished.
 */
package com.veltevel.postsale

import android.app.Dialog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

private class ShowPostSaleQrDialogDismiss(
    private val pollJob: Ref.ObjectRef<Job>,
    private val dialog: Dialog,
    private val onFinished: () -> Unit
) : () -> Unit {
    override fun invoke() {
        pollJob.element?.cancel()
        if (dialog.isShowing) dialog.dismiss()
        onFinished()
    }
}
