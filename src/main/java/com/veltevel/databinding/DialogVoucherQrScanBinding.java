/*
 * Binds the dialog_voucher_qr_scan layout: a LinearLayout root holding a cancel MaterialButton, a
 * title TextView and a DecoratedBarcodeView from the journeyapps barcode scanner library. inflate
 * builds the views and calls bind, which finds the three children in a fixed order and throws on
 * the first one it cannot find.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;
import com.google.android.material.button.MaterialButton;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public final class DialogVoucherQrScanBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnVoucherScanCancel;

  @NonNull
  public final DecoratedBarcodeView voucherBarcodeScanner;

  @NonNull
  public final TextView voucherQrScanTitle;

  private DialogVoucherQrScanBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnVoucherScanCancel,
      @NonNull DecoratedBarcodeView voucherBarcodeScanner, @NonNull TextView voucherQrScanTitle) {
    this.rootView = rootView;
    this.btnVoucherScanCancel = btnVoucherScanCancel;
    this.voucherBarcodeScanner = voucherBarcodeScanner;
    this.voucherQrScanTitle = voucherQrScanTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogVoucherQrScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true and parent is null, the addView call below throws, so a parent is
   * required in that case.
   */
  @NonNull
  public static DialogVoucherQrScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The scanner view is created here along with the rest of the tree. This binding does not
    // start or stop it.
    View root = inflater.inflate(R.layout.dialog_voucher_qr_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogVoucherQrScanBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.btnVoucherScanCancel;
      MaterialButton btnVoucherScanCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnVoucherScanCancel == null) {
        break missingId;
      }

      id = R.id.voucherBarcodeScanner;
      // The view under voucherBarcodeScanner must be a DecoratedBarcodeView or a subclass;
      // otherwise the assignment throws ClassCastException instead of breaking out.
      DecoratedBarcodeView voucherBarcodeScanner = ViewBindings.findChildViewById(rootView, id);
      if (voucherBarcodeScanner == null) {
        break missingId;
      }

      id = R.id.voucherQrScanTitle;
      TextView voucherQrScanTitle = ViewBindings.findChildViewById(rootView, id);
      if (voucherQrScanTitle == null) {
        break missingId;
      }

      return new DialogVoucherQrScanBinding((LinearLayout) rootView, btnVoucherScanCancel,
          voucherBarcodeScanner, voucherQrScanTitle);
    }
    // If the cancel button and the scanner are found but voucherQrScanTitle is not, id is
    // R.id.voucherQrScanTitle here, and the exception message ends with that resource's name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
