/*
 * Wraps an inflated dialog_system_tools layout and hands its root and 27 named child views to
 * callers as final fields, so the views are looked up once instead of on each use. Control runs
 * from either inflate overload through LayoutInflater, then optionally into the parent, then into
 * bind, which can also be called directly on a view that is already inflated. bind looks the views
 * up in a fixed order and builds the instance only when all of them are found. The first lookup
 * that fails ends the search and throws a NullPointerException naming that view. Apart from these
 * view references, an instance holds no state.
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
 * Instances exist only through bind, so holding one means each of the 18 MaterialCardView and 9
 * TextView fields was found under the root.
 */
public final class DialogSystemToolsBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot with the ScrollView type, since bind casts the root to
   * ScrollView before storing it.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field is final and set once in the constructor, so a binding keeps pointing at the
   * views it was built from even if the layout is inflated again elsewhere.
   */
  @NonNull
  public final MaterialCardView btnSystemToolsBack;

  @NonNull
  public final MaterialCardView btnSystemToolsButtonPage;

  /**
   * The TextView fields are stored apart from the cards they sit beside, so a caller can change
   * their text without searching inside a card.
   */
  @NonNull
  public final TextView btnSystemToolsButtonPageLabel;

  @NonNull
  public final MaterialCardView btnSystemToolsClearData;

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

  @NonNull
  public final MaterialCardView btnSystemToolsNetwork;

  @NonNull
  public final MaterialCardView btnSystemToolsOrientation;

  @NonNull
  public final TextView btnSystemToolsOrientationLabel;

  @NonNull
  public final MaterialCardView btnSystemToolsPrinterManager;

  @NonNull
  public final MaterialCardView btnSystemToolsProductPics;

  @NonNull
  public final TextView btnSystemToolsProductPicsLabel;

  @NonNull
  public final MaterialCardView btnSystemToolsReceipt;

  @NonNull
  public final MaterialCardView btnSystemToolsSync;

  @NonNull
  public final MaterialCardView btnSystemToolsTillConfig;

  /**
   * The TillConfig card has two separate text fields, a subtitle and a title, and bind checks each
   * one on its own.
   */
  @NonNull
  public final TextView btnSystemToolsTillConfigSubtitle;

  @NonNull
  public final TextView btnSystemToolsTillConfigTitle;

  @NonNull
  public final MaterialCardView btnSystemToolsTillId;

  @NonNull
  public final MaterialCardView btnSystemToolsVerboseLogs;

  @NonNull
  public final TextView btnSystemToolsVerboseLogsLabel;

  @NonNull
  public final MaterialCardView btnSystemToolsViewLogs;

  /**
   * Private, so the null checks in bind are the only way in; its parameter order must match the
   * argument list in bind, and adding a view needs a field, a parameter, an assignment, a lookup
   * and an argument here.
   */
  private DialogSystemToolsBinding(@NonNull ScrollView rootView,
      @NonNull MaterialCardView btnSystemToolsBack,
      @NonNull MaterialCardView btnSystemToolsButtonPage,
      @NonNull TextView btnSystemToolsButtonPageLabel,
      @NonNull MaterialCardView btnSystemToolsClearData,
      @NonNull MaterialCardView btnSystemToolsCollectPhone,
      @NonNull TextView btnSystemToolsCollectPhoneLabel,
      @NonNull MaterialCardView btnSystemToolsCollectQr,
      @NonNull TextView btnSystemToolsCollectQrLabel,
      @NonNull MaterialCardView btnSystemToolsGrid,
      @NonNull MaterialCardView btnSystemToolsLocalApi,
      @NonNull MaterialCardView btnSystemToolsLowImpactImages,
      @NonNull TextView btnSystemToolsLowImpactImagesLabel,
      @NonNull MaterialCardView btnSystemToolsNetwork,
      @NonNull MaterialCardView btnSystemToolsOrientation,
      @NonNull TextView btnSystemToolsOrientationLabel,
      @NonNull MaterialCardView btnSystemToolsPrinterManager,
      @NonNull MaterialCardView btnSystemToolsProductPics,
      @NonNull TextView btnSystemToolsProductPicsLabel,
      @NonNull MaterialCardView btnSystemToolsReceipt,
      @NonNull MaterialCardView btnSystemToolsSync,
      @NonNull MaterialCardView btnSystemToolsTillConfig,
      @NonNull TextView btnSystemToolsTillConfigSubtitle,
      @NonNull TextView btnSystemToolsTillConfigTitle,
      @NonNull MaterialCardView btnSystemToolsTillId,
      @NonNull MaterialCardView btnSystemToolsVerboseLogs,
      @NonNull TextView btnSystemToolsVerboseLogsLabel,
      @NonNull MaterialCardView btnSystemToolsViewLogs) {
    this.rootView = rootView;
    this.btnSystemToolsBack = btnSystemToolsBack;
    this.btnSystemToolsButtonPage = btnSystemToolsButtonPage;
    this.btnSystemToolsButtonPageLabel = btnSystemToolsButtonPageLabel;
    this.btnSystemToolsClearData = btnSystemToolsClearData;
    this.btnSystemToolsCollectPhone = btnSystemToolsCollectPhone;
    this.btnSystemToolsCollectPhoneLabel = btnSystemToolsCollectPhoneLabel;
    this.btnSystemToolsCollectQr = btnSystemToolsCollectQr;
    this.btnSystemToolsCollectQrLabel = btnSystemToolsCollectQrLabel;
    this.btnSystemToolsGrid = btnSystemToolsGrid;
    this.btnSystemToolsLocalApi = btnSystemToolsLocalApi;
    this.btnSystemToolsLowImpactImages = btnSystemToolsLowImpactImages;
    this.btnSystemToolsLowImpactImagesLabel = btnSystemToolsLowImpactImagesLabel;
    this.btnSystemToolsNetwork = btnSystemToolsNetwork;
    this.btnSystemToolsOrientation = btnSystemToolsOrientation;
    this.btnSystemToolsOrientationLabel = btnSystemToolsOrientationLabel;
    this.btnSystemToolsPrinterManager = btnSystemToolsPrinterManager;
    this.btnSystemToolsProductPics = btnSystemToolsProductPics;
    this.btnSystemToolsProductPicsLabel = btnSystemToolsProductPicsLabel;
    this.btnSystemToolsReceipt = btnSystemToolsReceipt;
    this.btnSystemToolsSync = btnSystemToolsSync;
    this.btnSystemToolsTillConfig = btnSystemToolsTillConfig;
    this.btnSystemToolsTillConfigSubtitle = btnSystemToolsTillConfigSubtitle;
    this.btnSystemToolsTillConfigTitle = btnSystemToolsTillConfigTitle;
    this.btnSystemToolsTillId = btnSystemToolsTillId;
    this.btnSystemToolsVerboseLogs = btnSystemToolsVerboseLogs;
    this.btnSystemToolsVerboseLogsLabel = btnSystemToolsVerboseLogsLabel;
    this.btnSystemToolsViewLogs = btnSystemToolsViewLogs;
  }

  /**
   * Returns the same ScrollView that bind received, which lets generic ViewBinding code get the
   * view to show.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * With no parent, LayoutInflater ignores the root's layout_ attributes from the XML, so the
   * caller sets layout params if they matter.
   */
  @NonNull
  public static DialogSystemToolsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSystemToolsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for its LayoutParams, and attachToParent is false, so the inflater
    // does not add the view; adding it here instead keeps both overloads on the same path into
    // bind.
    View root = inflater.inflate(R.layout.dialog_system_tools, parent, false);
    if (attachToParent) {
      // A non-null parent is required when attachToParent is true; with a null parent this call
      // throws. The view is added before bind runs, so if a lookup then fails the root is already
      // inside the parent.
      parent.addView(root);
    }
    // bind does all the lookups, so inflate adds nothing beyond creating and optionally attaching
    // the root.
    return bind(root);
  }

  /**
   * Works on any view inflated from this layout, for example one a dialog builder already
   * inflated, and throws instead of returning a binding with empty fields.
   */
  @NonNull
  public static DialogSystemToolsBinding bind(@NonNull View rootView) {
    // Holds the id being looked up so the error can name the missing view.
    int id;
    // A labelled block stands in for a goto: each null lookup breaks to the code after the block,
    // and the success path returns from inside it, so the lines after the block run only on a
    // miss.
    missingId: {
      // The order of the lookups decides which view is reported. If both btnSystemToolsSync and
      // btnSystemToolsViewLogs were missing, the Sync lookup fails first and the message names
      // only Sync.
      id = R.id.btnSystemToolsBack;
      // findChildViewById returns null when no view with this id is found under rootView, which is
      // the only case this check catches. A view with the right id but the wrong class would fail
      // with a ClassCastException at this assignment instead.
      MaterialCardView btnSystemToolsBack = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsBack == null) {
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

      id = R.id.btnSystemToolsClearData;
      MaterialCardView btnSystemToolsClearData = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsClearData == null) {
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

      id = R.id.btnSystemToolsNetwork;
      MaterialCardView btnSystemToolsNetwork = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsNetwork == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsOrientation;
      MaterialCardView btnSystemToolsOrientation = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsOrientation == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsOrientationLabel;
      TextView btnSystemToolsOrientationLabel = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsOrientationLabel == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsPrinterManager;
      MaterialCardView btnSystemToolsPrinterManager = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsPrinterManager == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsProductPics;
      MaterialCardView btnSystemToolsProductPics = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsProductPics == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsProductPicsLabel;
      TextView btnSystemToolsProductPicsLabel = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsProductPicsLabel == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsReceipt;
      MaterialCardView btnSystemToolsReceipt = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsReceipt == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsSync;
      MaterialCardView btnSystemToolsSync = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsSync == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsTillConfig;
      MaterialCardView btnSystemToolsTillConfig = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsTillConfig == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsTillConfigSubtitle;
      TextView btnSystemToolsTillConfigSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsTillConfigSubtitle == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsTillConfigTitle;
      TextView btnSystemToolsTillConfigTitle = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsTillConfigTitle == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsTillId;
      MaterialCardView btnSystemToolsTillId = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsTillId == null) {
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

      // This is the last of the 27 lookups, so getting past it means every field the constructor
      // needs is non-null.
      id = R.id.btnSystemToolsViewLogs;
      MaterialCardView btnSystemToolsViewLogs = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsViewLogs == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ScrollView; any other root type throws a
      // ClassCastException here rather than the missing-view error.
      return new DialogSystemToolsBinding((ScrollView) rootView, btnSystemToolsBack,
          btnSystemToolsButtonPage, btnSystemToolsButtonPageLabel, btnSystemToolsClearData,
          btnSystemToolsCollectPhone, btnSystemToolsCollectPhoneLabel, btnSystemToolsCollectQr,
          btnSystemToolsCollectQrLabel, btnSystemToolsGrid, btnSystemToolsLocalApi,
          btnSystemToolsLowImpactImages, btnSystemToolsLowImpactImagesLabel, btnSystemToolsNetwork,
          btnSystemToolsOrientation, btnSystemToolsOrientationLabel, btnSystemToolsPrinterManager,
          btnSystemToolsProductPics, btnSystemToolsProductPicsLabel, btnSystemToolsReceipt,
          btnSystemToolsSync, btnSystemToolsTillConfig, btnSystemToolsTillConfigSubtitle,
          btnSystemToolsTillConfigTitle, btnSystemToolsTillId, btnSystemToolsVerboseLogs,
          btnSystemToolsVerboseLogsLabel, btnSystemToolsViewLogs);
    }
    // Turns the numeric id into its package:type/name form so the message names the view, e.g.
    // "Missing required view with ID: com.veltevel:id/btnSystemToolsSync". Throwing means a caller
    // never receives a partly bound dialog.
    String missingId = rootView.getResources().getResourceName(id);
    // getResourceName resolves through rootView's Resources, so the id must belong to resources
    // reachable from that view's context; ids taken from this package's R meet that.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
