/*
 * Wraps the payment-success dialog layout and exposes its two buttons and its message text as
 * non-null fields. Callers use either inflate method or pass an existing root to bind, which fails
 * fast on the first missing child.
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

public final class DialogPaymentSuccessBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnSuccessDone;

  @NonNull
  public final Button btnSuccessPrint;

  @NonNull
  public final TextView successMessage;

  private DialogPaymentSuccessBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnSuccessDone, @NonNull Button btnSuccessPrint,
      @NonNull TextView successMessage) {
    this.rootView = rootView;
    this.btnSuccessDone = btnSuccessDone;
    this.btnSuccessPrint = btnSuccessPrint;
    this.successMessage = successMessage;
  }

  /**
   * Narrows the ViewBinding return type to LinearLayout, so callers need no cast to use
   * layout-specific methods.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPaymentSuccessBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root gets no parent layout params and stays detached until the
    // caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPaymentSuccessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_payment_success, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPaymentSuccessBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is then reported below.
    int id;
    missingId: {
      // Lookups run done, print, message; if both buttons are absent, only btnSuccessDone is named
      // in the error.
      id = R.id.btnSuccessDone;
      Button btnSuccessDone = ViewBindings.findChildViewById(rootView, id);
      if (btnSuccessDone == null) {
        break missingId;
      }

      id = R.id.btnSuccessPrint;
      Button btnSuccessPrint = ViewBindings.findChildViewById(rootView, id);
      if (btnSuccessPrint == null) {
        break missingId;
      }

      id = R.id.successMessage;
      TextView successMessage = ViewBindings.findChildViewById(rootView, id);
      if (successMessage == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout.
      return new DialogPaymentSuccessBinding((LinearLayout) rootView, btnSuccessDone,
          btnSuccessPrint, successMessage);
    }
    // Runs only after a break, with id still holding the id that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
