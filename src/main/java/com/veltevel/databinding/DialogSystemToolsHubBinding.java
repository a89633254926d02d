/*
 * Gives typed references to the views of the system tools hub dialog layout. Both inflate
 * overloads build a view tree from that layout and pass it to bind. bind looks up six required
 * children by id and creates the object only when every one is found. The result exposes those
 * children as public final fields and the root LinearLayout through getRoot, so each instance
 * stays tied to the one tree it was bound to.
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
 * The constructor is private, so instances come only from bind, and every field already refers to
 * a found view when a caller gets one.
 */
public final class DialogSystemToolsHubBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView adminDialogTitle;

  @NonNull
  public final MaterialCardView btnSystemToolsHubCashDrawer;

  @NonNull
  public final TextView btnSystemToolsHubCashDrawerSource;

  @NonNull
  public final MaterialCardView btnSystemToolsHubDevTools;

  @NonNull
  public final MaterialCardView btnSystemToolsHubInformation;

  @NonNull
  public final MaterialCardView btnSystemToolsHubManageData;

  /**
   * Stores the views exactly as bind found them and checks nothing itself, so the non-null promise
   * of the fields rests on bind.
   */
  private DialogSystemToolsHubBinding(@NonNull LinearLayout rootView,
      @NonNull TextView adminDialogTitle, @NonNull MaterialCardView btnSystemToolsHubCashDrawer,
      @NonNull TextView btnSystemToolsHubCashDrawerSource,
      @NonNull MaterialCardView btnSystemToolsHubDevTools,
      @NonNull MaterialCardView btnSystemToolsHubInformation,
      @NonNull MaterialCardView btnSystemToolsHubManageData) {
    this.rootView = rootView;
    this.adminDialogTitle = adminDialogTitle;
    this.btnSystemToolsHubCashDrawer = btnSystemToolsHubCashDrawer;
    this.btnSystemToolsHubCashDrawerSource = btnSystemToolsHubCashDrawerSource;
    this.btnSystemToolsHubDevTools = btnSystemToolsHubDevTools;
    this.btnSystemToolsHubInformation = btnSystemToolsHubInformation;
    this.btnSystemToolsHubManageData = btnSystemToolsHubManageData;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSystemToolsHubBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the returned tree is detached and the caller decides where it goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSystemToolsHubBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, because the attachment is left to the optional addView below;
    // the parent only lets the inflater build layout params for the root. When attachToParent is
    // true, parent must be non-null or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.dialog_system_tools_hub, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSystemToolsHubBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id still held in `id`.
    int id;
    missingId: {
      id = R.id.adminDialogTitle;
      // findChildViewById is generic, so the TextView type is enforced by a cast at this
      // assignment; a view with this id but of another class throws ClassCastException instead of
      // reaching the null check.
      TextView adminDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (adminDialogTitle == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsHubCashDrawer;
      MaterialCardView btnSystemToolsHubCashDrawer = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsHubCashDrawer == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsHubCashDrawerSource;
      TextView btnSystemToolsHubCashDrawerSource = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsHubCashDrawerSource == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsHubDevTools;
      MaterialCardView btnSystemToolsHubDevTools = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsHubDevTools == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsHubInformation;
      MaterialCardView btnSystemToolsHubInformation = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsHubInformation == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsHubManageData;
      MaterialCardView btnSystemToolsHubManageData = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsHubManageData == null) {
        break missingId;
      }

      // Reached only after all six lookups succeed. The cast assumes the layout root is a
      // LinearLayout; a tree with another root type throws ClassCastException here even though
      // every child was found.
      return new DialogSystemToolsHubBinding((LinearLayout) rootView, adminDialogTitle,
          btnSystemToolsHubCashDrawer, btnSystemToolsHubCashDrawerSource, btnSystemToolsHubDevTools,
          btnSystemToolsHubInformation, btnSystemToolsHubManageData);
    }
    // getResourceName gives a readable name such as "com.veltevel:id/adminDialogTitle" rather than
    // the raw integer id.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
