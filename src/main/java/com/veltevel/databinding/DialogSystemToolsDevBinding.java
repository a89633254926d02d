/*
 * Binds the dialog_system_tools_dev layout to 17 named child views plus its ScrollView root, in
 * the same way DialogSystemToolsBinding binds its own layout. The two inflate overloads create the
 * root and pass it to bind, which looks up each view in a fixed order and throws a
 * NullPointerException naming the first one missing. Many field names match those in
 * DialogSystemToolsBinding and resolve to the same R.id constants, but the two classes are
 * separate types with different view sets. Only this class has adminDialogTitle,
 * btnSystemToolsNearpaySoftPos and btnSystemToolsPositiveApp2App, and it lacks cards such as Back,
 * ClearData, Network and Sync.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;
import com.google.android.material.card.MaterialCardView;

/**
 * Code that handles both dialogs cannot treat this class and DialogSystemToolsBinding as one type,
 * because they share no members beyond ViewBinding.getRoot.
 */
public final class DialogSystemToolsDevBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Unlike the other fields here, adminDialogTitle does not use the btnSystemTools prefix, but
   * bind requires it just the same.
   */
  @NonNull
  public final TextView adminDialogTitle;

  @NonNull
  public final MaterialCardView btnSystemToolsButtonPage;

  @NonNull
  public final TextView btnSystemToolsButtonPageLabel;

  @NonNull
  public final MaterialCardView btnSystemToolsCollectPhone;

  @NonNull
  public final TextView btnSystemToolsCollectPhoneLabel;

  @NonNull
  public final MaterialCardView btnSystemToolsCollectQr;

  @NonNull
  public final TextView btnSystemToolsCollectQrLabel;

  @NonNull
  public final MaterialCardView btnSystemToolsGrid;

  @NonNull
  public final MaterialCardView btnSystemToolsLocalApi;

  @NonNull
  public final MaterialCardView btnSystemToolsLowImpactImages;

  @NonNull
  public final TextView btnSystemToolsLowImpactImagesLabel;

  /**
   * These two cards have no fields in DialogSystemToolsBinding, so code reaching them must hold
   * this binding type.
   */
  @NonNull
  public final MaterialCardView btnSystemToolsNearpaySoftPos;

  @NonNull
  public final MaterialCardView btnSystemToolsPositiveApp2App;

  @NonNull
  public final MaterialCardView btnSystemToolsPrinterManager;

  @NonNull
  public final MaterialCardView btnSystemToolsVerboseLogs;

  @NonNull
  public final TextView btnSystemToolsVerboseLogsLabel;

  @NonNull
  public final MaterialCardView btnSystemToolsViewLogs;

  /**
   * Private so bind's checks come first; the parameters, assignments and the argument list in bind
   * must stay in the same order.
   */
  private DialogSystemToolsDevBinding(@NonNull ScrollView rootView,
      @NonNull TextView adminDialogTitle, @NonNull MaterialCardView btnSystemToolsButtonPage,
      @NonNull TextView btnSystemToolsButtonPageLabel,
      @NonNull MaterialCardView btnSystemToolsCollectPhone,
      @NonNull TextView btnSystemToolsCollectPhoneLabel,
      @NonNull MaterialCardView btnSystemToolsCollectQr,
      @NonNull TextView btnSystemToolsCollectQrLabel, @NonNull MaterialCardView btnSystemToolsGrid,
      @NonNull MaterialCardView btnSystemToolsLocalApi,
      @NonNull MaterialCardView btnSystemToolsLowImpactImages,
      @NonNull TextView btnSystemToolsLowImpactImagesLabel,
      @NonNull MaterialCardView btnSystemToolsNearpaySoftPos,
      @NonNull MaterialCardView btnSystemToolsPositiveApp2App,
      @NonNull MaterialCardView btnSystemToolsPrinterManager,
      @NonNull MaterialCardView btnSystemToolsVerboseLogs,
      @NonNull TextView btnSystemToolsVerboseLogsLabel,
      @NonNull MaterialCardView btnSystemToolsViewLogs) {
    this.rootView = rootView;
    this.adminDialogTitle = adminDialogTitle;
    this.btnSystemToolsButtonPage = btnSystemToolsButtonPage;
    this.btnSystemToolsButtonPageLabel = btnSystemToolsButtonPageLabel;
    this.btnSystemToolsCollectPhone = btnSystemToolsCollectPhone;
    this.btnSystemToolsCollectPhoneLabel = btnSystemToolsCollectPhoneLabel;
    this.btnSystemToolsCollectQr = btnSystemToolsCollectQr;
    this.btnSystemToolsCollectQrLabel = btnSystemToolsCollectQrLabel;
    this.btnSystemToolsGrid = btnSystemToolsGrid;
    this.btnSystemToolsLocalApi = btnSystemToolsLocalApi;
    this.btnSystemToolsLowImpactImages = btnSystemToolsLowImpactImages;
    this.btnSystemToolsLowImpactImagesLabel = btnSystemToolsLowImpactImagesLabel;
    this.btnSystemToolsNearpaySoftPos = btnSystemToolsNearpaySoftPos;
    this.btnSystemToolsPositiveApp2App = btnSystemToolsPositiveApp2App;
    this.btnSystemToolsPrinterManager = btnSystemToolsPrinterManager;
    this.btnSystemToolsVerboseLogs = btnSystemToolsVerboseLogs;
    this.btnSystemToolsVerboseLogsLabel = btnSystemToolsVerboseLogsLabel;
    this.btnSystemToolsViewLogs = btnSystemToolsViewLogs;
  }

  /**
   * Returns the ScrollView that bind cast and stored.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSystemToolsDevBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes from the XML are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSystemToolsDevBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies LayoutParams only; attaching, if asked for, happens just below and
    // before the lookups.
    View root = inflater.inflate(R.layout.dialog_system_tools_dev, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true; the root stays attached even if bind
      // then throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSystemToolsDevBinding bind(@NonNull View rootView) {
    // Holds the id being looked up so the error can name the missing view.
    int id;
    // Reaching the code after this block means a lookup returned null, and id still holds that
    // lookup's id.
    missingId: {
      // Checked first, so a layout missing both the title and a card reports only the title.
      id = R.id.adminDialogTitle;
      TextView adminDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (adminDialogTitle == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsButtonPage;
      MaterialCardView btnSystemToolsButtonPage = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsButtonPage == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsButtonPageLabel;
      TextView btnSystemToolsButtonPageLabel = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsButtonPageLabel == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsCollectPhone;
      MaterialCardView btnSystemToolsCollectPhone = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsCollectPhone == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsCollectPhoneLabel;
      TextView btnSystemToolsCollectPhoneLabel = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsCollectPhoneLabel == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsCollectQr;
      MaterialCardView btnSystemToolsCollectQr = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsCollectQr == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsCollectQrLabel;
      TextView btnSystemToolsCollectQrLabel = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsCollectQrLabel == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsGrid;
      MaterialCardView btnSystemToolsGrid = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsGrid == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsLocalApi;
      MaterialCardView btnSystemToolsLocalApi = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsLocalApi == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsLowImpactImages;
      MaterialCardView btnSystemToolsLowImpactImages = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsLowImpactImages == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsLowImpactImagesLabel;
      TextView btnSystemToolsLowImpactImagesLabel = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsLowImpactImagesLabel == null) {
        break missingId;
      }

      // Checked after LowImpactImagesLabel and before PositiveApp2App, which decides which of them
      // is named when several are absent.
      id = R.id.btnSystemToolsNearpaySoftPos;
      MaterialCardView btnSystemToolsNearpaySoftPos = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsNearpaySoftPos == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsPositiveApp2App;
      MaterialCardView btnSystemToolsPositiveApp2App = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsPositiveApp2App == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsPrinterManager;
      MaterialCardView btnSystemToolsPrinterManager = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsPrinterManager == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsVerboseLogs;
      MaterialCardView btnSystemToolsVerboseLogs = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsVerboseLogs == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsVerboseLogsLabel;
      TextView btnSystemToolsVerboseLogsLabel = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsVerboseLogsLabel == null) {
        break missingId;
      }

      // The last of the 17 lookups, so past this check every constructor argument is non-null.
      id = R.id.btnSystemToolsViewLogs;
      MaterialCardView btnSystemToolsViewLogs = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsViewLogs == null) {
        break missingId;
      }

      // Throws a ClassCastException rather than the missing-view error if the layout root is not a
      // ScrollView.
      return new DialogSystemToolsDevBinding((ScrollView) rootView, adminDialogTitle,
          btnSystemToolsButtonPage, btnSystemToolsButtonPageLabel, btnSystemToolsCollectPhone,
          btnSystemToolsCollectPhoneLabel, btnSystemToolsCollectQr, btnSystemToolsCollectQrLabel,
          btnSystemToolsGrid, btnSystemToolsLocalApi, btnSystemToolsLowImpactImages,
          btnSystemToolsLowImpactImagesLabel, btnSystemToolsNearpaySoftPos,
          btnSystemToolsPositiveApp2App, btnSystemToolsPrinterManager, btnSystemToolsVerboseLogs,
          btnSystemToolsVerboseLogsLabel, btnSystemToolsViewLogs);
    }
    // Names the missing view by its resource name, e.g. "com.veltevel:id/adminDialogTitle", rather
    // than its numeric id.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception type is NullPointerException, not a resources error, so callers catching it
    // see the same failure as from DialogSystemToolsBinding.bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
