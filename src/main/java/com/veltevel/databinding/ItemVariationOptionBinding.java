/*
 * Binds a variation-option row whose MaterialCardView root is exposed both through getRoot and as
 * variationOptionRow, along with description and price texts. inflate parses item_variation_option
 * and passes the root to bind. bind requires the two texts and throws with the first missing id.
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
import com.google.android.material.card.MaterialCardView;

/**
 * ViewBinding for res/layout/item_variation_option.xml
 * <p>
 * Provides type-safe access to views in res/layout/item_variation_option.xml.
 */
public final class ItemVariationOptionBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView variationOptionDesc;

  @NonNull
  public final TextView variationOptionPrice;

  /**
   * Refers to the root itself, so it is the same instance that getRoot returns.
   */
  @NonNull
  public final MaterialCardView variationOptionRow;

  private ItemVariationOptionBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView variationOptionDesc, @NonNull TextView variationOptionPrice,
      @NonNull MaterialCardView variationOptionRow) {
    this.rootView = rootView;
    this.variationOptionDesc = variationOptionDesc;
    this.variationOptionPrice = variationOptionPrice;
    this.variationOptionRow = variationOptionRow;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVariationOptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVariationOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false leaves attaching to the addView below, which needs parent to be non-null
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.item_variation_option, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVariationOptionBinding bind(@NonNull View rootView) {
    int id;
    // A break skips to the throw with id holding the view that was missing. The description is
    // checked before the price.
    missingId: {
      id = R.id.variationOptionDesc;
      TextView variationOptionDesc = ViewBindings.findChildViewById(rootView, id);
      if (variationOptionDesc == null) {
        break missingId;
      }

      id = R.id.variationOptionPrice;
      TextView variationOptionPrice = ViewBindings.findChildViewById(rootView, id);
      if (variationOptionPrice == null) {
        break missingId;
      }

      // Taken by casting the root after both lookups, so missing texts are reported before a root
      // that is not a MaterialCardView raises ClassCastException.
      MaterialCardView variationOptionRow = (MaterialCardView) rootView;

      return new ItemVariationOptionBinding((MaterialCardView) rootView, variationOptionDesc,
          variationOptionPrice, variationOptionRow);
    }
    // Example: if variationOptionPrice is absent, the description lookup passes and the message
    // names the variationOptionPrice resource in package:id/ form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
