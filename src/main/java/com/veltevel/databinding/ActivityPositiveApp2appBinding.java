/*
 * Gives typed access to a LinearLayout-rooted screen with three action buttons, two status texts,
 * an amount text, a log text, a toolbar and an embedded numpad. inflate creates the tree from
 * R.layout.activity_positive_app2app and passes it to bind. bind finds each child by id in a fixed
 * order, binds the numpad include through its own binding class, and builds an instance only when
 * nothing is missing. Otherwise it throws with the resource name of the first absent id.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * Final, with a private constructor, so bind is the only way to obtain an instance, and every
 * public field is set once and never null.
 */
public final class ActivityPositiveApp2appBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnPositiveRefund;

  @NonNull
  public final Button btnPositiveReversal;

  @NonNull
  public final Button btnPositiveSale;

  @NonNull
  public final TextView positiveAmountDisplay;

  @NonNull
  public final TextView positiveLibStatus;

  /**
   * Holds the numpad's own binding object rather than its root view, so its inner views are
   * reached through this field without further lookups.
   */
  @NonNull
  public final ViewNumpadEmbeddedBinding positiveNumpadInclude;

  @NonNull
  public final TextView positiveStatusLog;

  @NonNull
  public final MaterialToolbar positiveToolbar;

  /**
   * The three Button parameters and four TextView parameters each share a type, so their order
   * here and in the call from bind must stay aligned, or views end up in the wrong fields without
   * a compile error.
   */
  private ActivityPositiveApp2appBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnPositiveRefund, @NonNull Button btnPositiveReversal,
      @NonNull Button btnPositiveSale, @NonNull TextView positiveAmountDisplay,
      @NonNull TextView positiveLibStatus,
      @NonNull ViewNumpadEmbeddedBinding positiveNumpadInclude,
      @NonNull TextView positiveStatusLog, @NonNull MaterialToolbar positiveToolbar) {
    this.rootView = rootView;
    this.btnPositiveRefund = btnPositiveRefund;
    this.btnPositiveReversal = btnPositiveReversal;
    this.btnPositiveSale = btnPositiveSale;
    this.positiveAmountDisplay = positiveAmountDisplay;
    this.positiveLibStatus = positiveLibStatus;
    this.positiveNumpadInclude = positiveNumpadInclude;
    this.positiveStatusLog = positiveStatusLog;
    this.positiveToolbar = positiveToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPositiveApp2appBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPositiveApp2appBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, only shapes the layout parameters. Passing false keeps the inflater
    // returning the layout root so bind searches from the right view.
    View root = inflater.inflate(R.layout.activity_positive_app2app, parent, false);
    // Attaching by hand requires a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPositiveApp2appBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets every failed check share the single throw below. Each break leaves id
    // set to the view just searched for.
    missingId: {
      id = R.id.btnPositiveRefund;
      Button btnPositiveRefund = ViewBindings.findChildViewById(rootView, id);
      if (btnPositiveRefund == null) {
        break missingId;
      }

      id = R.id.btnPositiveReversal;
      Button btnPositiveReversal = ViewBindings.findChildViewById(rootView, id);
      if (btnPositiveReversal == null) {
        break missingId;
      }

      id = R.id.btnPositiveSale;
      Button btnPositiveSale = ViewBindings.findChildViewById(rootView, id);
      if (btnPositiveSale == null) {
        break missingId;
      }

      id = R.id.positiveAmountDisplay;
      TextView positiveAmountDisplay = ViewBindings.findChildViewById(rootView, id);
      if (positiveAmountDisplay == null) {
        break missingId;
      }

      id = R.id.positiveLibStatus;
      TextView positiveLibStatus = ViewBindings.findChildViewById(rootView, id);
      if (positiveLibStatus == null) {
        break missingId;
      }

      id = R.id.positiveNumpadInclude;
      View positiveNumpadInclude = ViewBindings.findChildViewById(rootView, id);
      if (positiveNumpadInclude == null) {
        break missingId;
      }
      // Bound as soon as it is found, before positiveStatusLog and positiveToolbar are looked up.
      // A fault inside the numpad layout is therefore reported by ViewNumpadEmbeddedBinding first.
      ViewNumpadEmbeddedBinding viewNumpadEmbeddedBinding = ViewNumpadEmbeddedBinding.bind(positiveNumpadInclude);

      id = R.id.positiveStatusLog;
      TextView positiveStatusLog = ViewBindings.findChildViewById(rootView, id);
      if (positiveStatusLog == null) {
        break missingId;
      }

      id = R.id.positiveToolbar;
      MaterialToolbar positiveToolbar = ViewBindings.findChildViewById(rootView, id);
      if (positiveToolbar == null) {
        break missingId;
      }

      // Reached only after all eight lookups succeed. The cast to LinearLayout is the last check
      // and throws ClassCastException for a root of another type.
      return new ActivityPositiveApp2appBinding((LinearLayout) rootView, btnPositiveRefund,
          btnPositiveReversal, btnPositiveSale, positiveAmountDisplay, positiveLibStatus,
          viewNumpadEmbeddedBinding, positiveStatusLog, positiveToolbar);
    }
    // Example: if positiveLibStatus and positiveToolbar are both absent, the search stops at
    // positiveLibStatus, so the message names only that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
