/*
 * Holds typed references to the admin management dialog's views, built from the
 * dialog_admin_management layout so callers don't repeat id lookups. Callers either inflate, which
 * builds the view tree and hands its root to bind, or call bind directly on a tree that is already
 * inflated. bind looks up each required child by id in a fixed order and only then calls the
 * private constructor, so every public field of a built instance is non-null. When any child is
 * absent, no instance is built and a NullPointerException names the first id that was not found.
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

/**
 * Instances don't change after construction: every field is final and is set only by the private
 * constructor, which only bind calls.
 */
public final class DialogAdminManagementBinding implements ViewBinding {
  /**
   * The inflated top-level view, cast to LinearLayout by bind; getRoot hands it out for use as the
   * dialog's content.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView adminDialogTitle;

  @NonNull
  public final MaterialCardView btnAdminMgmtFindGateway;

  @NonNull
  public final MaterialCardView btnAdminMgmtKeySet;

  @NonNull
  public final MaterialCardView btnAdminMgmtMember;

  @NonNull
  public final MaterialCardView btnAdminMgmtPriceLevel;

  @NonNull
  public final MaterialCardView btnAdminMgmtProductImages;

  @NonNull
  public final TextView btnAdminMgmtProductImagesLabel;

  @NonNull
  public final MaterialCardView btnAdminMgmtReturn;

  @NonNull
  public final MaterialCardView btnAdminMgmtSystemTools;

  @NonNull
  public final MaterialCardView btnAdminMgmtTrainingMode;

  @NonNull
  public final TextView txtAdminMgmtKeySet;

  @NonNull
  public final TextView txtAdminMgmtReturn;

  @NonNull
  public final TextView txtAdminMgmtTrainingMode;

  /**
   * Stores views that bind has already checked; it checks nothing itself, which is why it is
   * private and reached only through bind.
   */
  private DialogAdminManagementBinding(@NonNull LinearLayout rootView,
      @NonNull TextView adminDialogTitle, @NonNull MaterialCardView btnAdminMgmtFindGateway,
      @NonNull MaterialCardView btnAdminMgmtKeySet, @NonNull MaterialCardView btnAdminMgmtMember,
      @NonNull MaterialCardView btnAdminMgmtPriceLevel,
      @NonNull MaterialCardView btnAdminMgmtProductImages,
      @NonNull TextView btnAdminMgmtProductImagesLabel,
      @NonNull MaterialCardView btnAdminMgmtReturn,
      @NonNull MaterialCardView btnAdminMgmtSystemTools,
      @NonNull MaterialCardView btnAdminMgmtTrainingMode, @NonNull TextView txtAdminMgmtKeySet,
      @NonNull TextView txtAdminMgmtReturn, @NonNull TextView txtAdminMgmtTrainingMode) {
    this.rootView = rootView;
    this.adminDialogTitle = adminDialogTitle;
    this.btnAdminMgmtFindGateway = btnAdminMgmtFindGateway;
    this.btnAdminMgmtKeySet = btnAdminMgmtKeySet;
    this.btnAdminMgmtMember = btnAdminMgmtMember;
    this.btnAdminMgmtPriceLevel = btnAdminMgmtPriceLevel;
    this.btnAdminMgmtProductImages = btnAdminMgmtProductImages;
    this.btnAdminMgmtProductImagesLabel = btnAdminMgmtProductImagesLabel;
    this.btnAdminMgmtReturn = btnAdminMgmtReturn;
    this.btnAdminMgmtSystemTools = btnAdminMgmtSystemTools;
    this.btnAdminMgmtTrainingMode = btnAdminMgmtTrainingMode;
    this.txtAdminMgmtKeySet = txtAdminMgmtKeySet;
    this.txtAdminMgmtReturn = txtAdminMgmtReturn;
    this.txtAdminMgmtTrainingMode = txtAdminMgmtTrainingMode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAdminManagementBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is attached
    // nowhere; the caller must add it somewhere, for example as a dialog's content view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAdminManagementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attachToParent is true: with true the inflater
    // would return parent instead of the new root, so bind would get the wrong view. parent, when
    // given, still supplies the root's layout params, and attaching is done by the explicit
    // addView below.
    View root = inflater.inflate(R.layout.dialog_admin_management, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, so parent must then be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAdminManagementBinding bind(@NonNull View rootView) {
    // Holds the id being looked up; after a break it still names the view that was not found, and
    // the message after the block relies on that.
    int id;
    // Each lookup sets id first and breaks out of this labelled block on null, skipping the return
    // and falling through to the throw. Lookups stop at the first missing view, so later ones are
    // never checked.
    missingId: {
      id = R.id.adminDialogTitle;
      TextView adminDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (adminDialogTitle == null) {
        break missingId;
      }

      id = R.id.btnAdminMgmtFindGateway;
      MaterialCardView btnAdminMgmtFindGateway = ViewBindings.findChildViewById(rootView, id);
      if (btnAdminMgmtFindGateway == null) {
        break missingId;
      }

      id = R.id.btnAdminMgmtKeySet;
      MaterialCardView btnAdminMgmtKeySet = ViewBindings.findChildViewById(rootView, id);
      if (btnAdminMgmtKeySet == null) {
        break missingId;
      }

      id = R.id.btnAdminMgmtMember;
      MaterialCardView btnAdminMgmtMember = ViewBindings.findChildViewById(rootView, id);
      if (btnAdminMgmtMember == null) {
        break missingId;
      }

      id = R.id.btnAdminMgmtPriceLevel;
      MaterialCardView btnAdminMgmtPriceLevel = ViewBindings.findChildViewById(rootView, id);
      if (btnAdminMgmtPriceLevel == null) {
        break missingId;
      }

      id = R.id.btnAdminMgmtProductImages;
      MaterialCardView btnAdminMgmtProductImages = ViewBindings.findChildViewById(rootView, id);
      if (btnAdminMgmtProductImages == null) {
        break missingId;
      }

      id = R.id.btnAdminMgmtProductImagesLabel;
      TextView btnAdminMgmtProductImagesLabel = ViewBindings.findChildViewById(rootView, id);
      if (btnAdminMgmtProductImagesLabel == null) {
        break missingId;
      }

      id = R.id.btnAdminMgmtReturn;
      MaterialCardView btnAdminMgmtReturn = ViewBindings.findChildViewById(rootView, id);
      if (btnAdminMgmtReturn == null) {
        break missingId;
      }

      id = R.id.btnAdminMgmtSystemTools;
      MaterialCardView btnAdminMgmtSystemTools = ViewBindings.findChildViewById(rootView, id);
      if (btnAdminMgmtSystemTools == null) {
        break missingId;
      }

      id = R.id.btnAdminMgmtTrainingMode;
      MaterialCardView btnAdminMgmtTrainingMode = ViewBindings.findChildViewById(rootView, id);
      if (btnAdminMgmtTrainingMode == null) {
        break missingId;
      }

      id = R.id.txtAdminMgmtKeySet;
      TextView txtAdminMgmtKeySet = ViewBindings.findChildViewById(rootView, id);
      if (txtAdminMgmtKeySet == null) {
        break missingId;
      }

      id = R.id.txtAdminMgmtReturn;
      TextView txtAdminMgmtReturn = ViewBindings.findChildViewById(rootView, id);
      if (txtAdminMgmtReturn == null) {
        break missingId;
      }

      id = R.id.txtAdminMgmtTrainingMode;
      TextView txtAdminMgmtTrainingMode = ViewBindings.findChildViewById(rootView, id);
      if (txtAdminMgmtTrainingMode == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeeded. The cast requires the layout's root to
      // be a LinearLayout; any other root type throws ClassCastException here instead of the
      // missing-view error.
      return new DialogAdminManagementBinding((LinearLayout) rootView, adminDialogTitle,
          btnAdminMgmtFindGateway, btnAdminMgmtKeySet, btnAdminMgmtMember, btnAdminMgmtPriceLevel,
          btnAdminMgmtProductImages, btnAdminMgmtProductImagesLabel, btnAdminMgmtReturn,
          btnAdminMgmtSystemTools, btnAdminMgmtTrainingMode, txtAdminMgmtKeySet,
          txtAdminMgmtReturn, txtAdminMgmtTrainingMode);
    }
    // Example: if btnAdminMgmtMember is absent, id still equals R.id.btnAdminMgmtMember, and
    // getResourceName turns it into a package:type/entry string ending in id/btnAdminMgmtMember,
    // which is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
