/*
 * Binds the item_charge_room_guest layout, a LinearLayout root with guestReservation and
 * guestRoomName TextViews, to final fields. Inflation goes through bind, which finds both children
 * in order and, if either is absent, throws with that child's resource name.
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

public final class ItemChargeRoomGuestBinding implements ViewBinding {
  /**
   * The LinearLayout root returned by getRoot; bind casts the view it receives to this class.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView guestReservation;

  @NonNull
  public final TextView guestRoomName;

  private ItemChargeRoomGuestBinding(@NonNull LinearLayout rootView,
      @NonNull TextView guestReservation, @NonNull TextView guestRoomName) {
    this.rootView = rootView;
    this.guestReservation = guestReservation;
    this.guestRoomName = guestRoomName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChargeRoomGuestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Setting attachToParent to true requires a non-null parent, because addView is called on it
   * directly.
   */
  @NonNull
  public static ItemChargeRoomGuestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the root, so it is added to parent at most
    // once.
    View root = inflater.inflate(R.layout.item_charge_room_guest, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChargeRoomGuestBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    // The reservation view is checked before the room name. A missing view breaks out of the block
    // with id still set to that view's ID.
    missingId: {
      id = R.id.guestReservation;
      TextView guestReservation = ViewBindings.findChildViewById(rootView, id);
      if (guestReservation == null) {
        break missingId;
      }

      id = R.id.guestRoomName;
      TextView guestRoomName = ViewBindings.findChildViewById(rootView, id);
      if (guestRoomName == null) {
        break missingId;
      }

      return new ItemChargeRoomGuestBinding((LinearLayout) rootView, guestReservation,
          guestRoomName);
    }
    // For instance, if neither child exists, only the first lookup runs and the message names
    // guestReservation.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
