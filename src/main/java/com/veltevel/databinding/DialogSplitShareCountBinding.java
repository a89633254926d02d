/*
 * Binds the share-count dialog layout to typed fields: two buttons, a message, a title, a count
 * input, a preview text and an included numpad. The inflate overloads inflate
 * R.layout.dialog_split_share_count and hand the root to bind. bind looks up each view in a fixed
 * order and wraps the numpad in a ViewSplitNumpadBinding, then builds the object through the
 * private constructor. The first absent view stops the process with an exception naming it.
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

/**
 * The private constructor means bind is the only path to an instance, so every field has passed a
 * null check.
 */
public final class DialogSplitShareCountBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnShareCountCancel;

  @NonNull
  public final Button btnShareCountStart;

  @NonNull
  public final TextView paymentDialogMessage;

  @NonNull
  public final TextView paymentDialogTitle;

  @NonNull
  public final EditText shareCountInput;

  /**
   * Stored as a nested binding, not a View, so the numpad's own views are reached through it.
   */
  @NonNull
  public final ViewSplitNumpadBinding shareCountNumpadInclude;

  @NonNull
  public final TextView shareCountPreview;

  private DialogSplitShareCountBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnShareCountCancel, @NonNull Button btnShareCountStart,
      @NonNull TextView paymentDialogMessage, @NonNull TextView paymentDialogTitle,
      @NonNull EditText shareCountInput, @NonNull ViewSplitNumpadBinding shareCountNumpadInclude,
      @NonNull TextView shareCountPreview) {
    this.rootView = rootView;
    this.btnShareCountCancel = btnShareCountCancel;
    this.btnShareCountStart = btnShareCountStart;
    this.paymentDialogMessage = paymentDialogMessage;
    this.paymentDialogTitle = paymentDialogTitle;
    this.shareCountInput = shareCountInput;
    this.shareCountNumpadInclude = shareCountNumpadInclude;
    this.shareCountPreview = shareCountPreview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSplitShareCountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSplitShareCountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached during inflation; parent only supplies layout parameters, and attaching happens
    // in the next step.
    View root = inflater.inflate(R.layout.dialog_split_share_count, parent, false);
    // If this is true, parent must be non-null, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSplitShareCountBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Example: if shareCountInput is the only absent view, the four earlier checks pass and the
      // message names shareCountInput.
      id = R.id.btnShareCountCancel;
      Button btnShareCountCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnShareCountCancel == null) {
        break missingId;
      }

      id = R.id.btnShareCountStart;
      Button btnShareCountStart = ViewBindings.findChildViewById(rootView, id);
      if (btnShareCountStart == null) {
        break missingId;
      }

      id = R.id.paymentDialogMessage;
      TextView paymentDialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (paymentDialogMessage == null) {
        break missingId;
      }

      id = R.id.paymentDialogTitle;
      TextView paymentDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (paymentDialogTitle == null) {
        break missingId;
      }

      id = R.id.shareCountInput;
      EditText shareCountInput = ViewBindings.findChildViewById(rootView, id);
      if (shareCountInput == null) {
        break missingId;
      }

      id = R.id.shareCountNumpadInclude;
      View shareCountNumpadInclude = ViewBindings.findChildViewById(rootView, id);
      if (shareCountNumpadInclude == null) {
        break missingId;
      }
      // The raw included view is converted into its nested binding before the last lookup runs.
      ViewSplitNumpadBinding binding_shareCountNumpadInclude = ViewSplitNumpadBinding.bind(shareCountNumpadInclude);

      id = R.id.shareCountPreview;
      TextView shareCountPreview = ViewBindings.findChildViewById(rootView, id);
      if (shareCountPreview == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new DialogSplitShareCountBinding((LinearLayout) rootView, btnShareCountCancel,
          btnShareCountStart, paymentDialogMessage, paymentDialogTitle, shareCountInput,
          binding_shareCountNumpadInclude, shareCountPreview);
    }
    // getResourceName turns the id left by the failed check into a readable resource name for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
