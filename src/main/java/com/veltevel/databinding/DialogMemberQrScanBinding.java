/*
 * Gives typed access to the dialog_member_qr_scan layout: a LinearLayout root with the
 * MaterialButton btnMemberScanCancel, a TextView and a DecoratedBarcodeView from the journeyapps
 * barcode scanner library. The inflate methods build the tree and pass its root to bind. bind
 * finds the three views by id and throws, naming the first missing one, if any is absent.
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

public final class DialogMemberQrScanBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnMemberScanCancel;

  @NonNull
  public final DecoratedBarcodeView memberBarcodeScanner;

  @NonNull
  public final TextView memberQrScanTitle;

  /**
   * Reached only from bind once all three views are found, so no field is null.
   */
  private DialogMemberQrScanBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnMemberScanCancel,
      @NonNull DecoratedBarcodeView memberBarcodeScanner, @NonNull TextView memberQrScanTitle) {
    this.rootView = rootView;
    this.btnMemberScanCancel = btnMemberScanCancel;
    this.memberBarcodeScanner = memberBarcodeScanner;
    this.memberQrScanTitle = memberQrScanTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMemberQrScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMemberQrScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the layout root itself; parent, if given, only
    // shapes its LayoutParams.
    View root = inflater.inflate(R.layout.dialog_member_qr_scan, parent, false);
    // parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMemberQrScanBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the first missing one can be named.
    int id;
    missingId: {
      id = R.id.btnMemberScanCancel;
      MaterialButton btnMemberScanCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnMemberScanCancel == null) {
        break missingId;
      }

      id = R.id.memberBarcodeScanner;
      // The result is cast to DecoratedBarcodeView at this assignment, so any other view class
      // under this id throws ClassCastException.
      DecoratedBarcodeView memberBarcodeScanner = ViewBindings.findChildViewById(rootView, id);
      if (memberBarcodeScanner == null) {
        break missingId;
      }

      id = R.id.memberQrScanTitle;
      TextView memberQrScanTitle = ViewBindings.findChildViewById(rootView, id);
      if (memberQrScanTitle == null) {
        break missingId;
      }

      return new DialogMemberQrScanBinding((LinearLayout) rootView, btnMemberScanCancel,
          memberBarcodeScanner, memberQrScanTitle);
    }
    // id still holds the id that failed, so the message names the first missing view in the order
    // btnMemberScanCancel, memberBarcodeScanner, memberQrScanTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
