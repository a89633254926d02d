/*
 * Binds the reports dialog's views from the dialog_admin_reports layout into final, typed fields.
 * inflate builds the view tree and passes its root to bind. bind resolves the title, six report
 * cards and the layoutNorwayCompliance container in a fixed order, and it builds an instance only
 * when all eight are found. A missing view ends the lookups and raises a NullPointerException
 * carrying that view's resource name, so a partly bound instance never exists.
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
import com.google.android.material.card.MaterialCardView;

public final class DialogAdminReportsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView adminDialogTitle;

  @NonNull
  public final MaterialCardView btnAdminReportsOnlineOrders;

  @NonNull
  public final MaterialCardView btnAdminReportsRsaPublicPem;

  @NonNull
  public final MaterialCardView btnAdminReportsSaftExport;

  @NonNull
  public final MaterialCardView btnAdminReportsTransactions;

  @NonNull
  public final MaterialCardView btnAdminReportsXReport;

  @NonNull
  public final MaterialCardView btnAdminReportsZReport;

  /**
   * Typed as LinearLayout, unlike the card fields. The lookup in bind assigns to the same type, so
   * the layout element must be a LinearLayout or a subclass, or that assignment throws
   * ClassCastException.
   */
  @NonNull
  public final LinearLayout layoutNorwayCompliance;

  /**
   * Takes only views that bind has already found; it does no checking of its own.
   */
  private DialogAdminReportsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView adminDialogTitle, @NonNull MaterialCardView btnAdminReportsOnlineOrders,
      @NonNull MaterialCardView btnAdminReportsRsaPublicPem,
      @NonNull MaterialCardView btnAdminReportsSaftExport,
      @NonNull MaterialCardView btnAdminReportsTransactions,
      @NonNull MaterialCardView btnAdminReportsXReport,
      @NonNull MaterialCardView btnAdminReportsZReport,
      @NonNull LinearLayout layoutNorwayCompliance) {
    this.rootView = rootView;
    this.adminDialogTitle = adminDialogTitle;
    this.btnAdminReportsOnlineOrders = btnAdminReportsOnlineOrders;
    this.btnAdminReportsRsaPublicPem = btnAdminReportsRsaPublicPem;
    this.btnAdminReportsSaftExport = btnAdminReportsSaftExport;
    this.btnAdminReportsTransactions = btnAdminReportsTransactions;
    this.btnAdminReportsXReport = btnAdminReportsXReport;
    this.btnAdminReportsZReport = btnAdminReportsZReport;
    this.layoutNorwayCompliance = layoutNorwayCompliance;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAdminReportsBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent. The returned root is detached and has no
    // container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAdminReportsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the inflater returns the new root rather than parent. parent, when given,
    // only supplies layout params until the addView below attaches the root.
    View root = inflater.inflate(R.layout.dialog_admin_reports, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAdminReportsBinding bind(@NonNull View rootView) {
    // Tracks the id being resolved, so the code after the labelled block can report which view was
    // missing.
    int id;
    missingId: {
      // Lookups run in field order. On the first null the break skips everything up to the block's
      // closing brace, including the return.
      id = R.id.adminDialogTitle;
      TextView adminDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (adminDialogTitle == null) {
        break missingId;
      }

      id = R.id.btnAdminReportsOnlineOrders;
      MaterialCardView btnAdminReportsOnlineOrders = ViewBindings.findChildViewById(rootView, id);
      if (btnAdminReportsOnlineOrders == null) {
        break missingId;
      }

      id = R.id.btnAdminReportsRsaPublicPem;
      MaterialCardView btnAdminReportsRsaPublicPem = ViewBindings.findChildViewById(rootView, id);
      if (btnAdminReportsRsaPublicPem == null) {
        break missingId;
      }

      id = R.id.btnAdminReportsSaftExport;
      MaterialCardView btnAdminReportsSaftExport = ViewBindings.findChildViewById(rootView, id);
      if (btnAdminReportsSaftExport == null) {
        break missingId;
      }

      id = R.id.btnAdminReportsTransactions;
      MaterialCardView btnAdminReportsTransactions = ViewBindings.findChildViewById(rootView, id);
      if (btnAdminReportsTransactions == null) {
        break missingId;
      }

      id = R.id.btnAdminReportsXReport;
      MaterialCardView btnAdminReportsXReport = ViewBindings.findChildViewById(rootView, id);
      if (btnAdminReportsXReport == null) {
        break missingId;
      }

      id = R.id.btnAdminReportsZReport;
      MaterialCardView btnAdminReportsZReport = ViewBindings.findChildViewById(rootView, id);
      if (btnAdminReportsZReport == null) {
        break missingId;
      }

      id = R.id.layoutNorwayCompliance;
      LinearLayout layoutNorwayCompliance = ViewBindings.findChildViewById(rootView, id);
      if (layoutNorwayCompliance == null) {
        break missingId;
      }

      // All eight lookups succeeded by this point. rootView must be a LinearLayout for this cast
      // to pass.
      return new DialogAdminReportsBinding((LinearLayout) rootView, adminDialogTitle,
          btnAdminReportsOnlineOrders, btnAdminReportsRsaPublicPem, btnAdminReportsSaftExport,
          btnAdminReportsTransactions, btnAdminReportsXReport, btnAdminReportsZReport,
          layoutNorwayCompliance);
    }
    // Example: a layout lacking btnAdminReportsZReport passes the first seven checks and breaks
    // with id set to R.id.btnAdminReportsZReport. The message then ends with that entry's resource
    // name, of the form package:id/btnAdminReportsZReport.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
