/*
 * Wraps the inflated dialog_grid_columns layout and holds typed references to its two buttons, its
 * hint text and its number input, so callers do not repeat findViewById calls. Either inflate
 * overload loads the layout and hands the root to bind. bind looks up each child by ID and builds
 * the instance, and it can also be called directly on a view that is already inflated. Once built,
 * the fields never change, and getRoot returns the LinearLayout that contains them.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class DialogGridColumnsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final TextView gridColumnsHint;

  @NonNull
  public final EditText inputGridColumns;

  private DialogGridColumnsBinding(@NonNull LinearLayout rootView, @NonNull Button btnCancel,
      @NonNull Button btnSave, @NonNull TextView gridColumnsHint,
      @NonNull EditText inputGridColumns) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnSave = btnSave;
    this.gridColumnsHint = gridColumnsHint;
    this.inputGridColumns = inputGridColumns;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogGridColumnsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGridColumnsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while leaving attachToRoot false lets the inflater give the root layout
    // params suited to that parent without adding it to that parent. Attaching, if requested, is
    // done separately just below, and then needs a non-null parent because addView is called on
    // it.
    View root = inflater.inflate(R.layout.dialog_grid_columns, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogGridColumnsBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the ID currently being looked up, so after a break it names the first view
    // that was missing, in the fixed order of the lookups below.
    missingId: {
      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.gridColumnsHint;
      TextView gridColumnsHint = ViewBindings.findChildViewById(rootView, id);
      if (gridColumnsHint == null) {
        break missingId;
      }

      id = R.id.inputGridColumns;
      EditText inputGridColumns = ViewBindings.findChildViewById(rootView, id);
      if (inputGridColumns == null) {
        break missingId;
      }

      return new DialogGridColumnsBinding((LinearLayout) rootView, btnCancel, btnSave,
          gridColumnsHint, inputGridColumns);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
