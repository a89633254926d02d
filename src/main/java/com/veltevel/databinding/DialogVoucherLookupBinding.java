/*
 * Binds the dialog_voucher_lookup layout: a LinearLayout root with clear, lookup and scan-QR
 * MaterialButtons, an EditText for the voucher number, and title, hint and error TextViews. Either
 * inflate overload builds the views and calls bind. bind checks the seven children in a fixed
 * order and constructs the binding only when all are present; otherwise it throws with the name of
 * the first missing one.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;
import com.google.android.material.button.MaterialButton;

public final class DialogVoucherLookupBinding implements ViewBinding {
  /**
   * The LinearLayout that bind was given, kept private and exposed only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnVoucherClear;

  @NonNull
  public final MaterialButton btnVoucherLookup;

  @NonNull
  public final MaterialButton btnVoucherScanQr;

  @NonNull
  public final TextView voucherLookupError;

  @NonNull
  public final TextView voucherLookupHint;

  @NonNull
  public final TextView voucherLookupTitle;

  /**
   * Declared as EditText, so the view under voucherNumberInput must be an EditText or a subclass
   * for the assignment in bind to succeed.
   */
  @NonNull
  public final EditText voucherNumberInput;

  private DialogVoucherLookupBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnVoucherClear, @NonNull MaterialButton btnVoucherLookup,
      @NonNull MaterialButton btnVoucherScanQr, @NonNull TextView voucherLookupError,
      @NonNull TextView voucherLookupHint, @NonNull TextView voucherLookupTitle,
      @NonNull EditText voucherNumberInput) {
    this.rootView = rootView;
    this.btnVoucherClear = btnVoucherClear;
    this.btnVoucherLookup = btnVoucherLookup;
    this.btnVoucherScanQr = btnVoucherScanQr;
    this.voucherLookupError = voucherLookupError;
    this.voucherLookupHint = voucherLookupHint;
    this.voucherLookupTitle = voucherLookupTitle;
    this.voucherNumberInput = voucherNumberInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogVoucherLookupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Requires a non-null parent whenever attachToParent is true. Otherwise parent is used only to
   * give the root its layout parameters.
   */
  @NonNull
  public static DialogVoucherLookupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and adding the view separately gives the root layout parameters from
    // any non-null parent, while attaching it only when asked.
    View root = inflater.inflate(R.layout.dialog_voucher_lookup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogVoucherLookupBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    // Each assignment to id comes before its lookup, so at any break id names the child just
    // searched for. Views found before that point are discarded when the block is left.
    missingId: {
      id = R.id.btnVoucherClear;
      MaterialButton btnVoucherClear = ViewBindings.findChildViewById(rootView, id);
      if (btnVoucherClear == null) {
        break missingId;
      }

      id = R.id.btnVoucherLookup;
      MaterialButton btnVoucherLookup = ViewBindings.findChildViewById(rootView, id);
      if (btnVoucherLookup == null) {
        break missingId;
      }

      id = R.id.btnVoucherScanQr;
      MaterialButton btnVoucherScanQr = ViewBindings.findChildViewById(rootView, id);
      if (btnVoucherScanQr == null) {
        break missingId;
      }

      id = R.id.voucherLookupError;
      TextView voucherLookupError = ViewBindings.findChildViewById(rootView, id);
      if (voucherLookupError == null) {
        break missingId;
      }

      id = R.id.voucherLookupHint;
      TextView voucherLookupHint = ViewBindings.findChildViewById(rootView, id);
      if (voucherLookupHint == null) {
        break missingId;
      }

      id = R.id.voucherLookupTitle;
      TextView voucherLookupTitle = ViewBindings.findChildViewById(rootView, id);
      if (voucherLookupTitle == null) {
        break missingId;
      }

      id = R.id.voucherNumberInput;
      EditText voucherNumberInput = ViewBindings.findChildViewById(rootView, id);
      if (voucherNumberInput == null) {
        break missingId;
      }

      // Reached only after all seven lookups return non-null. The cast assumes the layout's root
      // is a LinearLayout and throws ClassCastException otherwise.
      return new DialogVoucherLookupBinding((LinearLayout) rootView, btnVoucherClear,
          btnVoucherLookup, btnVoucherScanQr, voucherLookupError, voucherLookupHint,
          voucherLookupTitle, voucherNumberInput);
    }
    // For example, if every view except voucherLookupHint is present, the lookups stop at the
    // fifth one, id holds R.id.voucherLookupHint, and its resource name is appended to the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
