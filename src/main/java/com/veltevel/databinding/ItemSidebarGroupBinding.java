/*
 * Binds the sidebar group header, a FrameLayout holding one label TextView. inflate parses
 * item_sidebar_group, and bind checks that the label exists before building the holder.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

/**
 * ViewBinding for res/layout/item_sidebar_group.xml
 * <p>
 * Provides type-safe access to views in res/layout/item_sidebar_group.xml.
 */
public final class ItemSidebarGroupBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView sidebarGroupLabel;

  private ItemSidebarGroupBinding(@NonNull FrameLayout rootView,
      @NonNull TextView sidebarGroupLabel) {
    this.rootView = rootView;
    this.sidebarGroupLabel = sidebarGroupLabel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSidebarGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSidebarGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only lends layout params. Attaching happens below and requires a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_sidebar_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSidebarGroupBinding bind(@NonNull View rootView) {
    // With only one required view there is no labeled block: a missing label throws at once,
    // naming sidebarGroupLabel's resource.
    int id = R.id.sidebarGroupLabel;
    TextView sidebarGroupLabel = ViewBindings.findChildViewById(rootView, id);
    if (sidebarGroupLabel == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(
          rootView.getResources().getResourceName(id)));
    }

    // The cast happens after the lookup, so a missing label is reported before a root that is not
    // a FrameLayout would raise ClassCastException.
    return new ItemSidebarGroupBinding((FrameLayout) rootView, sidebarGroupLabel);
  }
}
