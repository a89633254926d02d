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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

/**
 * Binding for the activity_log_viewer layout, whose root must be a LinearLayout. All five views
 * are required, so no field is ever null once bind returns.
 */
public final class ActivityLogViewerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final Button btnDeleteLog;

  @NonNull
  public final Button btnShareLog;

  @NonNull
  public final TextView logContent;

  @NonNull
  public final TextView titleText;

  private ActivityLogViewerBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull Button btnDeleteLog, @NonNull Button btnShareLog, @NonNull TextView logContent,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnDeleteLog = btnDeleteLog;
    this.btnShareLog = btnShareLog;
    this.logContent = logContent;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLogViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLogViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and attached manually, so bind always sees the layout root. parent must be
    // non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.activity_log_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Either every view is found with its declared type, or the call throws. A missing id is
   * reported by resource name, in the order checked.
   */
  @NonNull
  public static ActivityLogViewerBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnDeleteLog;
      Button btnDeleteLog = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteLog == null) {
        break missingId;
      }

      id = R.id.btnShareLog;
      Button btnShareLog = ViewBindings.findChildViewById(rootView, id);
      if (btnShareLog == null) {
        break missingId;
      }

      id = R.id.logContent;
      TextView logContent = ViewBindings.findChildViewById(rootView, id);
      if (logContent == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      return new ActivityLogViewerBinding((LinearLayout) rootView, btnBack, btnDeleteLog,
          btnShareLog, logContent, titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
