/*
 * Binds the dialog_voucher_confirm layout: a LinearLayout root with apply and cancel
 * MaterialButtons and six TextViews for the title, number, type, amount, remaining value and a
 * warning. inflate produces the view tree and hands it to bind, which resolves all eight children
 * one by one in a fixed order. The constructor runs only after every lookup succeeds, so each
 * public field is non-null once an instance exists.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;
import com.google.android.material.button.MaterialButton;

public final class DialogVoucherConfirmBinding implements ViewBinding {
  /**
   * The same view that bind received, cast to LinearLayout and returned unchanged by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnVoucherConfirmApply;

  @NonNull
  public final MaterialButton btnVoucherConfirmCancel;

  @NonNull
  public final TextView voucherConfirmApplyAmount;

  @NonNull
  public final TextView voucherConfirmNumber;

  @NonNull
  public final TextView voucherConfirmRemaining;

  @NonNull
  public final TextView voucherConfirmTitle;

  @NonNull
  public final TextView voucherConfirmType;

  @NonNull
  public final TextView voucherConfirmWarning;

  /**
   * Private, so an instance can only be obtained through bind, either directly or via inflate.
   */
  private DialogVoucherConfirmBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnVoucherConfirmApply,
      @NonNull MaterialButton btnVoucherConfirmCancel, @NonNull TextView voucherConfirmApplyAmount,
      @NonNull TextView voucherConfirmNumber, @NonNull TextView voucherConfirmRemaining,
      @NonNull TextView voucherConfirmTitle, @NonNull TextView voucherConfirmType,
      @NonNull TextView voucherConfirmWarning) {
    this.rootView = rootView;
    this.btnVoucherConfirmApply = btnVoucherConfirmApply;
    this.btnVoucherConfirmCancel = btnVoucherConfirmCancel;
    this.voucherConfirmApplyAmount = voucherConfirmApplyAmount;
    this.voucherConfirmNumber = voucherConfirmNumber;
    this.voucherConfirmRemaining = voucherConfirmRemaining;
    this.voucherConfirmTitle = voucherConfirmTitle;
    this.voucherConfirmType = voucherConfirmType;
    this.voucherConfirmWarning = voucherConfirmWarning;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogVoucherConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and attachToParent false, the returned root has no parent, and the caller
    // adds it where needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogVoucherConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater receives parent but is told not to attach. Attachment happens only in the
    // branch below when requested, and that branch throws if parent is null.
    View root = inflater.inflate(R.layout.dialog_voucher_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogVoucherConfirmBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    // Lookups run in the same order as the constructor's parameters. A break leaves id pointing at
    // the first child that could not be found, and no child after it is searched.
    missingId: {
      id = R.id.btnVoucherConfirmApply;
      // findChildViewById searches below rootView and returns null instead of throwing when no
      // view has the id. A view of a different class under this id makes the assignment throw
      // ClassCastException instead of breaking out.
      MaterialButton btnVoucherConfirmApply = ViewBindings.findChildViewById(rootView, id);
      if (btnVoucherConfirmApply == null) {
        break missingId;
      }

      id = R.id.btnVoucherConfirmCancel;
      MaterialButton btnVoucherConfirmCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnVoucherConfirmCancel == null) {
        break missingId;
      }

      id = R.id.voucherConfirmApplyAmount;
      TextView voucherConfirmApplyAmount = ViewBindings.findChildViewById(rootView, id);
      if (voucherConfirmApplyAmount == null) {
        break missingId;
      }

      id = R.id.voucherConfirmNumber;
      TextView voucherConfirmNumber = ViewBindings.findChildViewById(rootView, id);
      if (voucherConfirmNumber == null) {
        break missingId;
      }

      id = R.id.voucherConfirmRemaining;
      TextView voucherConfirmRemaining = ViewBindings.findChildViewById(rootView, id);
      if (voucherConfirmRemaining == null) {
        break missingId;
      }

      id = R.id.voucherConfirmTitle;
      TextView voucherConfirmTitle = ViewBindings.findChildViewById(rootView, id);
      if (voucherConfirmTitle == null) {
        break missingId;
      }

      id = R.id.voucherConfirmType;
      TextView voucherConfirmType = ViewBindings.findChildViewById(rootView, id);
      if (voucherConfirmType == null) {
        break missingId;
      }

      id = R.id.voucherConfirmWarning;
      TextView voucherConfirmWarning = ViewBindings.findChildViewById(rootView, id);
      if (voucherConfirmWarning == null) {
        break missingId;
      }

      return new DialogVoucherConfirmBinding((LinearLayout) rootView, btnVoucherConfirmApply,
          btnVoucherConfirmCancel, voucherConfirmApplyAmount, voucherConfirmNumber,
          voucherConfirmRemaining, voucherConfirmTitle, voucherConfirmType, voucherConfirmWarning);
    }
    // If, say, the apply and cancel buttons exist but voucherConfirmApplyAmount does not, the
    // NullPointerException names voucherConfirmApplyAmount, because id was set to it just before
    // that lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
