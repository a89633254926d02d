/*
 * Binds the split-history dialog layout to a back button, a title and a LinearLayout list
 * container. Either inflate method or a direct bind call yields an instance whose three fields are
 * all non-null, or else a NullPointerException naming the first missing view.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class DialogSplitHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnSplitHistoryBack;

  @NonNull
  public final TextView paymentDialogTitle;

  /**
   * Exposed as a LinearLayout container; this class adds no rows to it and only makes sure it
   * exists.
   */
  @NonNull
  public final LinearLayout splitHistoryList;

  private DialogSplitHistoryBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnSplitHistoryBack, @NonNull TextView paymentDialogTitle,
      @NonNull LinearLayout splitHistoryList) {
    this.rootView = rootView;
    this.btnSplitHistoryBack = btnSplitHistoryBack;
    this.paymentDialogTitle = paymentDialogTitle;
    this.splitHistoryList = splitHistoryList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSplitHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSplitHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true and a null parent, addView below throws a NullPointerException
    // after inflation has already happened.
    View root = inflater.inflate(R.layout.dialog_split_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSplitHistoryBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is then reported below.
    int id;
    missingId: {
      id = R.id.btnSplitHistoryBack;
      Button btnSplitHistoryBack = ViewBindings.findChildViewById(rootView, id);
      if (btnSplitHistoryBack == null) {
        break missingId;
      }

      id = R.id.paymentDialogTitle;
      TextView paymentDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (paymentDialogTitle == null) {
        break missingId;
      }

      id = R.id.splitHistoryList;
      // The declared LinearLayout type forces a cast on the lookup result, so a view of another
      // type under this id fails with ClassCastException rather than the missing-id message.
      LinearLayout splitHistoryList = ViewBindings.findChildViewById(rootView, id);
      if (splitHistoryList == null) {
        break missingId;
      }

      return new DialogSplitHistoryBinding((LinearLayout) rootView, btnSplitHistoryBack,
          paymentDialogTitle, splitHistoryList);
    }
    // For example, a layout lacking only the title breaks with id set to R.id.paymentDialogTitle,
    // and that resource's name is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
