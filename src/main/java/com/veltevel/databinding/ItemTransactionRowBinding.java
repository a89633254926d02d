/*
 * Binds one transaction row inside a MaterialCardView: a payment ImageView plus four text views
 * for the status, time, total and type label. inflate parses item_transaction_row and forwards the
 * root to bind. bind looks up the five children in field order and returns the holder only if all
 * of them exist. A missing child stops the pass at that point and throws with its resource name.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;
import com.google.android.material.card.MaterialCardView;

/**
 * ViewBinding for res/layout/item_transaction_row.xml
 * <p>
 * Provides type-safe access to views in res/layout/item_transaction_row.xml.
 */
public final class ItemTransactionRowBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView transactionPaymentIcon;

  /**
   * Typed as TextView, not ImageView, so callers update it through TextView methods.
   */
  @NonNull
  public final TextView transactionStatusIcon;

  @NonNull
  public final TextView transactionTime;

  @NonNull
  public final TextView transactionTotal;

  @NonNull
  public final TextView transactionTypeLabel;

  private ItemTransactionRowBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageView transactionPaymentIcon, @NonNull TextView transactionStatusIcon,
      @NonNull TextView transactionTime, @NonNull TextView transactionTotal,
      @NonNull TextView transactionTypeLabel) {
    this.rootView = rootView;
    this.transactionPaymentIcon = transactionPaymentIcon;
    this.transactionStatusIcon = transactionStatusIcon;
    this.transactionTime = transactionTime;
    this.transactionTotal = transactionTotal;
    this.transactionTypeLabel = transactionTypeLabel;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTransactionRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTransactionRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false. When attachToParent is true, the addView below attaches the row,
    // and that call needs parent to be non-null.
    View root = inflater.inflate(R.layout.item_transaction_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTransactionRowBinding bind(@NonNull View rootView) {
    int id;
    // A break from this labeled block skips construction. id was set just before the failed
    // search, so it names the missing view.
    missingId: {
      id = R.id.transactionPaymentIcon;
      // The generic lookup's result is cast to ImageView on assignment. A different view class
      // under this id therefore throws ClassCastException rather than breaking out of the block.
      ImageView transactionPaymentIcon = ViewBindings.findChildViewById(rootView, id);
      if (transactionPaymentIcon == null) {
        break missingId;
      }

      id = R.id.transactionStatusIcon;
      TextView transactionStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (transactionStatusIcon == null) {
        break missingId;
      }

      id = R.id.transactionTime;
      TextView transactionTime = ViewBindings.findChildViewById(rootView, id);
      if (transactionTime == null) {
        break missingId;
      }

      id = R.id.transactionTotal;
      TextView transactionTotal = ViewBindings.findChildViewById(rootView, id);
      if (transactionTotal == null) {
        break missingId;
      }

      id = R.id.transactionTypeLabel;
      TextView transactionTypeLabel = ViewBindings.findChildViewById(rootView, id);
      if (transactionTypeLabel == null) {
        break missingId;
      }

      return new ItemTransactionRowBinding((MaterialCardView) rootView, transactionPaymentIcon,
          transactionStatusIcon, transactionTime, transactionTotal, transactionTypeLabel);
    }
    // Example: if transactionTime is absent, the two icon lookups pass and id is
    // R.id.transactionTime. transactionTotal and transactionTypeLabel are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
