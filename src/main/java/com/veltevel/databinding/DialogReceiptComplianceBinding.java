/*
 * Binds the receipt-compliance dialog layout to its OK button and its title and message text
 * views. Both inflate paths end in bind, which returns an instance only when all three children
 * exist, so none of the public fields is null.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class DialogReceiptComplianceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnComplianceOk;

  @NonNull
  public final TextView complianceDialogMessage;

  @NonNull
  public final TextView complianceDialogTitle;

  /**
   * Only bind calls this, after every argument has been checked.
   */
  private DialogReceiptComplianceBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnComplianceOk, @NonNull TextView complianceDialogMessage,
      @NonNull TextView complianceDialogTitle) {
    this.rootView = rootView;
    this.btnComplianceOk = btnComplianceOk;
    this.complianceDialogMessage = complianceDialogMessage;
    this.complianceDialogTitle = complianceDialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogReceiptComplianceBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the returned root is detached and carries no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogReceiptComplianceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_receipt_compliance, parent, false);
    // Requires a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogReceiptComplianceBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is then reported below.
    int id;
    missingId: {
      // Lookups run button, message, title; a layout missing both text views reports
      // complianceDialogMessage.
      id = R.id.btnComplianceOk;
      Button btnComplianceOk = ViewBindings.findChildViewById(rootView, id);
      if (btnComplianceOk == null) {
        break missingId;
      }

      id = R.id.complianceDialogMessage;
      TextView complianceDialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (complianceDialogMessage == null) {
        break missingId;
      }

      id = R.id.complianceDialogTitle;
      TextView complianceDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (complianceDialogTitle == null) {
        break missingId;
      }

      // The root cast assumes the layout's top-level view is a LinearLayout.
      return new DialogReceiptComplianceBinding((LinearLayout) rootView, btnComplianceOk,
          complianceDialogMessage, complianceDialogTitle);
    }
    // If inflate was called with attachToParent true, the root has already been added to the
    // parent when this throws, and the exception does not remove it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
