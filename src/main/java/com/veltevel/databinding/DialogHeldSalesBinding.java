/*
 * Binds the dialog_held_sales layout, whose root is a ScrollView, to typed fields for its close
 * button, progress bar, results container, title and subtitle. inflate loads the layout and passes
 * its root to bind. bind looks up each child by ID in a set order and either returns a filled-in
 * binding or throws an exception naming the first ID it could not find. The fields are final, so
 * one instance stays tied to one inflated tree, and a new copy of the dialog needs a fresh
 * inflate.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class DialogHeldSalesBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnHeldSalesClose;

  @NonNull
  public final ProgressBar heldSalesProgress;

  /**
   * Held as a LinearLayout, so the view carrying this ID in the layout must be one, or the
   * assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final LinearLayout heldSalesResults;

  @NonNull
  public final TextView heldSalesSubtitle;

  @NonNull
  public final TextView heldSalesTitle;

  private DialogHeldSalesBinding(@NonNull ScrollView rootView, @NonNull Button btnHeldSalesClose,
      @NonNull ProgressBar heldSalesProgress, @NonNull LinearLayout heldSalesResults,
      @NonNull TextView heldSalesSubtitle, @NonNull TextView heldSalesTitle) {
    this.rootView = rootView;
    this.btnHeldSalesClose = btnHeldSalesClose;
    this.heldSalesProgress = heldSalesProgress;
    this.heldSalesResults = heldSalesResults;
    this.heldSalesSubtitle = heldSalesSubtitle;
    this.heldSalesTitle = heldSalesTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogHeldSalesBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater ignores the root's layout_ attributes and leaves the view
    // unattached, because there is no parent to build layout params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogHeldSalesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_held_sales, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogHeldSalesBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnHeldSalesClose;
      Button btnHeldSalesClose = ViewBindings.findChildViewById(rootView, id);
      if (btnHeldSalesClose == null) {
        break missingId;
      }

      id = R.id.heldSalesProgress;
      ProgressBar heldSalesProgress = ViewBindings.findChildViewById(rootView, id);
      if (heldSalesProgress == null) {
        break missingId;
      }

      id = R.id.heldSalesResults;
      LinearLayout heldSalesResults = ViewBindings.findChildViewById(rootView, id);
      if (heldSalesResults == null) {
        break missingId;
      }

      id = R.id.heldSalesSubtitle;
      TextView heldSalesSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (heldSalesSubtitle == null) {
        break missingId;
      }

      id = R.id.heldSalesTitle;
      TextView heldSalesTitle = ViewBindings.findChildViewById(rootView, id);
      if (heldSalesTitle == null) {
        break missingId;
      }

      // The cast requires the view given to bind to be the layout's ScrollView root; passing some
      // other view would either miss the lookups above or fail here.
      return new DialogHeldSalesBinding((ScrollView) rootView, btnHeldSalesClose, heldSalesProgress,
          heldSalesResults, heldSalesSubtitle, heldSalesTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
