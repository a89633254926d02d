package com.veltevel.postsale

import android.app.Dialog
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.veltevel.databinding.DialogPostSalePhoneBinding
import com.veltevel.ui.ProductListViewModel
import kotlin.jvm.internal.Ref

/**
 * Forwards clicks to onPostSalePhoneConfirm. The Ref holders let this listener and the flow that
 * built it share the same mutable flag, phone and job.
 */
private class PostSaleClickListener(
    val flag: Ref.BooleanRef,
    val binding: DialogPostSalePhoneBinding,
    val phoneRef: Ref.ObjectRef<*>,
    val activity: AppCompatActivity,
    val viewModel: ProductListViewModel,
    val sale: CompletedSale,
    val jobRef: Ref.ObjectRef<*>,
    val dialog: Dialog,
    val onFinished: () -> Unit
) : View.OnClickListener {
    override fun onClick(v: View) {
        onPostSalePhoneConfirm(flag, binding, phoneRef, activity, viewModel, sale, jobRef, dialog, onFinished, v)
    }
}
