/*
 * Binds the dialog_variation_selection layout to final fields: a LinearLayout root holding a done
 * button, an options RecyclerView and a product-name TextView. Both inflate overloads build the
 * view tree and pass it to bind. bind looks up the three children in a fixed order and either
 * constructs the binding or throws on the first child that is absent.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class DialogVariationSelectionBinding implements ViewBinding {
  /**
   * Returned by getRoot, and typed LinearLayout because bind casts the root view to that class.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnVariationDone;

  @NonNull
  public final RecyclerView variationOptionsGrid;

  @NonNull
  public final TextView variationProductName;

  private DialogVariationSelectionBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnVariationDone, @NonNull RecyclerView variationOptionsGrid,
      @NonNull TextView variationProductName) {
    this.rootView = rootView;
    this.btnVariationDone = btnVariationDone;
    this.variationOptionsGrid = variationOptionsGrid;
    this.variationProductName = variationProductName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogVariationSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it below.
   */
  @NonNull
  public static DialogVariationSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater give the root layout parameters from it. Passing false
    // leaves attachment to the branch below, so the root is added at most once.
    View root = inflater.inflate(R.layout.dialog_variation_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogVariationSelectionBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.btnVariationDone;
      Button btnVariationDone = ViewBindings.findChildViewById(rootView, id);
      if (btnVariationDone == null) {
        break missingId;
      }

      id = R.id.variationOptionsGrid;
      RecyclerView variationOptionsGrid = ViewBindings.findChildViewById(rootView, id);
      if (variationOptionsGrid == null) {
        break missingId;
      }

      id = R.id.variationProductName;
      TextView variationProductName = ViewBindings.findChildViewById(rootView, id);
      if (variationProductName == null) {
        break missingId;
      }

      return new DialogVariationSelectionBinding((LinearLayout) rootView, btnVariationDone,
          variationOptionsGrid, variationProductName);
    }
    // For example, if the button is found but there is no variationOptionsGrid child, id still
    // holds R.id.variationOptionsGrid, and the message ends with that resource's
    // package:id/variationOptionsGrid name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
