/*
 * Gives typed access to the item_online_order layout: a MaterialCardView root, a MaterialButton
 * and four TextViews. The inflate overloads inflate the layout and hand it to bind. bind finds the
 * five children by id in a fixed order and builds the instance only when all are present.
 * Otherwise it throws a NullPointerException naming the first missing id. Unlike the other card
 * layouts here, this one exposes the root only through getRoot.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class ItemOnlineOrderBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Typed as MaterialButton, so a plain Button under this id makes bind throw a
   * ClassCastException.
   */
  @NonNull
  public final MaterialButton btnOnlineOrderPay;

  @NonNull
  public final TextView onlineOrderLines;

  @NonNull
  public final TextView onlineOrderRef;

  @NonNull
  public final TextView onlineOrderStatus;

  @NonNull
  public final TextView onlineOrderTotal;

  /**
   * Private, so instances come only from bind with all five children already found.
   */
  private ItemOnlineOrderBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton btnOnlineOrderPay, @NonNull TextView onlineOrderLines,
      @NonNull TextView onlineOrderRef, @NonNull TextView onlineOrderStatus,
      @NonNull TextView onlineOrderTotal) {
    this.rootView = rootView;
    this.btnOnlineOrderPay = btnOnlineOrderPay;
    this.onlineOrderLines = onlineOrderLines;
    this.onlineOrderRef = onlineOrderRef;
    this.onlineOrderStatus = onlineOrderStatus;
    this.onlineOrderTotal = onlineOrderTotal;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOnlineOrderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOnlineOrderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the card as the returned view, which bind casts.
    View root = inflater.inflate(R.layout.item_online_order, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOnlineOrderBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btnOnlineOrderPay;
      // Checked first, so a layout missing the button reports btnOnlineOrderPay even if other
      // views are also missing.
      MaterialButton btnOnlineOrderPay = ViewBindings.findChildViewById(rootView, id);
      if (btnOnlineOrderPay == null) {
        break missingId;
      }

      id = R.id.onlineOrderLines;
      TextView onlineOrderLines = ViewBindings.findChildViewById(rootView, id);
      if (onlineOrderLines == null) {
        break missingId;
      }

      id = R.id.onlineOrderRef;
      TextView onlineOrderRef = ViewBindings.findChildViewById(rootView, id);
      if (onlineOrderRef == null) {
        break missingId;
      }

      id = R.id.onlineOrderStatus;
      TextView onlineOrderStatus = ViewBindings.findChildViewById(rootView, id);
      if (onlineOrderStatus == null) {
        break missingId;
      }

      id = R.id.onlineOrderTotal;
      TextView onlineOrderTotal = ViewBindings.findChildViewById(rootView, id);
      if (onlineOrderTotal == null) {
        break missingId;
      }

      // The root is cast only here, after every lookup. A non-card root throws a
      // ClassCastException instead of the missing-id error.
      return new ItemOnlineOrderBinding((MaterialCardView) rootView, btnOnlineOrderPay,
          onlineOrderLines, onlineOrderRef, onlineOrderStatus, onlineOrderTotal);
    }
    // For example, a layout with the button and lines but no onlineOrderRef reaches here with id
    // equal to R.id.onlineOrderRef.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
