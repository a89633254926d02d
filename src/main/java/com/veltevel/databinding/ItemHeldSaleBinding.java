/*
 * Gives typed access to the item_held_sale layout: a MaterialCardView root, which is also exposed
 * as heldSaleCard, a discard Button and four TextViews. The inflate overloads inflate the layout
 * and defer to bind. bind finds the five children by id in a fixed order and builds the binding
 * only if all are present. Otherwise it throws a NullPointerException naming the first missing id.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;
import com.google.android.material.card.MaterialCardView;

public final class ItemHeldSaleBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Typed as Button, so the view under this id must be a Button or a subclass.
   */
  @NonNull
  public final Button btnHeldSaleDiscard;

  /**
   * Same object as the root. bind takes it by cast rather than by lookup.
   */
  @NonNull
  public final MaterialCardView heldSaleCard;

  @NonNull
  public final TextView heldSaleOperator;

  @NonNull
  public final TextView heldSaleProduct;

  @NonNull
  public final TextView heldSaleTotal;

  @NonNull
  public final TextView heldSaleWhen;

  private ItemHeldSaleBinding(@NonNull MaterialCardView rootView,
      @NonNull Button btnHeldSaleDiscard, @NonNull MaterialCardView heldSaleCard,
      @NonNull TextView heldSaleOperator, @NonNull TextView heldSaleProduct,
      @NonNull TextView heldSaleTotal, @NonNull TextView heldSaleWhen) {
    this.rootView = rootView;
    this.btnHeldSaleDiscard = btnHeldSaleDiscard;
    this.heldSaleCard = heldSaleCard;
    this.heldSaleOperator = heldSaleOperator;
    this.heldSaleProduct = heldSaleProduct;
    this.heldSaleTotal = heldSaleTotal;
    this.heldSaleWhen = heldSaleWhen;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHeldSaleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHeldSaleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so bind receives the card root; with true the inflater would return the
    // parent.
    View root = inflater.inflate(R.layout.item_held_sale, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHeldSaleBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btnHeldSaleDiscard;
      // A view with this id but not a Button throws a ClassCastException at this assignment, not
      // the missing-id error.
      Button btnHeldSaleDiscard = ViewBindings.findChildViewById(rootView, id);
      if (btnHeldSaleDiscard == null) {
        break missingId;
      }

      // A root that is not a MaterialCardView fails here with a ClassCastException, before the
      // remaining lookups run.
      MaterialCardView heldSaleCard = (MaterialCardView) rootView;

      id = R.id.heldSaleOperator;
      TextView heldSaleOperator = ViewBindings.findChildViewById(rootView, id);
      if (heldSaleOperator == null) {
        break missingId;
      }

      id = R.id.heldSaleProduct;
      TextView heldSaleProduct = ViewBindings.findChildViewById(rootView, id);
      if (heldSaleProduct == null) {
        break missingId;
      }

      id = R.id.heldSaleTotal;
      TextView heldSaleTotal = ViewBindings.findChildViewById(rootView, id);
      if (heldSaleTotal == null) {
        break missingId;
      }

      id = R.id.heldSaleWhen;
      TextView heldSaleWhen = ViewBindings.findChildViewById(rootView, id);
      if (heldSaleWhen == null) {
        break missingId;
      }

      return new ItemHeldSaleBinding((MaterialCardView) rootView, btnHeldSaleDiscard, heldSaleCard,
          heldSaleOperator, heldSaleProduct, heldSaleTotal, heldSaleWhen);
    }
    // For example, a layout without heldSaleTotal reaches here with id equal to
    // R.id.heldSaleTotal, because the three lookups before it passed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
