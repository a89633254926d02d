/*
 * Wraps the dialog_network_diagnosis layout. It inflates the layout, finds its six required child
 * views by id and keeps them in final fields, so callers can reach each view without looking it up
 * again. Both inflate overloads end in bind, and bind can also be called directly on a view tree
 * inflated elsewhere. bind either returns a fully populated object or throws, so no field is null
 * once construction has succeeded.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class DialogNetworkDiagnosisBinding implements ViewBinding {
  /**
   * Root of the layout, returned by getRoot. bind casts it to ScrollView, so the layout's top
   * element must be a ScrollView or binding ends in a ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnDeepDive;

  @NonNull
  public final Button btnDiagnosisClose;

  @NonNull
  public final Button btnScanPrinters;

  @NonNull
  public final TextView diagnosisProgress;

  @NonNull
  public final LinearLayout diagnosisResults;

  @NonNull
  public final TextView paymentDialogTitle;

  private DialogNetworkDiagnosisBinding(@NonNull ScrollView rootView, @NonNull Button btnDeepDive,
      @NonNull Button btnDiagnosisClose, @NonNull Button btnScanPrinters,
      @NonNull TextView diagnosisProgress, @NonNull LinearLayout diagnosisResults,
      @NonNull TextView paymentDialogTitle) {
    this.rootView = rootView;
    this.btnDeepDive = btnDeepDive;
    this.btnDiagnosisClose = btnDiagnosisClose;
    this.btnScanPrinters = btnScanPrinters;
    this.diagnosisProgress = diagnosisProgress;
    this.diagnosisResults = diagnosisResults;
    this.paymentDialogTitle = paymentDialogTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNetworkDiagnosisBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout parameters from a container and is not
    // attached. The caller must place getRoot into a dialog or view itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogNetworkDiagnosisBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent but asking for no attachment lets the inflater build layout parameters that
    // fit parent, and the attaching is then done explicitly below. When attachToParent is true,
    // parent must not be null, or addView throws.
    View root = inflater.inflate(R.layout.dialog_network_diagnosis, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogNetworkDiagnosisBinding bind(@NonNull View rootView) {
    // id always holds the id of the lookup in progress, so when a lookup fails and control breaks
    // out of the block, the message below can name exactly that view.
    int id;
    missingId: {
      id = R.id.btnDeepDive;
      // findChildViewById returns null rather than throwing when no view under rootView has the
      // id. The check after each lookup turns that null into a jump out of missingId, and the
      // remaining lookups are skipped.
      Button btnDeepDive = ViewBindings.findChildViewById(rootView, id);
      if (btnDeepDive == null) {
        break missingId;
      }

      id = R.id.btnDiagnosisClose;
      Button btnDiagnosisClose = ViewBindings.findChildViewById(rootView, id);
      if (btnDiagnosisClose == null) {
        break missingId;
      }

      id = R.id.btnScanPrinters;
      Button btnScanPrinters = ViewBindings.findChildViewById(rootView, id);
      if (btnScanPrinters == null) {
        break missingId;
      }

      id = R.id.diagnosisProgress;
      TextView diagnosisProgress = ViewBindings.findChildViewById(rootView, id);
      if (diagnosisProgress == null) {
        break missingId;
      }

      id = R.id.diagnosisResults;
      LinearLayout diagnosisResults = ViewBindings.findChildViewById(rootView, id);
      if (diagnosisResults == null) {
        break missingId;
      }

      id = R.id.paymentDialogTitle;
      TextView paymentDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (paymentDialogTitle == null) {
        break missingId;
      }

      return new DialogNetworkDiagnosisBinding((ScrollView) rootView, btnDeepDive,
          btnDiagnosisClose, btnScanPrinters, diagnosisProgress, diagnosisResults,
          paymentDialogTitle);
    }
    // Example: if btnDeepDive is found but btnDiagnosisClose is not, id still equals
    // R.id.btnDiagnosisClose here, and getResourceName turns it into its full package:type/name
    // form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
