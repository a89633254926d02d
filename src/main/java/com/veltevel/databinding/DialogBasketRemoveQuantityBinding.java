/*
 * Gives typed, final references to the views of the dialog_basket_remove_quantity layout: two
 * buttons, three text views, a text input and an embedded numpad. Either inflate overload inflates
 * that layout and passes the new view to bind, which is the only caller of the private
 * constructor. bind looks up the seven views by id under the root and wraps the numpad include in
 * its own nested binding. It throws NullPointerException naming the first id it cannot find.
 * Nothing is reassigned after construction, so each instance stays tied to the one view tree it
 * was bound to.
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

public final class DialogBasketRemoveQuantityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnRemoveQtyCancel;

  @NonNull
  public final Button btnRemoveQtyConfirm;

  @NonNull
  public final TextView paymentDialogMessage;

  @NonNull
  public final TextView paymentDialogTitle;

  @NonNull
  public final EditText removeQtyInput;

  /**
   * Holds the numpad include's own binding rather than a View; bind builds it from the include's
   * root view.
   */
  @NonNull
  public final ViewNumpadQuantityBinding removeQtyNumpadInclude;

  @NonNull
  public final TextView removeQtyProductLabel;

  private DialogBasketRemoveQuantityBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnRemoveQtyCancel, @NonNull Button btnRemoveQtyConfirm,
      @NonNull TextView paymentDialogMessage, @NonNull TextView paymentDialogTitle,
      @NonNull EditText removeQtyInput, @NonNull ViewNumpadQuantityBinding removeQtyNumpadInclude,
      @NonNull TextView removeQtyProductLabel) {
    this.rootView = rootView;
    this.btnRemoveQtyCancel = btnRemoveQtyCancel;
    this.btnRemoveQtyConfirm = btnRemoveQtyConfirm;
    this.paymentDialogMessage = paymentDialogMessage;
    this.paymentDialogTitle = paymentDialogTitle;
    this.removeQtyInput = removeQtyInput;
    this.removeQtyNumpadInclude = removeQtyNumpadInclude;
    this.removeQtyProductLabel = removeQtyProductLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBasketRemoveQuantityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBasketRemoveQuantityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the root's layout params are built for it, while attach is always
    // false here; attaching, when asked, is done by addView. attachToParent true with a null
    // parent makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.dialog_basket_remove_quantity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBasketRemoveQuantityBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one breaks out with its id.
    int id;
    missingId: {
      id = R.id.btnRemoveQtyCancel;
      Button btnRemoveQtyCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnRemoveQtyCancel == null) {
        break missingId;
      }

      id = R.id.btnRemoveQtyConfirm;
      Button btnRemoveQtyConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnRemoveQtyConfirm == null) {
        break missingId;
      }

      id = R.id.paymentDialogMessage;
      TextView paymentDialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (paymentDialogMessage == null) {
        break missingId;
      }

      id = R.id.paymentDialogTitle;
      TextView paymentDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (paymentDialogTitle == null) {
        break missingId;
      }

      id = R.id.removeQtyInput;
      EditText removeQtyInput = ViewBindings.findChildViewById(rootView, id);
      if (removeQtyInput == null) {
        break missingId;
      }

      id = R.id.removeQtyNumpadInclude;
      // The include's root carries the include id, so it is found as a plain View and handed to
      // the numpad binding's bind; an exception from that call escapes before
      // removeQtyProductLabel is checked.
      View removeQtyNumpadInclude = ViewBindings.findChildViewById(rootView, id);
      if (removeQtyNumpadInclude == null) {
        break missingId;
      }
      ViewNumpadQuantityBinding binding_removeQtyNumpadInclude = ViewNumpadQuantityBinding.bind(removeQtyNumpadInclude);

      id = R.id.removeQtyProductLabel;
      TextView removeQtyProductLabel = ViewBindings.findChildViewById(rootView, id);
      if (removeQtyProductLabel == null) {
        break missingId;
      }

      return new DialogBasketRemoveQuantityBinding((LinearLayout) rootView, btnRemoveQtyCancel,
          btnRemoveQtyConfirm, paymentDialogMessage, paymentDialogTitle, removeQtyInput,
          binding_removeQtyNumpadInclude, removeQtyProductLabel);
    }
    // Runs only after a break, with id naming the failed lookup; getResourceName yields the full
    // form, e.g. a missing confirm button gives "Missing required view with ID:
    // <package>:id/btnRemoveQtyConfirm".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
