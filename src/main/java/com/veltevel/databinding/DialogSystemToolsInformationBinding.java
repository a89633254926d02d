/*
 * Binds the system tools information dialog layout to typed fields, so callers reach its ten
 * required child views without lookups of their own. Creation runs one way: an inflate overload
 * builds the tree from the layout, then bind searches it for each id in a fixed order. The object
 * is constructed only if no view is missing. Four cards and six text views are held as separate
 * final fields, and the root LinearLayout comes back through getRoot.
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
import com.google.android.material.card.MaterialCardView;

/**
 * The private constructor leaves bind as the only factory, so an instance with some fields unset
 * never exists.
 */
public final class DialogSystemToolsInformationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView adminDialogTitle;

  @NonNull
  public final MaterialCardView btnSystemToolsCashDrawer;

  @NonNull
  public final TextView btnSystemToolsCashDrawerSource;

  @NonNull
  public final MaterialCardView btnSystemToolsCustomerDisplay;

  @NonNull
  public final TextView btnSystemToolsCustomerDisplayStatus;

  @NonNull
  public final TextView btnSystemToolsCustomerDisplayUse;

  @NonNull
  public final MaterialCardView btnSystemToolsNetwork;

  @NonNull
  public final MaterialCardView btnSystemToolsTillConfig;

  @NonNull
  public final TextView btnSystemToolsTillConfigNearPay;

  @NonNull
  public final TextView btnSystemToolsTillConfigSubtitle;

  /**
   * Arguments are positional and several share a type, such as the six TextView ones. Swapping two
   * of them in the call from bind would still compile but would wire a field to the wrong view.
   */
  private DialogSystemToolsInformationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView adminDialogTitle, @NonNull MaterialCardView btnSystemToolsCashDrawer,
      @NonNull TextView btnSystemToolsCashDrawerSource,
      @NonNull MaterialCardView btnSystemToolsCustomerDisplay,
      @NonNull TextView btnSystemToolsCustomerDisplayStatus,
      @NonNull TextView btnSystemToolsCustomerDisplayUse,
      @NonNull MaterialCardView btnSystemToolsNetwork,
      @NonNull MaterialCardView btnSystemToolsTillConfig,
      @NonNull TextView btnSystemToolsTillConfigNearPay,
      @NonNull TextView btnSystemToolsTillConfigSubtitle) {
    this.rootView = rootView;
    this.adminDialogTitle = adminDialogTitle;
    this.btnSystemToolsCashDrawer = btnSystemToolsCashDrawer;
    this.btnSystemToolsCashDrawerSource = btnSystemToolsCashDrawerSource;
    this.btnSystemToolsCustomerDisplay = btnSystemToolsCustomerDisplay;
    this.btnSystemToolsCustomerDisplayStatus = btnSystemToolsCustomerDisplayStatus;
    this.btnSystemToolsCustomerDisplayUse = btnSystemToolsCustomerDisplayUse;
    this.btnSystemToolsNetwork = btnSystemToolsNetwork;
    this.btnSystemToolsTillConfig = btnSystemToolsTillConfig;
    this.btnSystemToolsTillConfigNearPay = btnSystemToolsTillConfigNearPay;
    this.btnSystemToolsTillConfigSubtitle = btnSystemToolsTillConfigSubtitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the root given to bind, already narrowed to LinearLayout by the cast there.
    return rootView;
  }

  @NonNull
  public static DialogSystemToolsInformationBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form for a detached tree, equal to passing a null parent and false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSystemToolsInformationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false, so attaching happens in one place, the addView below,
    // while the parent still supplies layout params for the root. Passing attachToParent true with
    // a null parent fails at addView with a NullPointerException.
    View root = inflater.inflate(R.layout.dialog_system_tools_information, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSystemToolsInformationBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id still held in `id`.
    int id;
    missingId: {
      id = R.id.adminDialogTitle;
      // Each lookup searches beneath rootView and yields null when the id is absent, which sends
      // control past the return to the throw at the end.
      TextView adminDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (adminDialogTitle == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsCashDrawer;
      MaterialCardView btnSystemToolsCashDrawer = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsCashDrawer == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsCashDrawerSource;
      TextView btnSystemToolsCashDrawerSource = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsCashDrawerSource == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsCustomerDisplay;
      MaterialCardView btnSystemToolsCustomerDisplay = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsCustomerDisplay == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsCustomerDisplayStatus;
      // The generic return is cast to TextView at this assignment, so a view with this id but of
      // another class raises ClassCastException rather than being reported as missing.
      TextView btnSystemToolsCustomerDisplayStatus = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsCustomerDisplayStatus == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsCustomerDisplayUse;
      TextView btnSystemToolsCustomerDisplayUse = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsCustomerDisplayUse == null) {
        break missingId;
      }

      // Worked case: if the network card is absent, the six lookups above have already succeeded
      // and id now equals R.id.btnSystemToolsNetwork. The break then skips the last three
      // searches, so the message names this card and nothing after it.
      id = R.id.btnSystemToolsNetwork;
      MaterialCardView btnSystemToolsNetwork = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsNetwork == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsTillConfig;
      MaterialCardView btnSystemToolsTillConfig = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsTillConfig == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsTillConfigNearPay;
      TextView btnSystemToolsTillConfigNearPay = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsTillConfigNearPay == null) {
        break missingId;
      }

      id = R.id.btnSystemToolsTillConfigSubtitle;
      TextView btnSystemToolsTillConfigSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemToolsTillConfigSubtitle == null) {
        break missingId;
      }

      // Only reached with all ten views found; the LinearLayout cast then requires the layout root
      // to be that type or throws ClassCastException.
      return new DialogSystemToolsInformationBinding((LinearLayout) rootView, adminDialogTitle,
          btnSystemToolsCashDrawer, btnSystemToolsCashDrawerSource, btnSystemToolsCustomerDisplay,
          btnSystemToolsCustomerDisplayStatus, btnSystemToolsCustomerDisplayUse,
          btnSystemToolsNetwork, btnSystemToolsTillConfig, btnSystemToolsTillConfigNearPay,
          btnSystemToolsTillConfigSubtitle);
    }
    // The full resource name, for example "com.veltevel:id/btnSystemToolsNetwork", points straight
    // at the layout entry that is missing.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
