/*
 * Gives typed access to the views of the dialog_member_lookup layout. Its root is a ScrollView
 * holding three MaterialButtons, five EditTexts, a LinearLayout and four TextViews. Both inflate
 * methods build the tree and hand its root to bind, which resolves every view by id and throws,
 * naming the first missing id, if any is absent. Only a fully resolved set reaches the private
 * constructor, so every field is non-null for the binding's lifetime, and getRoot returns the
 * ScrollView.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;
import com.google.android.material.button.MaterialButton;

public final class DialogMemberLookupBinding implements ViewBinding {
  /**
   * Typed as ScrollView rather than LinearLayout, matching the root cast in bind; getRoot returns
   * this type unchanged.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnMemberAttach;

  @NonNull
  public final MaterialButton btnMemberClear;

  @NonNull
  public final MaterialButton btnMemberScanQr;

  @NonNull
  public final EditText memberEmailInput;

  @NonNull
  public final EditText memberFirstNameInput;

  @NonNull
  public final EditText memberLastNameInput;

  @NonNull
  public final TextView memberLookupError;

  @NonNull
  public final TextView memberLookupHint;

  @NonNull
  public final EditText memberNumberInput;

  @NonNull
  public final EditText memberPhoneInput;

  /**
   * A LinearLayout found by id beneath the root and separate from it; findChildViewById does not
   * check the root view itself.
   */
  @NonNull
  public final LinearLayout memberSearchResults;

  @NonNull
  public final TextView memberSearchStatus;

  @NonNull
  public final TextView paymentDialogTitle;

  /**
   * Private; bind is its only caller and passes each view only after its null check.
   */
  private DialogMemberLookupBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnMemberAttach, @NonNull MaterialButton btnMemberClear,
      @NonNull MaterialButton btnMemberScanQr, @NonNull EditText memberEmailInput,
      @NonNull EditText memberFirstNameInput, @NonNull EditText memberLastNameInput,
      @NonNull TextView memberLookupError, @NonNull TextView memberLookupHint,
      @NonNull EditText memberNumberInput, @NonNull EditText memberPhoneInput,
      @NonNull LinearLayout memberSearchResults, @NonNull TextView memberSearchStatus,
      @NonNull TextView paymentDialogTitle) {
    this.rootView = rootView;
    this.btnMemberAttach = btnMemberAttach;
    this.btnMemberClear = btnMemberClear;
    this.btnMemberScanQr = btnMemberScanQr;
    this.memberEmailInput = memberEmailInput;
    this.memberFirstNameInput = memberFirstNameInput;
    this.memberLastNameInput = memberLastNameInput;
    this.memberLookupError = memberLookupError;
    this.memberLookupHint = memberLookupHint;
    this.memberNumberInput = memberNumberInput;
    this.memberPhoneInput = memberPhoneInput;
    this.memberSearchResults = memberSearchResults;
    this.memberSearchStatus = memberSearchStatus;
    this.paymentDialogTitle = paymentDialogTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMemberLookupBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the root gets no LayoutParams from its XML layout attributes
    // and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMemberLookupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach so that it returns the ScrollView root, not the parent;
    // attaching, when asked, happens next by addView.
    View root = inflater.inflate(R.layout.dialog_member_lookup, parent, false);
    // If attachToParent is true, parent must be non-null, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMemberLookupBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the first missing one can be named.
    int id;
    // Breaking out of this block on the first null skips the remaining lookups and the
    // constructor, leaving id at the failing view for the message below.
    missingId: {
      id = R.id.btnMemberAttach;
      // The result is cast to MaterialButton at this assignment, so another view class under this
      // id throws ClassCastException instead of taking the null path.
      MaterialButton btnMemberAttach = ViewBindings.findChildViewById(rootView, id);
      if (btnMemberAttach == null) {
        break missingId;
      }

      id = R.id.btnMemberClear;
      MaterialButton btnMemberClear = ViewBindings.findChildViewById(rootView, id);
      if (btnMemberClear == null) {
        break missingId;
      }

      id = R.id.btnMemberScanQr;
      MaterialButton btnMemberScanQr = ViewBindings.findChildViewById(rootView, id);
      if (btnMemberScanQr == null) {
        break missingId;
      }

      id = R.id.memberEmailInput;
      EditText memberEmailInput = ViewBindings.findChildViewById(rootView, id);
      if (memberEmailInput == null) {
        break missingId;
      }

      id = R.id.memberFirstNameInput;
      EditText memberFirstNameInput = ViewBindings.findChildViewById(rootView, id);
      if (memberFirstNameInput == null) {
        break missingId;
      }

      id = R.id.memberLastNameInput;
      EditText memberLastNameInput = ViewBindings.findChildViewById(rootView, id);
      if (memberLastNameInput == null) {
        break missingId;
      }

      id = R.id.memberLookupError;
      TextView memberLookupError = ViewBindings.findChildViewById(rootView, id);
      if (memberLookupError == null) {
        break missingId;
      }

      id = R.id.memberLookupHint;
      TextView memberLookupHint = ViewBindings.findChildViewById(rootView, id);
      if (memberLookupHint == null) {
        break missingId;
      }

      id = R.id.memberNumberInput;
      EditText memberNumberInput = ViewBindings.findChildViewById(rootView, id);
      if (memberNumberInput == null) {
        break missingId;
      }

      id = R.id.memberPhoneInput;
      EditText memberPhoneInput = ViewBindings.findChildViewById(rootView, id);
      if (memberPhoneInput == null) {
        break missingId;
      }

      id = R.id.memberSearchResults;
      // Typed as LinearLayout, so a layout that gave memberSearchResults another view type would
      // fail here with ClassCastException.
      LinearLayout memberSearchResults = ViewBindings.findChildViewById(rootView, id);
      if (memberSearchResults == null) {
        break missingId;
      }

      id = R.id.memberSearchStatus;
      TextView memberSearchStatus = ViewBindings.findChildViewById(rootView, id);
      if (memberSearchStatus == null) {
        break missingId;
      }

      id = R.id.paymentDialogTitle;
      TextView paymentDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (paymentDialogTitle == null) {
        break missingId;
      }

      // Casting the root to ScrollView fails with ClassCastException if the layout's root is of
      // any other type, even after all lookups succeed.
      return new DialogMemberLookupBinding((ScrollView) rootView, btnMemberAttach, btnMemberClear,
          btnMemberScanQr, memberEmailInput, memberFirstNameInput, memberLastNameInput,
          memberLookupError, memberLookupHint, memberNumberInput, memberPhoneInput,
          memberSearchResults, memberSearchStatus, paymentDialogTitle);
    }
    // For example, with memberPhoneInput and memberSearchStatus both absent, the checks stop at
    // memberPhoneInput, which comes first, so the message ends in :id/memberPhoneInput.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
