/*
 * Wraps the receipt-settings dialog and exposes its save and cancel buttons, a line-width input
 * field and two labels as non-null fields. inflate builds the LinearLayout root, and bind checks
 * the five children in order and throws for the first absent one. This class only exposes the
 * views; it does not read, parse or check what is typed into the input.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class DialogReceiptSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnSave;

  /**
   * Typed as EditText, so the lookup below casts to it, and a non-EditText view under this id
   * throws ClassCastException.
   */
  @NonNull
  public final EditText inputLineWidth;

  @NonNull
  public final TextView paymentDialogTitle;

  @NonNull
  public final TextView receiptSettingsLabel;

  private DialogReceiptSettingsBinding(@NonNull LinearLayout rootView, @NonNull Button btnCancel,
      @NonNull Button btnSave, @NonNull EditText inputLineWidth,
      @NonNull TextView paymentDialogTitle, @NonNull TextView receiptSettingsLabel) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnSave = btnSave;
    this.inputLineWidth = inputLineWidth;
    this.paymentDialogTitle = paymentDialogTitle;
    this.receiptSettingsLabel = receiptSettingsLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogReceiptSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogReceiptSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and added by hand, so bind receives the layout root rather than the
    // parent.
    View root = inflater.inflate(R.layout.dialog_receipt_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogReceiptSettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is then reported below.
    int id;
    missingId: {
      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      // Reached only when both buttons exist. If the input is absent, id holds R.id.inputLineWidth
      // at the break and that name is reported.
      id = R.id.inputLineWidth;
      EditText inputLineWidth = ViewBindings.findChildViewById(rootView, id);
      if (inputLineWidth == null) {
        break missingId;
      }

      id = R.id.paymentDialogTitle;
      TextView paymentDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (paymentDialogTitle == null) {
        break missingId;
      }

      id = R.id.receiptSettingsLabel;
      TextView receiptSettingsLabel = ViewBindings.findChildViewById(rootView, id);
      if (receiptSettingsLabel == null) {
        break missingId;
      }

      // Argument order must match the private constructor: the two buttons, then the input, then
      // the two labels.
      return new DialogReceiptSettingsBinding((LinearLayout) rootView, btnCancel, btnSave,
          inputLineWidth, paymentDialogTitle, receiptSettingsLabel);
    }
    // Only one id is reported per call: the first absent in lookup order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
