/*
 * Holds the views of one print-job row so that callers reach its four text views as fields instead
 * of repeating id lookups. Both inflate overloads parse the item_print_job layout and pass the
 * root to bind. bind finds each child by id and stops at the first one that is missing; if all are
 * present, it builds the immutable holder. bind can also be used on a row view inflated elsewhere,
 * provided its root is a LinearLayout.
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

/**
 * ViewBinding for res/layout/item_print_job.xml
 * <p>
 * Provides type-safe access to views in res/layout/item_print_job.xml.
 */
public final class ItemPrintJobBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView printJobDetails;

  @NonNull
  public final TextView printJobStation;

  @NonNull
  public final TextView printJobStatus;

  @NonNull
  public final TextView printJobTime;

  private ItemPrintJobBinding(@NonNull LinearLayout rootView, @NonNull TextView printJobDetails,
      @NonNull TextView printJobStation, @NonNull TextView printJobStatus,
      @NonNull TextView printJobTime) {
    this.rootView = rootView;
    this.printJobDetails = printJobDetails;
    this.printJobStation = printJobStation;
    this.printJobStatus = printJobStatus;
    this.printJobTime = printJobTime;
  }

  /**
   * Returns the same LinearLayout that bind received, with a narrower type than the interface's
   * View.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPrintJobBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container layout params and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPrintJobBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build the root's layout params for
    // parent, while attaching is done below. attachToParent true needs a non-null parent, because
    // addView is called on it.
    View root = inflater.inflate(R.layout.item_print_job, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPrintJobBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before searching, so a break leaves id naming the first view not
    // found and skips the remaining lookups.
    missingId: {
      id = R.id.printJobDetails;
      TextView printJobDetails = ViewBindings.findChildViewById(rootView, id);
      if (printJobDetails == null) {
        break missingId;
      }

      id = R.id.printJobStation;
      TextView printJobStation = ViewBindings.findChildViewById(rootView, id);
      if (printJobStation == null) {
        break missingId;
      }

      id = R.id.printJobStatus;
      TextView printJobStatus = ViewBindings.findChildViewById(rootView, id);
      if (printJobStatus == null) {
        break missingId;
      }

      id = R.id.printJobTime;
      TextView printJobTime = ViewBindings.findChildViewById(rootView, id);
      if (printJobTime == null) {
        break missingId;
      }

      return new ItemPrintJobBinding((LinearLayout) rootView, printJobDetails, printJobStation,
          printJobStatus, printJobTime);
    }
    // Example: if printJobStation is absent, id is still R.id.printJobStation, so the message ends
    // with a name like package:id/printJobStation.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
