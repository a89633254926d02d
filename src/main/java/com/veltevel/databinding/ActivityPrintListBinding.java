/*
 * Gives typed access to a LinearLayout-rooted screen with a back button, two action buttons, a
 * title, an empty-state text and a RecyclerView. inflate creates the tree from
 * R.layout.activity_print_list, and bind then checks the six children in a fixed order. Either a
 * complete binding is returned or an exception names the first missing id.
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

public final class ActivityPrintListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final Button btnDiagnose;

  @NonNull
  public final Button btnRetryFailed;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final RecyclerView printList;

  @NonNull
  public final TextView printScreenTitle;

  /**
   * Only stores references. Non-null values are guaranteed by bind, which is the sole caller.
   */
  private ActivityPrintListBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull Button btnDiagnose, @NonNull Button btnRetryFailed, @NonNull TextView emptyText,
      @NonNull RecyclerView printList, @NonNull TextView printScreenTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnDiagnose = btnDiagnose;
    this.btnRetryFailed = btnRetryFailed;
    this.emptyText = emptyText;
    this.printList = printList;
    this.printScreenTitle = printScreenTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPrintListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPrintListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflater returns the layout root even when a parent is given.
    // The parent only contributes layout parameters.
    View root = inflater.inflate(R.layout.activity_print_list, parent, false);
    // Attaching is done here instead, which requires a non-null parent when the flag is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Searches beneath rootView for btnBack, btnDiagnose, btnRetryFailed, emptyText, printList and
   * printScreenTitle in that order. It breaks out at the first one not found, so later views are
   * not looked up at all.
   */
  @NonNull
  public static ActivityPrintListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnDiagnose;
      Button btnDiagnose = ViewBindings.findChildViewById(rootView, id);
      if (btnDiagnose == null) {
        break missingId;
      }

      id = R.id.btnRetryFailed;
      Button btnRetryFailed = ViewBindings.findChildViewById(rootView, id);
      if (btnRetryFailed == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.printList;
      RecyclerView printList = ViewBindings.findChildViewById(rootView, id);
      if (printList == null) {
        break missingId;
      }

      id = R.id.printScreenTitle;
      TextView printScreenTitle = ViewBindings.findChildViewById(rootView, id);
      if (printScreenTitle == null) {
        break missingId;
      }

      // Reached only when every child was found. The root is cast to LinearLayout here, and a root
      // of another type throws ClassCastException.
      return new ActivityPrintListBinding((LinearLayout) rootView, btnBack, btnDiagnose,
          btnRetryFailed, emptyText, printList, printScreenTitle);
    }
    // Example: with both emptyText and printList missing, id was last set to R.id.emptyText, so
    // the message names emptyText only.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
