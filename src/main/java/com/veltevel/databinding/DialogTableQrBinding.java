/*
 * Binds the table QR dialog layout, exposing its button, image view and title text as final fields
 * and its root LinearLayout through getRoot. inflate creates the tree, and bind checks all three
 * views before building the object.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class DialogTableQrBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnTableQrDone;

  @NonNull
  public final ImageView tableQrImage;

  @NonNull
  public final TextView tableQrTitle;

  private DialogTableQrBinding(@NonNull LinearLayout rootView, @NonNull Button btnTableQrDone,
      @NonNull ImageView tableQrImage, @NonNull TextView tableQrTitle) {
    this.rootView = rootView;
    this.btnTableQrDone = btnTableQrDone;
    this.tableQrImage = tableQrImage;
    this.tableQrTitle = tableQrTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTableQrBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a tree with no parent; attaching it is up to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTableQrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only informs the root's layout params during inflation. Attachment
    // happens through the addView call and needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_table_qr, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTableQrBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id still held in `id`.
    int id;
    missingId: {
      id = R.id.btnTableQrDone;
      Button btnTableQrDone = ViewBindings.findChildViewById(rootView, id);
      if (btnTableQrDone == null) {
        break missingId;
      }

      id = R.id.tableQrImage;
      // Any ImageView subclass with this id passes the typed assignment; a view of an unrelated
      // class throws ClassCastException here.
      ImageView tableQrImage = ViewBindings.findChildViewById(rootView, id);
      if (tableQrImage == null) {
        break missingId;
      }

      id = R.id.tableQrTitle;
      TextView tableQrTitle = ViewBindings.findChildViewById(rootView, id);
      if (tableQrTitle == null) {
        break missingId;
      }

      return new DialogTableQrBinding((LinearLayout) rootView, btnTableQrDone, tableQrImage,
          tableQrTitle);
    }
    // With tableQrTitle absent, for example, two lookups succeed first, id holds
    // R.id.tableQrTitle, and the message ends with that view's full resource name rather than its
    // integer id.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
