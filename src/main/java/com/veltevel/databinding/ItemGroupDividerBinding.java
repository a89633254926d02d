/*
 * Gives typed access to the item_group_divider layout, which is a single TextView. The root and
 * groupDividerLabel are the same object. bind does no id lookups, so it cannot fail on a missing
 * id, only on a null or non-TextView root.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.veltevel.R;

public final class ItemGroupDividerBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  /**
   * Same object as the root, returned by getRoot.
   */
  @NonNull
  public final TextView groupDividerLabel;

  private ItemGroupDividerBinding(@NonNull TextView rootView,
      @NonNull TextView groupDividerLabel) {
    this.rootView = rootView;
    this.groupDividerLabel = groupDividerLabel;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGroupDividerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGroupDividerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout has no children, so the view returned here is the label itself.
    View root = inflater.inflate(R.layout.item_group_divider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGroupDividerBinding bind(@NonNull View rootView) {
    // Rejects null explicitly with the message "rootView", since no lookup would otherwise touch
    // the argument before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws a ClassCastException if the root is not a TextView.
    TextView groupDividerLabel = (TextView) rootView;

    return new ItemGroupDividerBinding((TextView) rootView, groupDividerLabel);
  }
}
