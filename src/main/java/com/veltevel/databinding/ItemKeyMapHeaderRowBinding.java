/*
 * Gives typed access to the item_key_map_header_row layout: a FrameLayout root, also exposed as
 * keyMapHeaderCard, and one TextView label found by id. The inflate overloads end in bind. bind
 * casts the root before any lookup, and throws a NullPointerException naming the label id if the
 * label is absent.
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

public final class ItemKeyMapHeaderRowBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Same object as the root.
   */
  @NonNull
  public final FrameLayout keyMapHeaderCard;

  @NonNull
  public final TextView keyMapHeaderLabel;

  private ItemKeyMapHeaderRowBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout keyMapHeaderCard, @NonNull TextView keyMapHeaderLabel) {
    this.rootView = rootView;
    this.keyMapHeaderCard = keyMapHeaderCard;
    this.keyMapHeaderLabel = keyMapHeaderLabel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemKeyMapHeaderRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemKeyMapHeaderRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so bind receives the header's own root.
    View root = inflater.inflate(R.layout.item_key_map_header_row, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemKeyMapHeaderRowBinding bind(@NonNull View rootView) {
    // The cast comes before the labeled block, so a root that is not a FrameLayout fails with a
    // ClassCastException before the label is ever looked up.
    FrameLayout keyMapHeaderCard = (FrameLayout) rootView;

    int id;
    // With a single lookup, the error path can only name keyMapHeaderLabel.
    missingId: {
      id = R.id.keyMapHeaderLabel;
      TextView keyMapHeaderLabel = ViewBindings.findChildViewById(rootView, id);
      if (keyMapHeaderLabel == null) {
        break missingId;
      }

      return new ItemKeyMapHeaderRowBinding((FrameLayout) rootView, keyMapHeaderCard,
          keyMapHeaderLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
