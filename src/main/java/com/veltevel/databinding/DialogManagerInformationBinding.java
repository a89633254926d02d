/*
 * Gives typed access to the views of the dialog_manager_information layout. Either inflate method
 * builds the tree from that layout and passes its root to bind. bind looks up each required view
 * by id and throws on the first one missing, naming it. An instance is made only after all
 * thirteen TextViews are found, so every field is set once and is never null. getRoot hands back
 * the root LinearLayout for the caller to display or attach.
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

public final class DialogManagerInformationBinding implements ViewBinding {
  /**
   * Private and exposed through getRoot, whose LinearLayout return type narrows ViewBinding's View
   * so callers need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView adminDialogTitle;

  @NonNull
  public final TextView managerInfoHardware;

  @NonNull
  public final TextView managerInfoHardwareLabel;

  @NonNull
  public final TextView managerInfoKeySet;

  @NonNull
  public final TextView managerInfoKeySetLabel;

  @NonNull
  public final TextView managerInfoLocation;

  @NonNull
  public final TextView managerInfoLocationLabel;

  @NonNull
  public final TextView managerInfoTill;

  @NonNull
  public final TextView managerInfoTillLabel;

  @NonNull
  public final TextView managerInfoVenue;

  @NonNull
  public final TextView managerInfoVenueLabel;

  @NonNull
  public final TextView managerInfoVersion;

  @NonNull
  public final TextView managerInfoVersionLabel;

  /**
   * Private, so bind is the only source of instances and each argument has already passed its null
   * check there.
   */
  private DialogManagerInformationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView adminDialogTitle, @NonNull TextView managerInfoHardware,
      @NonNull TextView managerInfoHardwareLabel, @NonNull TextView managerInfoKeySet,
      @NonNull TextView managerInfoKeySetLabel, @NonNull TextView managerInfoLocation,
      @NonNull TextView managerInfoLocationLabel, @NonNull TextView managerInfoTill,
      @NonNull TextView managerInfoTillLabel, @NonNull TextView managerInfoVenue,
      @NonNull TextView managerInfoVenueLabel, @NonNull TextView managerInfoVersion,
      @NonNull TextView managerInfoVersionLabel) {
    this.rootView = rootView;
    this.adminDialogTitle = adminDialogTitle;
    this.managerInfoHardware = managerInfoHardware;
    this.managerInfoHardwareLabel = managerInfoHardwareLabel;
    this.managerInfoKeySet = managerInfoKeySet;
    this.managerInfoKeySetLabel = managerInfoKeySetLabel;
    this.managerInfoLocation = managerInfoLocation;
    this.managerInfoLocationLabel = managerInfoLocationLabel;
    this.managerInfoTill = managerInfoTill;
    this.managerInfoTillLabel = managerInfoTillLabel;
    this.managerInfoVenue = managerInfoVenue;
    this.managerInfoVenueLabel = managerInfoVenueLabel;
    this.managerInfoVersion = managerInfoVersion;
    this.managerInfoVersionLabel = managerInfoVersionLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogManagerInformationBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater cannot build LayoutParams for the root from its XML layout
    // attributes, so the root carries none until it is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogManagerInformationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when a parent is given. The parent then only supplies
    // LayoutParams, and inflate returns the layout's own root instead of the parent, which is what
    // bind must receive.
    View root = inflater.inflate(R.layout.dialog_manager_information, parent, false);
    // A true attachToParent needs a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogManagerInformationBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the first missing one can be named.
    int id;
    // Each failed lookup breaks out of this block. Only a complete set reaches the return inside
    // it, and the code after the block runs just for a missing view.
    missingId: {
      // Lookups run in this fixed order and the first gap wins. With managerInfoTill and
      // managerInfoVenue both absent, the break fires while id holds managerInfoTill, and only
      // that name is reported.
      id = R.id.adminDialogTitle;
      // findChildViewById searches the root's descendants, so views nested in inner layouts are
      // found as well.
      TextView adminDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (adminDialogTitle == null) {
        break missingId;
      }

      id = R.id.managerInfoHardware;
      TextView managerInfoHardware = ViewBindings.findChildViewById(rootView, id);
      if (managerInfoHardware == null) {
        break missingId;
      }

      id = R.id.managerInfoHardwareLabel;
      TextView managerInfoHardwareLabel = ViewBindings.findChildViewById(rootView, id);
      if (managerInfoHardwareLabel == null) {
        break missingId;
      }

      id = R.id.managerInfoKeySet;
      TextView managerInfoKeySet = ViewBindings.findChildViewById(rootView, id);
      if (managerInfoKeySet == null) {
        break missingId;
      }

      id = R.id.managerInfoKeySetLabel;
      TextView managerInfoKeySetLabel = ViewBindings.findChildViewById(rootView, id);
      if (managerInfoKeySetLabel == null) {
        break missingId;
      }

      id = R.id.managerInfoLocation;
      TextView managerInfoLocation = ViewBindings.findChildViewById(rootView, id);
      if (managerInfoLocation == null) {
        break missingId;
      }

      id = R.id.managerInfoLocationLabel;
      TextView managerInfoLocationLabel = ViewBindings.findChildViewById(rootView, id);
      if (managerInfoLocationLabel == null) {
        break missingId;
      }

      id = R.id.managerInfoTill;
      TextView managerInfoTill = ViewBindings.findChildViewById(rootView, id);
      if (managerInfoTill == null) {
        break missingId;
      }

      id = R.id.managerInfoTillLabel;
      TextView managerInfoTillLabel = ViewBindings.findChildViewById(rootView, id);
      if (managerInfoTillLabel == null) {
        break missingId;
      }

      id = R.id.managerInfoVenue;
      TextView managerInfoVenue = ViewBindings.findChildViewById(rootView, id);
      if (managerInfoVenue == null) {
        break missingId;
      }

      id = R.id.managerInfoVenueLabel;
      TextView managerInfoVenueLabel = ViewBindings.findChildViewById(rootView, id);
      if (managerInfoVenueLabel == null) {
        break missingId;
      }

      id = R.id.managerInfoVersion;
      TextView managerInfoVersion = ViewBindings.findChildViewById(rootView, id);
      if (managerInfoVersion == null) {
        break missingId;
      }

      id = R.id.managerInfoVersionLabel;
      TextView managerInfoVersionLabel = ViewBindings.findChildViewById(rootView, id);
      if (managerInfoVersionLabel == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException here even though every lookup passed.
      return new DialogManagerInformationBinding((LinearLayout) rootView, adminDialogTitle,
          managerInfoHardware, managerInfoHardwareLabel, managerInfoKeySet, managerInfoKeySetLabel,
          managerInfoLocation, managerInfoLocationLabel, managerInfoTill, managerInfoTillLabel,
          managerInfoVenue, managerInfoVenueLabel, managerInfoVersion, managerInfoVersionLabel);
    }
    // getResourceName returns the id as package:type/entry, so a missing managerInfoVersionLabel
    // gives a message ending in :id/managerInfoVersionLabel.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
