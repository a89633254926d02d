/*
 * Wraps the manage data dialog layout in an object that holds its title text and four card views
 * as non-null final fields. An inflate overload builds the tree and passes it to bind. bind finds
 * each required child by id and throws as soon as one is absent, so no partial object is ever
 * made. getRoot returns the LinearLayout at the top of that tree.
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

public final class DialogSystemToolsManageDataBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView adminDialogTitle;

  @NonNull
  public final MaterialCardView btnSystemToolsClearData;

  @NonNull
  public final MaterialCardView btnSystemToolsPrinterManager;

  @NonNull
  public final MaterialCardView btnSystemToolsSync;

  @NonNull
  public final MaterialCardView btnSystemToolsTillId;

  private DialogSystemToolsManageDataBinding(@NonNull LinearLayout rootView,
      @NonNull TextView adminDialogTitle, @NonNull MaterialCardView btnSystemToolsClearData,
      @NonNull MaterialCardView btnSystemToolsPrinterManager,
      @NonNull MaterialCardView btnSystemToolsSync,
      @NonNull MaterialCardView btnSystemToolsTillId) {
    this.rootView = rootView;
    this.adminDialogTitle = adminDialogTitle;
    this.btnSystemToolsClearData = btnSystemToolsClearData;
    this.btnSystemToolsPrinterManager = btnSystemToolsPrinterManager;
    this.btnSystemToolsSync = btnSystemToolsSync;
    this.btnSystemToolsTillId = btnSystemToolsTillId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSystemToolsManageDataBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached; the caller attaches the root itself where needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSystemToolsManageDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView separately keeps attachment optional, while the
    // parent still shapes the root's layout params. parent is required whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.dialog_system_tools_manage_data, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSystemToolsManageDataBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id still held in `id`.
    int id;
    missingId: {
      id = R.id.adminDialogTitle;
      TextView adminDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (adminDialogTitle == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsClearData;
      MaterialCardView btnSystemToolsClearData = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsClearData == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsPrinterManager;
      MaterialCardView btnSystemToolsPrinterManager = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsPrinterManager == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsSync;
      MaterialCardView btnSystemToolsSync = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsSync == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsTillId;
      // This is the last lookup, so getting past this check means all five views exist. If only
      // this card is absent, four searches succeed first and the message names
      // btnSystemToolsTillId.
      MaterialCardView btnSystemToolsTillId = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsTillId == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast with ClassCastException even though
      // every child lookup passed.
      return new DialogSystemToolsManageDataBinding((LinearLayout) rootView, adminDialogTitle,
          btnSystemToolsClearData, btnSystemToolsPrinterManager, btnSystemToolsSync,
          btnSystemToolsTillId);
    }
    // The message names the view, for example "com.veltevel:id/btnSystemToolsSync", not its
    // integer id.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
