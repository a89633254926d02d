/*
 * Binds the printer-manager layout to five typed views: the back button, three action buttons and
 * a USB status text. inflate builds R.layout.activity_printer_manager and hands the root to bind.
 * bind resolves each view by id in a fixed order and constructs the binding only if every one is
 * present. A missing view ends the bind with a NullPointerException naming its resource id.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class ActivityPrinterManagerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final Button btnPrintList;

  @NonNull
  public final Button btnPrinterEdit;

  @NonNull
  public final Button btnUsbPrinter;

  @NonNull
  public final TextView usbStatus;

  private ActivityPrinterManagerBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack, @NonNull Button btnPrintList, @NonNull Button btnPrinterEdit,
      @NonNull Button btnUsbPrinter, @NonNull TextView usbStatus) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnPrintList = btnPrintList;
    this.btnPrinterEdit = btnPrinterEdit;
    this.btnUsbPrinter = btnUsbPrinter;
    this.usbStatus = usbStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPrinterManagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPrinterManagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attachment is left to the branch below, so the root
    // is never attached twice.
    View root = inflater.inflate(R.layout.activity_printer_manager, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPrinterManagerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Lookups run btnBack, btnPrintList, btnPrinterEdit, btnUsbPrinter, usbStatus. When several
    // views are missing, only the first in that order is reported and the rest are never searched.
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnPrintList;
      Button btnPrintList = ViewBindings.findChildViewById(rootView, id);
      if (btnPrintList == null) {
        break missingId;
      }

      id = R.id.btnPrinterEdit;
      Button btnPrinterEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnPrinterEdit == null) {
        break missingId;
      }

      id = R.id.btnUsbPrinter;
      Button btnUsbPrinter = ViewBindings.findChildViewById(rootView, id);
      if (btnUsbPrinter == null) {
        break missingId;
      }

      id = R.id.usbStatus;
      TextView usbStatus = ViewBindings.findChildViewById(rootView, id);
      if (usbStatus == null) {
        break missingId;
      }

      // Casting to LinearLayout fails with ClassCastException if the view handed to bind has
      // another root type.
      return new ActivityPrinterManagerBinding((LinearLayout) rootView, btnBack, btnPrintList,
          btnPrinterEdit, btnUsbPrinter, usbStatus);
    }
    // For example, a layout lacking only usbStatus passes the four button checks and breaks with
    // id = R.id.usbStatus, so the exception names usbStatus.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
