/*
 * Wraps a printer-station row so that its three text views are reachable as fields after one
 * lookup pass. inflate builds the item_printer_station layout and forwards the root to bind. bind
 * locates stationCurrent, stationName and stationTap in that order, then either returns the holder
 * or throws, naming the first absent view.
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
 * ViewBinding for res/layout/item_printer_station.xml
 * <p>
 * Provides type-safe access to views in res/layout/item_printer_station.xml.
 */
public final class ItemPrinterStationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView stationCurrent;

  @NonNull
  public final TextView stationName;

  @NonNull
  public final TextView stationTap;

  private ItemPrinterStationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView stationCurrent, @NonNull TextView stationName,
      @NonNull TextView stationTap) {
    this.rootView = rootView;
    this.stationCurrent = stationCurrent;
    this.stationName = stationName;
    this.stationTap = stationTap;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPrinterStationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPrinterStationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed to false so that attaching is decided only by attachToParent. Here
    // parent only supplies layout params, and it must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_printer_station, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPrinterStationBinding bind(@NonNull View rootView) {
    int id;
    // A break out of this block skips the constructor and falls through to the throw, with id
    // still set to the view that was missing.
    missingId: {
      id = R.id.stationCurrent;
      TextView stationCurrent = ViewBindings.findChildViewById(rootView, id);
      if (stationCurrent == null) {
        break missingId;
      }

      id = R.id.stationName;
      TextView stationName = ViewBindings.findChildViewById(rootView, id);
      if (stationName == null) {
        break missingId;
      }

      id = R.id.stationTap;
      TextView stationTap = ViewBindings.findChildViewById(rootView, id);
      if (stationTap == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so a root that is not a LinearLayout ends in
      // ClassCastException after all three lookups succeed.
      return new ItemPrinterStationBinding((LinearLayout) rootView, stationCurrent, stationName,
          stationTap);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
