/*
 * Links the dialog_line_message layout to typed fields under a LinearLayout root: a title, a
 * product label, a text input, and save and cancel buttons. Both inflate overloads end in bind,
 * which resolves each ID below the given root and passes the results to the private constructor.
 * An instance therefore exists only when all five views were found. A missing view stops the build
 * with a NullPointerException carrying the resource name, rather than leaving a null field for
 * later code to trip over.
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

public final class DialogLineMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnLineMessageCancel;

  @NonNull
  public final Button btnLineMessageSave;

  @NonNull
  public final EditText lineMessageInput;

  @NonNull
  public final TextView lineMessageProductLabel;

  @NonNull
  public final TextView lineMessageTitle;

  private DialogLineMessageBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnLineMessageCancel, @NonNull Button btnLineMessageSave,
      @NonNull EditText lineMessageInput, @NonNull TextView lineMessageProductLabel,
      @NonNull TextView lineMessageTitle) {
    this.rootView = rootView;
    this.btnLineMessageCancel = btnLineMessageCancel;
    this.btnLineMessageSave = btnLineMessageSave;
    this.lineMessageInput = lineMessageInput;
    this.lineMessageProductLabel = lineMessageProductLabel;
    this.lineMessageTitle = lineMessageTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLineMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLineMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when attaching, so inflate returns the layout's own root
    // rather than the parent, which is the view bind needs. addView below does the attaching
    // instead.
    View root = inflater.inflate(R.layout.dialog_line_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLineMessageBinding bind(@NonNull View rootView) {
    // Set before each lookup so that, after a break, it still names the view that failed.
    int id;
    missingId: {
      id = R.id.btnLineMessageCancel;
      Button btnLineMessageCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnLineMessageCancel == null) {
        break missingId;
      }

      id = R.id.btnLineMessageSave;
      Button btnLineMessageSave = ViewBindings.findChildViewById(rootView, id);
      if (btnLineMessageSave == null) {
        break missingId;
      }

      id = R.id.lineMessageInput;
      EditText lineMessageInput = ViewBindings.findChildViewById(rootView, id);
      if (lineMessageInput == null) {
        break missingId;
      }

      id = R.id.lineMessageProductLabel;
      TextView lineMessageProductLabel = ViewBindings.findChildViewById(rootView, id);
      if (lineMessageProductLabel == null) {
        break missingId;
      }

      id = R.id.lineMessageTitle;
      TextView lineMessageTitle = ViewBindings.findChildViewById(rootView, id);
      if (lineMessageTitle == null) {
        break missingId;
      }

      return new DialogLineMessageBinding((LinearLayout) rootView, btnLineMessageCancel,
          btnLineMessageSave, lineMessageInput, lineMessageProductLabel, lineMessageTitle);
    }
    // getResourceName turns the numeric ID into its full package:type/name form, so the message
    // names the view as it appears in the layout resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
