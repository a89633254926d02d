/*
 * Gives typed, final references to the views of the dialog_cash_payment layout: cancel and
 * complete buttons, an amount input, total, change and title texts, and an embedded split numpad.
 * inflate creates the view tree and passes it to bind. bind looks up the seven views by id, wraps
 * the numpad include in its own nested binding, and builds the instance through the private
 * constructor. A missing view ends bind with a NullPointerException naming its id.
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

public final class DialogCashPaymentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCashCancel;

  @NonNull
  public final Button btnCashComplete;

  @NonNull
  public final EditText cashAmountInput;

  @NonNull
  public final TextView cashChange;

  /**
   * Holds the split numpad include's own binding, built in bind from the include's root view.
   */
  @NonNull
  public final ViewSplitNumpadBinding cashNumpadInclude;

  @NonNull
  public final TextView cashTotal;

  @NonNull
  public final TextView paymentDialogTitle;

  private DialogCashPaymentBinding(@NonNull LinearLayout rootView, @NonNull Button btnCashCancel,
      @NonNull Button btnCashComplete, @NonNull EditText cashAmountInput,
      @NonNull TextView cashChange, @NonNull ViewSplitNumpadBinding cashNumpadInclude,
      @NonNull TextView cashTotal, @NonNull TextView paymentDialogTitle) {
    this.rootView = rootView;
    this.btnCashCancel = btnCashCancel;
    this.btnCashComplete = btnCashComplete;
    this.cashAmountInput = cashAmountInput;
    this.cashChange = cashChange;
    this.cashNumpadInclude = cashNumpadInclude;
    this.cashTotal = cashTotal;
    this.paymentDialogTitle = paymentDialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCashPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCashPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_cash_payment, parent, false);
    // attachToParent true needs a non-null parent, or addView throws NullPointerException; the
    // root is added only after inflation because inflate was told not to attach.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCashPaymentBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one breaks out with its id.
    int id;
    missingId: {
      id = R.id.btnCashCancel;
      Button btnCashCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCashCancel == null) {
        break missingId;
      }

      id = R.id.btnCashComplete;
      Button btnCashComplete = ViewBindings.findChildViewById(rootView, id);
      if (btnCashComplete == null) {
        break missingId;
      }

      id = R.id.cashAmountInput;
      EditText cashAmountInput = ViewBindings.findChildViewById(rootView, id);
      if (cashAmountInput == null) {
        break missingId;
      }

      id = R.id.cashChange;
      TextView cashChange = ViewBindings.findChildViewById(rootView, id);
      if (cashChange == null) {
        break missingId;
      }

      id = R.id.cashNumpadInclude;
      // Found as a plain View because the include's root carries this id;
      // ViewSplitNumpadBinding.bind is called before cashTotal is checked, so an exception from it
      // escapes ahead of any later missing-id error.
      View cashNumpadInclude = ViewBindings.findChildViewById(rootView, id);
      if (cashNumpadInclude == null) {
        break missingId;
      }
      ViewSplitNumpadBinding binding_cashNumpadInclude = ViewSplitNumpadBinding.bind(cashNumpadInclude);

      id = R.id.cashTotal;
      TextView cashTotal = ViewBindings.findChildViewById(rootView, id);
      if (cashTotal == null) {
        break missingId;
      }

      id = R.id.paymentDialogTitle;
      TextView paymentDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (paymentDialogTitle == null) {
        break missingId;
      }

      return new DialogCashPaymentBinding((LinearLayout) rootView, btnCashCancel, btnCashComplete,
          cashAmountInput, cashChange, binding_cashNumpadInclude, cashTotal, paymentDialogTitle);
    }
    // Reached only by a break; e.g. if cashChange is absent, id holds R.id.cashChange and the
    // message ends in ":id/cashChange".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
