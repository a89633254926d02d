/*
 * Wraps the log screen's views (a back button, two delete buttons, an empty-state text and a list)
 * in one typed object. Both inflate methods end in bind, which looks each view up by id and throws
 * naming the first one that is missing. A returned binding therefore always holds all five.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class ActivityLogsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final Button btnDeleteAll;

  @NonNull
  public final Button btnDeleteOld;

  @NonNull
  public final TextView emptyText;

  /**
   * bind only checks that the list exists; it sets no adapter or layout manager, so the caller
   * must supply both.
   */
  @NonNull
  public final RecyclerView logsList;

  private ActivityLogsBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull Button btnDeleteAll, @NonNull Button btnDeleteOld, @NonNull TextView emptyText,
      @NonNull RecyclerView logsList) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnDeleteAll = btnDeleteAll;
    this.btnDeleteOld = btnDeleteOld;
    this.emptyText = emptyText;
    this.logsList = logsList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLogsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLogsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and adds the root by hand, so parent must be non-null whenever
    // attachToParent is true or the addView call throws.
    View root = inflater.inflate(R.layout.activity_logs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLogsBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      // Checked in field order: when several views are missing, only the first in this sequence,
      // starting with btnBack, is named in the exception.
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnDeleteAll;
      Button btnDeleteAll = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteAll == null) {
        break missingId;
      }

      id = R.id.btnDeleteOld;
      Button btnDeleteOld = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteOld == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.logsList;
      RecyclerView logsList = ViewBindings.findChildViewById(rootView, id);
      if (logsList == null) {
        break missingId;
      }

      // Throws ClassCastException if the view given to bind is not a LinearLayout, which means it
      // is not the root of this layout.
      return new ActivityLogsBinding((LinearLayout) rootView, btnBack, btnDeleteAll, btnDeleteOld,
          emptyText, logsList);
    }
    // Reached only via a break; id belongs to the missing view and is resolved to its full
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
