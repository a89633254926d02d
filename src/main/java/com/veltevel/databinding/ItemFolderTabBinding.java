/*
 * Gives typed access to the item_folder_tab layout: a FrameLayout root, which also serves as
 * folderTab, and one TextView label. Both inflate overloads end in bind. bind needs only the label
 * lookup to succeed and throws a NullPointerException naming the id if it fails.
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

public final class ItemFolderTabBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView folderLabel;

  /**
   * The same FrameLayout as the root, exposed under its own name.
   */
  @NonNull
  public final FrameLayout folderTab;

  private ItemFolderTabBinding(@NonNull FrameLayout rootView, @NonNull TextView folderLabel,
      @NonNull FrameLayout folderTab) {
    this.rootView = rootView;
    this.folderLabel = folderLabel;
    this.folderTab = folderTab;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFolderTabBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFolderTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the tab root, so bind searches it and not the
    // parent.
    View root = inflater.inflate(R.layout.item_folder_tab, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFolderTabBinding bind(@NonNull View rootView) {
    int id;
    // Only one lookup exists, so any error message can only name folderLabel.
    missingId: {
      id = R.id.folderLabel;
      TextView folderLabel = ViewBindings.findChildViewById(rootView, id);
      if (folderLabel == null) {
        break missingId;
      }

      // Runs only after the label was found, so a wrong root type fails here with a
      // ClassCastException.
      FrameLayout folderTab = (FrameLayout) rootView;

      return new ItemFolderTabBinding((FrameLayout) rootView, folderLabel, folderTab);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
