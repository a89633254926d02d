/*
 * Gives typed, final references to the views of the dialog_card_payment_success layout: four
 * buttons, the rowKineticCopies row and a message text. inflate creates the view tree and hands it
 * to bind. bind finds each of the six views by id, builds the instance through the private
 * constructor, and throws NullPointerException naming the first id it cannot find. The root itself
 * is not looked up by id but cast to LinearLayout.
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

public final class DialogCardPaymentSuccessBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCustomerCopy;

  @NonNull
  public final Button btnDone;

  @NonNull
  public final Button btnMerchantCopy;

  @NonNull
  public final Button btnPrintToReceipt;

  /**
   * Typed as LinearLayout, so bind requires the view with this id to be a LinearLayout; a view of
   * another type makes the assignment there throw ClassCastException.
   */
  @NonNull
  public final LinearLayout rowKineticCopies;

  @NonNull
  public final TextView successMessage;

  private DialogCardPaymentSuccessBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnCustomerCopy, @NonNull Button btnDone, @NonNull Button btnMerchantCopy,
      @NonNull Button btnPrintToReceipt, @NonNull LinearLayout rowKineticCopies,
      @NonNull TextView successMessage) {
    this.rootView = rootView;
    this.btnCustomerCopy = btnCustomerCopy;
    this.btnDone = btnDone;
    this.btnMerchantCopy = btnMerchantCopy;
    this.btnPrintToReceipt = btnPrintToReceipt;
    this.rowKineticCopies = rowKineticCopies;
    this.successMessage = successMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCardPaymentSuccessBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes get no parent-built layout params and the
    // view is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCardPaymentSuccessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_card_payment_success, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCardPaymentSuccessBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one breaks out with its id.
    int id;
    // When all six lookups succeed the block ends in return, so the code after it runs only on a
    // break, with id holding the failed lookup's id.
    missingId: {
      id = R.id.btnCustomerCopy;
      Button btnCustomerCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCustomerCopy == null) {
        break missingId;
      }

      id = R.id.btnDone;
      Button btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }

      id = R.id.btnMerchantCopy;
      Button btnMerchantCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnMerchantCopy == null) {
        break missingId;
      }

      id = R.id.btnPrintToReceipt;
      Button btnPrintToReceipt = ViewBindings.findChildViewById(rootView, id);
      if (btnPrintToReceipt == null) {
        break missingId;
      }

      id = R.id.rowKineticCopies;
      LinearLayout rowKineticCopies = ViewBindings.findChildViewById(rootView, id);
      if (rowKineticCopies == null) {
        break missingId;
      }

      id = R.id.successMessage;
      TextView successMessage = ViewBindings.findChildViewById(rootView, id);
      if (successMessage == null) {
        break missingId;
      }

      // If the layout's root is not a LinearLayout this cast throws ClassCastException before any
      // instance exists.
      return new DialogCardPaymentSuccessBinding((LinearLayout) rootView, btnCustomerCopy, btnDone,
          btnMerchantCopy, btnPrintToReceipt, rowKineticCopies, successMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
