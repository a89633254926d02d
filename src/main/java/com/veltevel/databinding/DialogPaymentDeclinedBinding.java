/*
 * Binds the dialog_payment_declined layout: a LinearLayout root with two Buttons and one TextView,
 * all of them required. The one-argument inflate delegates to the three-argument one, which
 * inflates the layout and then calls bind; bind also accepts a tree inflated elsewhere. A missing
 * child stops binding with a NullPointerException that names it.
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

public final class DialogPaymentDeclinedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnDeclinedCancel;

  @NonNull
  public final Button btnDeclinedRetry;

  @NonNull
  public final TextView declinedMessage;

  private DialogPaymentDeclinedBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnDeclinedCancel, @NonNull Button btnDeclinedRetry,
      @NonNull TextView declinedMessage) {
    this.rootView = rootView;
    this.btnDeclinedCancel = btnDeclinedCancel;
    this.btnDeclinedRetry = btnDeclinedRetry;
    this.declinedMessage = declinedMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPaymentDeclinedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPaymentDeclinedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving parent while not attaching lets the inflater apply parent-specific layout parameters.
    // Any attaching is done explicitly by the addView call that follows.
    View root = inflater.inflate(R.layout.dialog_payment_declined, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPaymentDeclinedBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block replaces nested ifs. A null result jumps past the return straight to the
    // error path below, with id kept at the lookup that failed.
    missingId: {
      id = R.id.btnDeclinedCancel;
      // findChildViewById infers its return type from the variable it is assigned to. A view of
      // another class under this id therefore throws a ClassCastException here instead of
      // producing null.
      Button btnDeclinedCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnDeclinedCancel == null) {
        break missingId;
      }

      id = R.id.btnDeclinedRetry;
      Button btnDeclinedRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnDeclinedRetry == null) {
        break missingId;
      }

      id = R.id.declinedMessage;
      TextView declinedMessage = ViewBindings.findChildViewById(rootView, id);
      if (declinedMessage == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new DialogPaymentDeclinedBinding((LinearLayout) rootView, btnDeclinedCancel,
          btnDeclinedRetry, declinedMessage);
    }
    // Example: with both buttons present but declinedMessage missing, id equals
    // R.id.declinedMessage, so the exception names that entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
