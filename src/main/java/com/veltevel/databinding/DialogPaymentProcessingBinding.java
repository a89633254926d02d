/*
 * Gives typed, non-null references to each view in the payment-processing dialog layout, so
 * callers avoid their own id lookups. Both inflate methods create the layout root and pass it to
 * bind, and bind may also be called directly on a root inflated elsewhere. bind checks eight
 * required children in a fixed order. It either builds an instance or throws for the first absent
 * child, so no public field of a returned instance is ever null. An instance holds only these
 * final references and no other state.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class DialogPaymentProcessingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnProcessingCancel;

  @NonNull
  public final TextView processingAmount;

  @NonNull
  public final TextView processingCastlePayTarget;

  @NonNull
  public final TextView processingDebugLog;

  @NonNull
  public final ScrollView processingDebugScroll;

  @NonNull
  public final ImageView processingHeroIcon;

  @NonNull
  public final TextView processingStatus;

  @NonNull
  public final TextView processingTerminalPrompt;

  /**
   * Private, so bind's checks are the only way to get an instance; the root is kept as the
   * LinearLayout that getRoot returns.
   */
  private DialogPaymentProcessingBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnProcessingCancel, @NonNull TextView processingAmount,
      @NonNull TextView processingCastlePayTarget, @NonNull TextView processingDebugLog,
      @NonNull ScrollView processingDebugScroll, @NonNull ImageView processingHeroIcon,
      @NonNull TextView processingStatus, @NonNull TextView processingTerminalPrompt) {
    this.rootView = rootView;
    this.btnProcessingCancel = btnProcessingCancel;
    this.processingAmount = processingAmount;
    this.processingCastlePayTarget = processingCastlePayTarget;
    this.processingDebugLog = processingDebugLog;
    this.processingDebugScroll = processingDebugScroll;
    this.processingHeroIcon = processingHeroIcon;
    this.processingStatus = processingStatus;
    this.processingTerminalPrompt = processingTerminalPrompt;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPaymentProcessingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPaymentProcessingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached and attached by hand afterwards, because inflating with attach
    // set would return the parent rather than the layout root that bind must search and cast. The
    // parent is still passed so the root gets matching layout params.
    View root = inflater.inflate(R.layout.dialog_payment_processing, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPaymentProcessingBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is then reported below.
    int id;
    missingId: {
      id = R.id.btnProcessingCancel;
      Button btnProcessingCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnProcessingCancel == null) {
        break missingId;
      }

      // Each lookup sets id first, so at a break id names the view that failed. For example, if
      // processingAmount is absent, the button found above is dropped and the message names
      // processingAmount.
      id = R.id.processingAmount;
      TextView processingAmount = ViewBindings.findChildViewById(rootView, id);
      if (processingAmount == null) {
        break missingId;
      }

      id = R.id.processingCastlePayTarget;
      TextView processingCastlePayTarget = ViewBindings.findChildViewById(rootView, id);
      if (processingCastlePayTarget == null) {
        break missingId;
      }

      id = R.id.processingDebugLog;
      TextView processingDebugLog = ViewBindings.findChildViewById(rootView, id);
      if (processingDebugLog == null) {
        break missingId;
      }

      id = R.id.processingDebugScroll;
      ScrollView processingDebugScroll = ViewBindings.findChildViewById(rootView, id);
      if (processingDebugScroll == null) {
        break missingId;
      }

      id = R.id.processingHeroIcon;
      ImageView processingHeroIcon = ViewBindings.findChildViewById(rootView, id);
      if (processingHeroIcon == null) {
        break missingId;
      }

      id = R.id.processingStatus;
      TextView processingStatus = ViewBindings.findChildViewById(rootView, id);
      if (processingStatus == null) {
        break missingId;
      }

      id = R.id.processingTerminalPrompt;
      TextView processingTerminalPrompt = ViewBindings.findChildViewById(rootView, id);
      if (processingTerminalPrompt == null) {
        break missingId;
      }

      // This cast throws ClassCastException if rootView is not a LinearLayout, even though every
      // child was found.
      return new DialogPaymentProcessingBinding((LinearLayout) rootView, btnProcessingCancel,
          processingAmount, processingCastlePayTarget, processingDebugLog, processingDebugScroll,
          processingHeroIcon, processingStatus, processingTerminalPrompt);
    }
    // Turns the numeric id into its resource name for the message. Only the first absent view in
    // lookup order is reported, even if several are missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
