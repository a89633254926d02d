/*
 * Binds the include_admin_dialog_footer layout, a LinearLayout holding two MaterialCardViews named
 * btnAdminBack and btnAdminDone, to final fields. bind resolves the back card, then the done card.
 * It constructs the binding only if both exist, and otherwise throws naming the missing one.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;
import com.google.android.material.card.MaterialCardView;

public final class IncludeAdminDialogFooterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView btnAdminBack;

  @NonNull
  public final MaterialCardView btnAdminDone;

  private IncludeAdminDialogFooterBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCardView btnAdminBack, @NonNull MaterialCardView btnAdminDone) {
    this.rootView = rootView;
    this.btnAdminBack = btnAdminBack;
    this.btnAdminDone = btnAdminDone;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeAdminDialogFooterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must not be null. Otherwise the inflater reads parent only
   * for layout parameters.
   */
  @NonNull
  public static IncludeAdminDialogFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.include_admin_dialog_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeAdminDialogFooterBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    // The back card is looked up first, so if neither card exists the exception names
    // btnAdminBack.
    missingId: {
      id = R.id.btnAdminBack;
      MaterialCardView btnAdminBack = ViewBindings.findChildViewById(rootView, id);
      if (btnAdminBack == null) {
        break missingId;
      }

      id = R.id.btnAdminDone;
      MaterialCardView btnAdminDone = ViewBindings.findChildViewById(rootView, id);
      if (btnAdminDone == null) {
        break missingId;
      }

      // The cast requires the footer layout's top view to be a LinearLayout.
      return new IncludeAdminDialogFooterBinding((LinearLayout) rootView, btnAdminBack,
          btnAdminDone);
    }
    // getResourceName turns the integer id into its package:id/entry form, for example a name
    // ending in id/btnAdminDone when only that card is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
