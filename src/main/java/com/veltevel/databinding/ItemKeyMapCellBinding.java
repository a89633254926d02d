/*
 * Gives typed access to the item_key_map_cell layout: a MaterialCardView root and nine fields.
 * keyMapCard is the root itself; the other eight are children found by id. The inflate overloads
 * inflate the layout and pass the result to bind. bind runs the eight lookups in order and builds
 * the instance through the private constructor only when all succeed. The first missing id is
 * named in a NullPointerException. Since every field is final and non-null, code using the binding
 * can read any view without null checks.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;
import com.google.android.material.card.MaterialCardView;

public final class ItemKeyMapCellBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Typed as plain View, so any view class under this id passes the lookup.
   */
  @NonNull
  public final View keyMapBlank;

  /**
   * Same object as the root; there is no id lookup for it.
   */
  @NonNull
  public final MaterialCardView keyMapCard;

  @NonNull
  public final TextView keyMapImageInitial;

  /**
   * Also a plain View, so its class is not checked.
   */
  @NonNull
  public final View keyMapImagePlaceholder;

  /**
   * The FrameLayout, ImageView and LinearLayout fields have narrower types. A view with a matching
   * id but another class makes bind throw a ClassCastException rather than the missing-id error.
   */
  @NonNull
  public final FrameLayout keyMapImageSection;

  @NonNull
  public final TextView keyMapLabel;

  @NonNull
  public final ImageView keyMapProductImage;

  @NonNull
  public final TextView keyMapQtyBadge;

  @NonNull
  public final LinearLayout keyMapTextSection;

  /**
   * Private, so every instance carries all ten references checked in bind.
   */
  private ItemKeyMapCellBinding(@NonNull MaterialCardView rootView, @NonNull View keyMapBlank,
      @NonNull MaterialCardView keyMapCard, @NonNull TextView keyMapImageInitial,
      @NonNull View keyMapImagePlaceholder, @NonNull FrameLayout keyMapImageSection,
      @NonNull TextView keyMapLabel, @NonNull ImageView keyMapProductImage,
      @NonNull TextView keyMapQtyBadge, @NonNull LinearLayout keyMapTextSection) {
    this.rootView = rootView;
    this.keyMapBlank = keyMapBlank;
    this.keyMapCard = keyMapCard;
    this.keyMapImageInitial = keyMapImageInitial;
    this.keyMapImagePlaceholder = keyMapImagePlaceholder;
    this.keyMapImageSection = keyMapImageSection;
    this.keyMapLabel = keyMapLabel;
    this.keyMapProductImage = keyMapProductImage;
    this.keyMapQtyBadge = keyMapQtyBadge;
    this.keyMapTextSection = keyMapTextSection;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemKeyMapCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemKeyMapCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the returned view the card root, which bind requires.
    View root = inflater.inflate(R.layout.item_key_map_cell, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemKeyMapCellBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.keyMapBlank;
      // Lookups go in this order and stop at the first miss, so later ids are never reported while
      // an earlier one is missing.
      View keyMapBlank = ViewBindings.findChildViewById(rootView, id);
      if (keyMapBlank == null) {
        break missingId;
      }

      // The root is cast rather than searched. A non-card root throws a ClassCastException here,
      // after keyMapBlank was found.
      MaterialCardView keyMapCard = (MaterialCardView) rootView;

      id = R.id.keyMapImageInitial;
      TextView keyMapImageInitial = ViewBindings.findChildViewById(rootView, id);
      if (keyMapImageInitial == null) {
        break missingId;
      }

      id = R.id.keyMapImagePlaceholder;
      View keyMapImagePlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (keyMapImagePlaceholder == null) {
        break missingId;
      }

      id = R.id.keyMapImageSection;
      FrameLayout keyMapImageSection = ViewBindings.findChildViewById(rootView, id);
      if (keyMapImageSection == null) {
        break missingId;
      }

      id = R.id.keyMapLabel;
      TextView keyMapLabel = ViewBindings.findChildViewById(rootView, id);
      if (keyMapLabel == null) {
        break missingId;
      }

      id = R.id.keyMapProductImage;
      ImageView keyMapProductImage = ViewBindings.findChildViewById(rootView, id);
      if (keyMapProductImage == null) {
        break missingId;
      }

      id = R.id.keyMapQtyBadge;
      TextView keyMapQtyBadge = ViewBindings.findChildViewById(rootView, id);
      if (keyMapQtyBadge == null) {
        break missingId;
      }

      id = R.id.keyMapTextSection;
      LinearLayout keyMapTextSection = ViewBindings.findChildViewById(rootView, id);
      if (keyMapTextSection == null) {
        break missingId;
      }

      // The root is cast again for the rootView parameter; both references point to the same card.
      return new ItemKeyMapCellBinding((MaterialCardView) rootView, keyMapBlank, keyMapCard,
          keyMapImageInitial, keyMapImagePlaceholder, keyMapImageSection, keyMapLabel,
          keyMapProductImage, keyMapQtyBadge, keyMapTextSection);
    }
    // id holds the first id that was not found, for example R.id.keyMapQtyBadge when only that
    // view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
