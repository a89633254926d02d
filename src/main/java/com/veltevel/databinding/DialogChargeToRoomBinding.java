/*
 * Gives typed, final references to the twelve views of the dialog_charge_to_room layout. These are
 * three buttons, a guest list, an input field, a spinner, a result container, result text and
 * error views, and total, label and title texts. inflate creates the view tree and passes it to
 * bind, which looks up every view by id and builds the instance through the private constructor.
 * The first id that cannot be found stops bind with a NullPointerException naming it, so no
 * instance ever holds a null field.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class DialogChargeToRoomBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnChargeRoomCancel;

  @NonNull
  public final Button btnChargeRoomConfirm;

  @NonNull
  public final Button btnChargeRoomVerify;

  /**
   * A RecyclerView; nothing in this class sets its adapter or layout manager.
   */
  @NonNull
  public final RecyclerView chargeRoomGuestList;

  @NonNull
  public final EditText chargeRoomInput;

  @NonNull
  public final LinearLayout chargeRoomResultContainer;

  @NonNull
  public final TextView chargeRoomResultError;

  @NonNull
  public final TextView chargeRoomResultText;

  @NonNull
  public final TextView chargeRoomTotal;

  @NonNull
  public final TextView chargeRoomVerifyLabel;

  /**
   * A Spinner; bind fails with ClassCastException if the view with this id is of another type.
   */
  @NonNull
  public final Spinner chargeRoomVerifyType;

  @NonNull
  public final TextView paymentDialogTitle;

  private DialogChargeToRoomBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnChargeRoomCancel, @NonNull Button btnChargeRoomConfirm,
      @NonNull Button btnChargeRoomVerify, @NonNull RecyclerView chargeRoomGuestList,
      @NonNull EditText chargeRoomInput, @NonNull LinearLayout chargeRoomResultContainer,
      @NonNull TextView chargeRoomResultError, @NonNull TextView chargeRoomResultText,
      @NonNull TextView chargeRoomTotal, @NonNull TextView chargeRoomVerifyLabel,
      @NonNull Spinner chargeRoomVerifyType, @NonNull TextView paymentDialogTitle) {
    // Only bind calls this constructor, and it passes views already checked non-null.
    this.rootView = rootView;
    this.btnChargeRoomCancel = btnChargeRoomCancel;
    this.btnChargeRoomConfirm = btnChargeRoomConfirm;
    this.btnChargeRoomVerify = btnChargeRoomVerify;
    this.chargeRoomGuestList = chargeRoomGuestList;
    this.chargeRoomInput = chargeRoomInput;
    this.chargeRoomResultContainer = chargeRoomResultContainer;
    this.chargeRoomResultError = chargeRoomResultError;
    this.chargeRoomResultText = chargeRoomResultText;
    this.chargeRoomTotal = chargeRoomTotal;
    this.chargeRoomVerifyLabel = chargeRoomVerifyLabel;
    this.chargeRoomVerifyType = chargeRoomVerifyType;
    this.paymentDialogTitle = paymentDialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the root as LinearLayout, the type bind cast it to, so callers need no cast.
    return rootView;
  }

  @NonNull
  public static DialogChargeToRoomBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes are not turned into layout params and the view
    // is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChargeToRoomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only shapes the root's layout params here, since attach is false; if attachToParent
    // is true, parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.dialog_charge_to_room, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogChargeToRoomBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one breaks out with its id.
    int id;
    // Lookups run in the order written, e.g. with both chargeRoomInput and chargeRoomTotal absent,
    // the break happens at chargeRoomInput and only that id is reported.
    missingId: {
      id = R.id.btnChargeRoomCancel;
      Button btnChargeRoomCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnChargeRoomCancel == null) {
        break missingId;
      }

      id = R.id.btnChargeRoomConfirm;
      Button btnChargeRoomConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnChargeRoomConfirm == null) {
        break missingId;
      }

      id = R.id.btnChargeRoomVerify;
      Button btnChargeRoomVerify = ViewBindings.findChildViewById(rootView, id);
      if (btnChargeRoomVerify == null) {
        break missingId;
      }

      id = R.id.chargeRoomGuestList;
      RecyclerView chargeRoomGuestList = ViewBindings.findChildViewById(rootView, id);
      if (chargeRoomGuestList == null) {
        break missingId;
      }

      id = R.id.chargeRoomInput;
      EditText chargeRoomInput = ViewBindings.findChildViewById(rootView, id);
      if (chargeRoomInput == null) {
        break missingId;
      }

      id = R.id.chargeRoomResultContainer;
      LinearLayout chargeRoomResultContainer = ViewBindings.findChildViewById(rootView, id);
      if (chargeRoomResultContainer == null) {
        break missingId;
      }

      id = R.id.chargeRoomResultError;
      TextView chargeRoomResultError = ViewBindings.findChildViewById(rootView, id);
      if (chargeRoomResultError == null) {
        break missingId;
      }

      id = R.id.chargeRoomResultText;
      TextView chargeRoomResultText = ViewBindings.findChildViewById(rootView, id);
      if (chargeRoomResultText == null) {
        break missingId;
      }

      id = R.id.chargeRoomTotal;
      TextView chargeRoomTotal = ViewBindings.findChildViewById(rootView, id);
      if (chargeRoomTotal == null) {
        break missingId;
      }

      id = R.id.chargeRoomVerifyLabel;
      TextView chargeRoomVerifyLabel = ViewBindings.findChildViewById(rootView, id);
      if (chargeRoomVerifyLabel == null) {
        break missingId;
      }

      id = R.id.chargeRoomVerifyType;
      Spinner chargeRoomVerifyType = ViewBindings.findChildViewById(rootView, id);
      if (chargeRoomVerifyType == null) {
        break missingId;
      }

      id = R.id.paymentDialogTitle;
      TextView paymentDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (paymentDialogTitle == null) {
        break missingId;
      }

      // The root is cast rather than looked up; a root that is not a LinearLayout throws
      // ClassCastException after all twelve lookups have passed.
      return new DialogChargeToRoomBinding((LinearLayout) rootView, btnChargeRoomCancel,
          btnChargeRoomConfirm, btnChargeRoomVerify, chargeRoomGuestList, chargeRoomInput,
          chargeRoomResultContainer, chargeRoomResultError, chargeRoomResultText, chargeRoomTotal,
          chargeRoomVerifyLabel, chargeRoomVerifyType, paymentDialogTitle);
    }
    // Reached only after a break; id then holds the failed lookup, which getResourceName renders
    // as e.g. "<package>:id/chargeRoomVerifyType".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
