/*
 * Gives typed access to the six required views of the dialog_find_gateway layout: two buttons, a
 * ProgressBar, a LinearLayout and two TextViews. inflate builds the tree and calls bind, which
 * finds each view by id and builds the binding only if all six exist, otherwise throwing with the
 * first missing id's name. The root must be a ScrollView rather than a LinearLayout.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class DialogFindGatewayBinding implements ViewBinding {
  /**
   * Typed ScrollView to match the cast in bind, so getRoot hands callers a ScrollView without a
   * cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnDiagnosisClose;

  @NonNull
  public final Button btnPaymentOk;

  @NonNull
  public final ProgressBar findGatewayProgress;

  @NonNull
  public final LinearLayout findGatewayResults;

  @NonNull
  public final TextView findGatewaySubtitle;

  @NonNull
  public final TextView paymentDialogTitle;

  /**
   * Private; reached only from bind once every view has been found, so every public field is
   * non-null for the life of the binding.
   */
  private DialogFindGatewayBinding(@NonNull ScrollView rootView,
      @NonNull Button btnDiagnosisClose, @NonNull Button btnPaymentOk,
      @NonNull ProgressBar findGatewayProgress, @NonNull LinearLayout findGatewayResults,
      @NonNull TextView findGatewaySubtitle, @NonNull TextView paymentDialogTitle) {
    this.rootView = rootView;
    this.btnDiagnosisClose = btnDiagnosisClose;
    this.btnPaymentOk = btnPaymentOk;
    this.findGatewayProgress = findGatewayProgress;
    this.findGatewayResults = findGatewayResults;
    this.findGatewaySubtitle = findGatewaySubtitle;
    this.paymentDialogTitle = paymentDialogTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFindGatewayBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent nothing is attached and the root's layout_ attributes get no container;
    // the caller places getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFindGatewayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes inflate return the layout's ScrollView root instead of parent, which is the view
    // bind needs for its cast.
    View root = inflater.inflate(R.layout.dialog_find_gateway, parent, false);
    if (attachToParent) {
      // attachToParent = true with a null parent throws NullPointerException on this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFindGatewayBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups run in this order, and id is set before each one. Example: if findGatewayProgress is
    // missing, both buttons resolve, the break leaves id = R.id.findGatewayProgress, and the
    // remaining three views are never checked.
    missingId: {
      id = R.id.btnDiagnosisClose;
      Button btnDiagnosisClose = ViewBindings.findChildViewById(rootView, id);
      if (btnDiagnosisClose == null) {
        break missingId;
      }

      id = R.id.btnPaymentOk;
      Button btnPaymentOk = ViewBindings.findChildViewById(rootView, id);
      if (btnPaymentOk == null) {
        break missingId;
      }

      id = R.id.findGatewayProgress;
      ProgressBar findGatewayProgress = ViewBindings.findChildViewById(rootView, id);
      if (findGatewayProgress == null) {
        break missingId;
      }

      id = R.id.findGatewayResults;
      LinearLayout findGatewayResults = ViewBindings.findChildViewById(rootView, id);
      if (findGatewayResults == null) {
        break missingId;
      }

      id = R.id.findGatewaySubtitle;
      TextView findGatewaySubtitle = ViewBindings.findChildViewById(rootView, id);
      if (findGatewaySubtitle == null) {
        break missingId;
      }

      id = R.id.paymentDialogTitle;
      TextView paymentDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (paymentDialogTitle == null) {
        break missingId;
      }

      // Casting to ScrollView throws ClassCastException if the layout's root is any other view
      // type.
      return new DialogFindGatewayBinding((ScrollView) rootView, btnDiagnosisClose, btnPaymentOk,
          findGatewayProgress, findGatewayResults, findGatewaySubtitle, paymentDialogTitle);
    }
    // Converts the failing int id into its package:type/entry resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
