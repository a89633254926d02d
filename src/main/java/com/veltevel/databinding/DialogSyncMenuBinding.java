/*
 * Binds the sync-menu dialog layout, whose root is a ScrollView, to seven MaterialCardView entries
 * and two TextViews. The inflate overloads inflate R.layout.dialog_sync_menu and pass the root to
 * bind, which finds each view in a fixed order. It builds the object through the private
 * constructor only if all nine views exist. Otherwise it throws an exception naming the first
 * missing id. Fields are final, so the binding keeps pointing at the views of the tree it was
 * bound to.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;
import com.google.android.material.card.MaterialCardView;

/**
 * Unlike the LinearLayout-rooted bindings here, getRoot returns a ScrollView, which is the type
 * bind casts the root to.
 */
public final class DialogSyncMenuBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * The menu entries are held as MaterialCardView, so any click handling is attached to the cards
   * themselves.
   */
  @NonNull
  public final MaterialCardView btnSyncMenuBack;

  @NonNull
  public final MaterialCardView btnSyncMenuClearGroups;

  @NonNull
  public final MaterialCardView btnSyncMenuClearProducts;

  @NonNull
  public final MaterialCardView btnSyncMenuElinaConfig;

  @NonNull
  public final MaterialCardView btnSyncMenuSyncGroups;

  @NonNull
  public final MaterialCardView btnSyncMenuSyncProducts;

  @NonNull
  public final MaterialCardView btnSyncMenuSyncTill;

  /**
   * The title and subtitle are looked up separately from the btnSyncMenuSyncTill card and stored
   * as their own fields.
   */
  @NonNull
  public final TextView btnSyncMenuSyncTillSubtitle;

  @NonNull
  public final TextView btnSyncMenuSyncTillTitle;

  /**
   * Every argument has already passed a null check in bind before it reaches here.
   */
  private DialogSyncMenuBinding(@NonNull ScrollView rootView,
      @NonNull MaterialCardView btnSyncMenuBack,
      @NonNull MaterialCardView btnSyncMenuClearGroups,
      @NonNull MaterialCardView btnSyncMenuClearProducts,
      @NonNull MaterialCardView btnSyncMenuElinaConfig,
      @NonNull MaterialCardView btnSyncMenuSyncGroups,
      @NonNull MaterialCardView btnSyncMenuSyncProducts,
      @NonNull MaterialCardView btnSyncMenuSyncTill,
      @NonNull TextView btnSyncMenuSyncTillSubtitle,
      @NonNull TextView btnSyncMenuSyncTillTitle) {
    this.rootView = rootView;
    this.btnSyncMenuBack = btnSyncMenuBack;
    this.btnSyncMenuClearGroups = btnSyncMenuClearGroups;
    this.btnSyncMenuClearProducts = btnSyncMenuClearProducts;
    this.btnSyncMenuElinaConfig = btnSyncMenuElinaConfig;
    this.btnSyncMenuSyncGroups = btnSyncMenuSyncGroups;
    this.btnSyncMenuSyncProducts = btnSyncMenuSyncProducts;
    this.btnSyncMenuSyncTill = btnSyncMenuSyncTill;
    this.btnSyncMenuSyncTillSubtitle = btnSyncMenuSyncTillSubtitle;
    this.btnSyncMenuSyncTillTitle = btnSyncMenuSyncTillTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSyncMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container LayoutParams and is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSyncMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater; parent only supplies layout parameters here.
    View root = inflater.inflate(R.layout.dialog_sync_menu, parent, false);
    // A true attachToParent calls addView on parent directly, so parent must not be null in that
    // case.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSyncMenuBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Example: if btnSyncMenuSyncTillTitle is the only absent view, eight checks pass, id holds
      // that last id, and the exception names it.
      id = R.id.btnSyncMenuBack;
      MaterialCardView btnSyncMenuBack = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncMenuBack == null) {
        break missingId;
      }

      id = R.id.btnSyncMenuClearGroups;
      MaterialCardView btnSyncMenuClearGroups = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncMenuClearGroups == null) {
        break missingId;
      }

      id = R.id.btnSyncMenuClearProducts;
      MaterialCardView btnSyncMenuClearProducts = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncMenuClearProducts == null) {
        break missingId;
      }

      id = R.id.btnSyncMenuElinaConfig;
      MaterialCardView btnSyncMenuElinaConfig = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncMenuElinaConfig == null) {
        break missingId;
      }

      id = R.id.btnSyncMenuSyncGroups;
      MaterialCardView btnSyncMenuSyncGroups = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncMenuSyncGroups == null) {
        break missingId;
      }

      id = R.id.btnSyncMenuSyncProducts;
      MaterialCardView btnSyncMenuSyncProducts = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncMenuSyncProducts == null) {
        break missingId;
      }

      id = R.id.btnSyncMenuSyncTill;
      MaterialCardView btnSyncMenuSyncTill = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncMenuSyncTill == null) {
        break missingId;
      }

      // These two text views are checked after the card entries, so a missing card is reported
      // before a missing text.
      id = R.id.btnSyncMenuSyncTillSubtitle;
      TextView btnSyncMenuSyncTillSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncMenuSyncTillSubtitle == null) {
        break missingId;
      }

      id = R.id.btnSyncMenuSyncTillTitle;
      TextView btnSyncMenuSyncTillTitle = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncMenuSyncTillTitle == null) {
        break missingId;
      }

      // The cast needs a ScrollView root; a root of any other type fails here after all the
      // lookups.
      return new DialogSyncMenuBinding((ScrollView) rootView, btnSyncMenuBack,
          btnSyncMenuClearGroups, btnSyncMenuClearProducts, btnSyncMenuElinaConfig,
          btnSyncMenuSyncGroups, btnSyncMenuSyncProducts, btnSyncMenuSyncTill,
          btnSyncMenuSyncTillSubtitle, btnSyncMenuSyncTillTitle);
    }
    // getResourceName converts the id left by the failed check into a full resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
