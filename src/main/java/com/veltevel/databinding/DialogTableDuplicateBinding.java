/*
 * Provides typed access to the table duplicate dialog layout: two buttons and a message text, held
 * as final fields beside the root LinearLayout. inflate builds the tree from the layout. bind
 * checks that every required view is present before constructing the object, and throws for the
 * first one absent.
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
import com.google.android.material.button.MaterialButton;

public final class DialogTableDuplicateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnTableDuplicateNo;

  @NonNull
  public final MaterialButton btnTableDuplicateYes;

  @NonNull
  public final TextView tableDuplicateMessage;

  /**
   * Both buttons share the MaterialButton type, so their argument order in the call from bind
   * decides which field gets which button, and the compiler cannot catch a swap.
   */
  private DialogTableDuplicateBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnTableDuplicateNo, @NonNull MaterialButton btnTableDuplicateYes,
      @NonNull TextView tableDuplicateMessage) {
    this.rootView = rootView;
    this.btnTableDuplicateNo = btnTableDuplicateNo;
    this.btnTableDuplicateYes = btnTableDuplicateYes;
    this.tableDuplicateMessage = tableDuplicateMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTableDuplicateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTableDuplicateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView below, so the result is bound the same way whether or not it
    // joins the parent; parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_table_duplicate, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTableDuplicateBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id still held in `id`.
    int id;
    missingId: {
      id = R.id.btnTableDuplicateNo;
      // A MaterialButton with this id is required; a view of another class under the same id fails
      // the cast at this assignment with ClassCastException.
      MaterialButton btnTableDuplicateNo = ViewBindings.findChildViewById(rootView, id);
      if (btnTableDuplicateNo == null) {
        break missingId;
      }

      id = R.id.btnTableDuplicateYes;
      MaterialButton btnTableDuplicateYes = ViewBindings.findChildViewById(rootView, id);
      if (btnTableDuplicateYes == null) {
        break missingId;
      }

      id = R.id.tableDuplicateMessage;
      TextView tableDuplicateMessage = ViewBindings.findChildViewById(rootView, id);
      if (tableDuplicateMessage == null) {
        break missingId;
      }

      // The root must be a LinearLayout; binding a tree with another root type throws here even
      // with all three children found.
      return new DialogTableDuplicateBinding((LinearLayout) rootView, btnTableDuplicateNo,
          btnTableDuplicateYes, tableDuplicateMessage);
    }
    // The resource name, for example "com.veltevel:id/tableDuplicateMessage", identifies the
    // absent view.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
