/*
 * Gives typed access to the views of the item_find_gateway layout, whose root is a
 * MaterialCardView. That root is exposed both through getRoot and as findGatewayCard, and three
 * TextViews are found by id. The inflate overloads inflate the layout and hand it to bind, and
 * bind builds the instance only when every lookup succeeds. A missing id ends in a
 * NullPointerException that names it.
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

public final class ItemFindGatewayBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView findGatewayAddress;

  /**
   * The same object as the root. bind takes it by cast, not by id lookup.
   */
  @NonNull
  public final MaterialCardView findGatewayCard;

  @NonNull
  public final TextView findGatewayMeta;

  @NonNull
  public final TextView findGatewayName;

  private ItemFindGatewayBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView findGatewayAddress, @NonNull MaterialCardView findGatewayCard,
      @NonNull TextView findGatewayMeta, @NonNull TextView findGatewayName) {
    this.rootView = rootView;
    this.findGatewayAddress = findGatewayAddress;
    this.findGatewayCard = findGatewayCard;
    this.findGatewayMeta = findGatewayMeta;
    this.findGatewayName = findGatewayName;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFindGatewayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFindGatewayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the inflater returns the card itself; attaching happens separately
    // below.
    View root = inflater.inflate(R.layout.item_find_gateway, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFindGatewayBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.findGatewayAddress;
      // A view with this id but of another class throws a ClassCastException here, not the
      // missing-id error.
      TextView findGatewayAddress = ViewBindings.findChildViewById(rootView, id);
      if (findGatewayAddress == null) {
        break missingId;
      }

      // The card is the root itself, so it is cast rather than searched for. A root that is not a
      // MaterialCardView throws a ClassCastException, and id is not updated for it.
      MaterialCardView findGatewayCard = (MaterialCardView) rootView;

      id = R.id.findGatewayMeta;
      TextView findGatewayMeta = ViewBindings.findChildViewById(rootView, id);
      if (findGatewayMeta == null) {
        break missingId;
      }

      id = R.id.findGatewayName;
      TextView findGatewayName = ViewBindings.findChildViewById(rootView, id);
      if (findGatewayName == null) {
        break missingId;
      }

      return new ItemFindGatewayBinding((MaterialCardView) rootView, findGatewayAddress,
          findGatewayCard, findGatewayMeta, findGatewayName);
    }
    // id holds the last id tried, which is the first one not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
