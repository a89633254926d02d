/*
 * Binds the views of one product card whose root is a MaterialCardView. inflate parses
 * item_product and passes the root to bind. bind looks up the seven children in field order and
 * builds the holder only when every one exists; otherwise it throws with the first missing id. The
 * fields are final, so a holder stays tied to the one card view it was built from.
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
 * ViewBinding for res/layout/item_product.xml
 * <p>
 * Provides type-safe access to views in res/layout/item_product.xml.
 */
public final class ItemProductBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView productDepartment;

  @NonNull
  public final ImageView productImage;

  @NonNull
  public final TextView productImageInitial;

  /**
   * Declared as a plain View, so any widget that carries this id is accepted without a narrower
   * type check.
   */
  @NonNull
  public final View productImagePlaceholder;

  @NonNull
  public final TextView productLongName;

  @NonNull
  public final TextView productName;

  @NonNull
  public final TextView productQtyBadge;

  private ItemProductBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView productDepartment, @NonNull ImageView productImage,
      @NonNull TextView productImageInitial, @NonNull View productImagePlaceholder,
      @NonNull TextView productLongName, @NonNull TextView productName,
      @NonNull TextView productQtyBadge) {
    this.rootView = rootView;
    this.productDepartment = productDepartment;
    this.productImage = productImage;
    this.productImageInitial = productImageInitial;
    this.productImagePlaceholder = productImagePlaceholder;
    this.productLongName = productLongName;
    this.productName = productName;
    this.productQtyBadge = productQtyBadge;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProductBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the card is created without container
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProductBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attachToParent is true, because the explicit addView below
    // does the attaching; that call needs a non-null parent.
    View root = inflater.inflate(R.layout.item_product, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProductBinding bind(@NonNull View rootView) {
    int id;
    // In this labeled block, a break jumps past the constructor to the throw. Because id is
    // reassigned before every lookup, it names the view that was missing.
    missingId: {
      id = R.id.productDepartment;
      // The lookup's generic result is cast to the declared type on assignment. A view of another
      // class under this id therefore fails with ClassCastException instead of returning null.
      TextView productDepartment = ViewBindings.findChildViewById(rootView, id);
      if (productDepartment == null) {
        break missingId;
      }

      id = R.id.productImage;
      ImageView productImage = ViewBindings.findChildViewById(rootView, id);
      if (productImage == null) {
        break missingId;
      }

      id = R.id.productImageInitial;
      TextView productImageInitial = ViewBindings.findChildViewById(rootView, id);
      if (productImageInitial == null) {
        break missingId;
      }

      id = R.id.productImagePlaceholder;
      View productImagePlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (productImagePlaceholder == null) {
        break missingId;
      }

      id = R.id.productLongName;
      TextView productLongName = ViewBindings.findChildViewById(rootView, id);
      if (productLongName == null) {
        break missingId;
      }

      id = R.id.productName;
      TextView productName = ViewBindings.findChildViewById(rootView, id);
      if (productName == null) {
        break missingId;
      }

      id = R.id.productQtyBadge;
      TextView productQtyBadge = ViewBindings.findChildViewById(rootView, id);
      if (productQtyBadge == null) {
        break missingId;
      }

      return new ItemProductBinding((MaterialCardView) rootView, productDepartment, productImage,
          productImageInitial, productImagePlaceholder, productLongName, productName,
          productQtyBadge);
    }
    // Example: if productQtyBadge is the only absent view, the six earlier lookups pass, id equals
    // R.id.productQtyBadge, and the message carries that id's name in package:id/productQtyBadge
    // form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
