/*
 * Holds typed references to the views of the split-payment dialog layout, so callers reach each
 * button, input, list and text field without their own id lookups. A caller either uses an inflate
 * overload, which inflates R.layout.dialog_split_payment and passes the root to bind, or calls
 * bind on a root it already has. bind finds every required view and wraps the included numpad view
 * in its own ViewSplitNumpadBinding. It then builds the instance through the private constructor,
 * or throws if any view is absent, so no partial binding is ever returned. Every field is final
 * and set once.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

/**
 * Instances come only from bind, since the constructor is private; the LinearLayout root stays
 * private and is exposed through getRoot.
 */
public final class DialogSplitPaymentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnSplitCancel;

  @NonNull
  public final ImageButton btnSplitCancelCircle;

  @NonNull
  public final Button btnSplitCard;

  @NonNull
  public final Button btnSplitCash;

  @NonNull
  public final Button btnSplitComplete;

  @NonNull
  public final Button btnSplitShare;

  @NonNull
  public final TextView paymentDialogTitle;

  @NonNull
  public final EditText splitAmountInput;

  /**
   * Nested binding for the included numpad, so its inner views are reached through this object
   * rather than through a plain View.
   */
  @NonNull
  public final ViewSplitNumpadBinding splitNumpadInclude;

  @NonNull
  public final LinearLayout splitPaymentButtons;

  @NonNull
  public final LinearLayout splitPaymentsList;

  @NonNull
  public final LinearLayout splitPaymentsPanel;

  @NonNull
  public final TextView splitRemaining;

  @NonNull
  public final TextView splitSaleUuid;

  private DialogSplitPaymentBinding(@NonNull LinearLayout rootView, @NonNull Button btnSplitCancel,
      @NonNull ImageButton btnSplitCancelCircle, @NonNull Button btnSplitCard,
      @NonNull Button btnSplitCash, @NonNull Button btnSplitComplete, @NonNull Button btnSplitShare,
      @NonNull TextView paymentDialogTitle, @NonNull EditText splitAmountInput,
      @NonNull ViewSplitNumpadBinding splitNumpadInclude,
      @NonNull LinearLayout splitPaymentButtons, @NonNull LinearLayout splitPaymentsList,
      @NonNull LinearLayout splitPaymentsPanel, @NonNull TextView splitRemaining,
      @NonNull TextView splitSaleUuid) {
    this.rootView = rootView;
    this.btnSplitCancel = btnSplitCancel;
    this.btnSplitCancelCircle = btnSplitCancelCircle;
    this.btnSplitCard = btnSplitCard;
    this.btnSplitCash = btnSplitCash;
    this.btnSplitComplete = btnSplitComplete;
    this.btnSplitShare = btnSplitShare;
    this.paymentDialogTitle = paymentDialogTitle;
    this.splitAmountInput = splitAmountInput;
    this.splitNumpadInclude = splitNumpadInclude;
    this.splitPaymentButtons = splitPaymentButtons;
    this.splitPaymentsList = splitPaymentsList;
    this.splitPaymentsPanel = splitPaymentsPanel;
    this.splitRemaining = splitRemaining;
    this.splitSaleUuid = splitSaleUuid;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSplitPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root gets no LayoutParams from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSplitPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach; parent is still passed so the root's layout
    // attributes resolve against it, and attaching is done below by hand.
    View root = inflater.inflate(R.layout.dialog_split_payment, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSplitPaymentBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Example: if only btnSplitCard is absent, the first two checks pass, id is left at
      // R.id.btnSplitCard, and the break jumps to the throw below.
      id = R.id.btnSplitCancel;
      Button btnSplitCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnSplitCancel == null) {
        break missingId;
      }

      id = R.id.btnSplitCancelCircle;
      ImageButton btnSplitCancelCircle = ViewBindings.findChildViewById(rootView, id);
      if (btnSplitCancelCircle == null) {
        break missingId;
      }

      id = R.id.btnSplitCard;
      Button btnSplitCard = ViewBindings.findChildViewById(rootView, id);
      if (btnSplitCard == null) {
        break missingId;
      }

      id = R.id.btnSplitCash;
      Button btnSplitCash = ViewBindings.findChildViewById(rootView, id);
      if (btnSplitCash == null) {
        break missingId;
      }

      id = R.id.btnSplitComplete;
      Button btnSplitComplete = ViewBindings.findChildViewById(rootView, id);
      if (btnSplitComplete == null) {
        break missingId;
      }

      id = R.id.btnSplitShare;
      Button btnSplitShare = ViewBindings.findChildViewById(rootView, id);
      if (btnSplitShare == null) {
        break missingId;
      }

      id = R.id.paymentDialogTitle;
      TextView paymentDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (paymentDialogTitle == null) {
        break missingId;
      }

      id = R.id.splitAmountInput;
      EditText splitAmountInput = ViewBindings.findChildViewById(rootView, id);
      if (splitAmountInput == null) {
        break missingId;
      }

      id = R.id.splitNumpadInclude;
      View splitNumpadInclude = ViewBindings.findChildViewById(rootView, id);
      if (splitNumpadInclude == null) {
        break missingId;
      }
      // The included root goes to the numpad binding's own bind, and the resulting binding is
      // stored instead of the raw View.
      ViewSplitNumpadBinding binding_splitNumpadInclude = ViewSplitNumpadBinding.bind(splitNumpadInclude);

      id = R.id.splitPaymentButtons;
      LinearLayout splitPaymentButtons = ViewBindings.findChildViewById(rootView, id);
      if (splitPaymentButtons == null) {
        break missingId;
      }

      id = R.id.splitPaymentsList;
      LinearLayout splitPaymentsList = ViewBindings.findChildViewById(rootView, id);
      if (splitPaymentsList == null) {
        break missingId;
      }

      id = R.id.splitPaymentsPanel;
      LinearLayout splitPaymentsPanel = ViewBindings.findChildViewById(rootView, id);
      if (splitPaymentsPanel == null) {
        break missingId;
      }

      id = R.id.splitRemaining;
      TextView splitRemaining = ViewBindings.findChildViewById(rootView, id);
      if (splitRemaining == null) {
        break missingId;
      }

      id = R.id.splitSaleUuid;
      TextView splitSaleUuid = ViewBindings.findChildViewById(rootView, id);
      if (splitSaleUuid == null) {
        break missingId;
      }

      // The cast requires rootView to be a LinearLayout; any other root type fails here with a
      // ClassCastException even after every lookup succeeded.
      return new DialogSplitPaymentBinding((LinearLayout) rootView, btnSplitCancel,
          btnSplitCancelCircle, btnSplitCard, btnSplitCash, btnSplitComplete, btnSplitShare,
          paymentDialogTitle, splitAmountInput, binding_splitNumpadInclude, splitPaymentButtons,
          splitPaymentsList, splitPaymentsPanel, splitRemaining, splitSaleUuid);
    }
    // Reached only through a break; getResourceName turns the int id into its full
    // package:type/entry name so the message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
