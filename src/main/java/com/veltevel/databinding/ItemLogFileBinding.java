/*
 * Gives typed access to the item_log_file layout: a LinearLayout root and two TextViews,
 * logComponent and logDate. The inflate overloads inflate the layout and defer to bind. bind finds
 * both TextViews by id, component first, and throws a NullPointerException naming the first one
 * missing. Neither TextView is the root, so unlike layouts whose root doubles as a field, the root
 * is used only through getRoot.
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

public final class ItemLogFileBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts to LinearLayout only after both lookups succeed.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView logComponent;

  @NonNull
  public final TextView logDate;

  private ItemLogFileBinding(@NonNull LinearLayout rootView, @NonNull TextView logComponent,
      @NonNull TextView logDate) {
    this.rootView = rootView;
    this.logComponent = logComponent;
    this.logDate = logDate;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLogFileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLogFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the returned view is the row root, not the parent.
    View root = inflater.inflate(R.layout.item_log_file, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLogFileBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.logComponent;
      // If both ids are missing, only logComponent is reported, because the lookups stop at the
      // first miss.
      TextView logComponent = ViewBindings.findChildViewById(rootView, id);
      if (logComponent == null) {
        break missingId;
      }

      id = R.id.logDate;
      TextView logDate = ViewBindings.findChildViewById(rootView, id);
      if (logDate == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws a ClassCastException here, after both children
      // were found.
      return new ItemLogFileBinding((LinearLayout) rootView, logComponent, logDate);
    }
    // id is R.id.logDate here only when logComponent was found and logDate was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
