/*
 * Binds the item_basket_dialog layout: a LinearLayout root with a remove ImageButton, a split
 * CheckBox, and TextViews for the name, subtitle, quantity, total and a new badge. Either inflate
 * overload produces a tree that bind checks with seven lookups in a fixed order. The binding is
 * built only if every child is present.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class ItemBasketDialogBinding implements ViewBinding {
  /**
   * The same LinearLayout that was passed to bind, exposed through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnItemRemove;

  @NonNull
  public final TextView itemName;

  @NonNull
  public final TextView itemNewBadge;

  @NonNull
  public final TextView itemQty;

  /**
   * Typed CheckBox, so bind needs the view under itemSplitCheck to be a CheckBox or a subclass.
   */
  @NonNull
  public final CheckBox itemSplitCheck;

  @NonNull
  public final TextView itemSubtitle;

  @NonNull
  public final TextView itemTotal;

  private ItemBasketDialogBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnItemRemove, @NonNull TextView itemName,
      @NonNull TextView itemNewBadge, @NonNull TextView itemQty, @NonNull CheckBox itemSplitCheck,
      @NonNull TextView itemSubtitle, @NonNull TextView itemTotal) {
    this.rootView = rootView;
    this.btnItemRemove = btnItemRemove;
    this.itemName = itemName;
    this.itemNewBadge = itemNewBadge;
    this.itemQty = itemQty;
    this.itemSplitCheck = itemSplitCheck;
    this.itemSubtitle = itemSubtitle;
    this.itemTotal = itemTotal;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBasketDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Both parameters are passed to the inflate call below. When attachToParent is true, parent must
   * also be non-null for addView.
   */
  @NonNull
  public static ItemBasketDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so a requested attachment is done by the explicit addView
    // call and not by the inflater.
    View root = inflater.inflate(R.layout.item_basket_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBasketDialogBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    // A failed lookup skips the remaining lookups and the constructor, leaving id at the missing
    // child's resource ID for the message below.
    missingId: {
      id = R.id.btnItemRemove;
      ImageButton btnItemRemove = ViewBindings.findChildViewById(rootView, id);
      if (btnItemRemove == null) {
        break missingId;
      }

      id = R.id.itemName;
      TextView itemName = ViewBindings.findChildViewById(rootView, id);
      if (itemName == null) {
        break missingId;
      }

      id = R.id.itemNewBadge;
      TextView itemNewBadge = ViewBindings.findChildViewById(rootView, id);
      if (itemNewBadge == null) {
        break missingId;
      }

      id = R.id.itemQty;
      TextView itemQty = ViewBindings.findChildViewById(rootView, id);
      if (itemQty == null) {
        break missingId;
      }

      id = R.id.itemSplitCheck;
      CheckBox itemSplitCheck = ViewBindings.findChildViewById(rootView, id);
      if (itemSplitCheck == null) {
        break missingId;
      }

      id = R.id.itemSubtitle;
      TextView itemSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (itemSubtitle == null) {
        break missingId;
      }

      id = R.id.itemTotal;
      TextView itemTotal = ViewBindings.findChildViewById(rootView, id);
      if (itemTotal == null) {
        break missingId;
      }

      // All seven references are non-null at this point, which the @NonNull field annotations
      // depend on.
      return new ItemBasketDialogBinding((LinearLayout) rootView, btnItemRemove, itemName,
          itemNewBadge, itemQty, itemSplitCheck, itemSubtitle, itemTotal);
    }
    // For example, a row layout without itemSplitCheck passes the first four checks, then stops
    // with id set to R.id.itemSplitCheck, and that resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
