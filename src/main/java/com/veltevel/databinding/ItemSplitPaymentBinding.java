/*
 * Binds a split-payment row made of two text views inside a LinearLayout. inflate parses
 * item_split_payment and forwards the root to bind. bind checks itemSplitAmount first and then
 * itemSplitMethod, throwing for the first one that is absent and otherwise returning the holder.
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
 * ViewBinding for res/layout/item_split_payment.xml
 * <p>
 * Provides type-safe access to views in res/layout/item_split_payment.xml.
 */
public final class ItemSplitPaymentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView itemSplitAmount;

  @NonNull
  public final TextView itemSplitMethod;

  private ItemSplitPaymentBinding(@NonNull LinearLayout rootView,
      @NonNull TextView itemSplitAmount, @NonNull TextView itemSplitMethod) {
    this.rootView = rootView;
    this.itemSplitAmount = itemSplitAmount;
    this.itemSplitMethod = itemSplitMethod;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSplitPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and without a parent, so the root carries no container-specific layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSplitPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for layout params. Attaching is left to the addView below, which needs
    // parent to be non-null.
    View root = inflater.inflate(R.layout.item_split_payment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSplitPaymentBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each search, so after a break it identifies the missing view. If
    // itemSplitAmount is absent, itemSplitMethod is never looked up.
    missingId: {
      id = R.id.itemSplitAmount;
      TextView itemSplitAmount = ViewBindings.findChildViewById(rootView, id);
      if (itemSplitAmount == null) {
        break missingId;
      }

      id = R.id.itemSplitMethod;
      TextView itemSplitMethod = ViewBindings.findChildViewById(rootView, id);
      if (itemSplitMethod == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the root is not a LinearLayout.
      return new ItemSplitPaymentBinding((LinearLayout) rootView, itemSplitAmount, itemSplitMethod);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
