/*
 * Binds the dialog_manager layout to fifteen typed fields under a LinearLayout root: a title, a
 * set of MaterialCardView tiles, several TextViews, and an offline sync container with a count.
 * inflate loads the layout and passes its root to bind. bind resolves every ID below that root in
 * declaration order and only then calls the private constructor, so a built instance has all
 * fifteen references set and none of them null. If any lookup fails, no binding is returned: bind
 * throws a NullPointerException naming the first missing ID, and later IDs are not checked.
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

public final class DialogManagerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView adminDialogTitle;

  /**
   * Typed as a MaterialCardView although its name begins with btn, so the layout must declare a
   * card under this ID, or bind fails with a ClassCastException.
   */
  @NonNull
  public final MaterialCardView btnAdminManagement;

  @NonNull
  public final MaterialCardView btnAdminReports;

  @NonNull
  public final MaterialCardView btnManagerCashDrawer;

  /**
   * A TextView, not a card, despite the btn prefix. It and the btn...Label fields are separate
   * views that bind looks up by their own IDs, so removing or renaming one in the layout breaks
   * bind even if the matching card remains.
   */
  @NonNull
  public final TextView btnManagerCashDrawerSource;

  @NonNull
  public final MaterialCardView btnManagerExitTill;

  @NonNull
  public final MaterialCardView btnManagerInformation;

  @NonNull
  public final MaterialCardView btnManagerLightMode;

  @NonNull
  public final TextView btnManagerLightModeLabel;

  @NonNull
  public final MaterialCardView btnManagerLogout;

  @NonNull
  public final MaterialCardView btnManagerNoSale;

  @NonNull
  public final MaterialCardView btnManagerProductBrowser;

  @NonNull
  public final TextView btnManagerProductBrowserLabel;

  /**
   * bind finds offlineSyncCount by searching the whole tree under the root, not inside this field,
   * so the code does not depend on the count being nested in this container.
   */
  @NonNull
  public final LinearLayout offlineSyncContainer;

  @NonNull
  public final TextView offlineSyncCount;

  private DialogManagerBinding(@NonNull LinearLayout rootView,
      @NonNull TextView adminDialogTitle, @NonNull MaterialCardView btnAdminManagement,
      @NonNull MaterialCardView btnAdminReports, @NonNull MaterialCardView btnManagerCashDrawer,
      @NonNull TextView btnManagerCashDrawerSource, @NonNull MaterialCardView btnManagerExitTill,
      @NonNull MaterialCardView btnManagerInformation, @NonNull MaterialCardView btnManagerLightMode,
      @NonNull TextView btnManagerLightModeLabel, @NonNull MaterialCardView btnManagerLogout,
      @NonNull MaterialCardView btnManagerNoSale, @NonNull MaterialCardView btnManagerProductBrowser,
      @NonNull TextView btnManagerProductBrowserLabel, @NonNull LinearLayout offlineSyncContainer,
      @NonNull TextView offlineSyncCount) {
    this.rootView = rootView;
    this.adminDialogTitle = adminDialogTitle;
    this.btnAdminManagement = btnAdminManagement;
    this.btnAdminReports = btnAdminReports;
    this.btnManagerCashDrawer = btnManagerCashDrawer;
    this.btnManagerCashDrawerSource = btnManagerCashDrawerSource;
    this.btnManagerExitTill = btnManagerExitTill;
    this.btnManagerInformation = btnManagerInformation;
    this.btnManagerLightMode = btnManagerLightMode;
    this.btnManagerLightModeLabel = btnManagerLightModeLabel;
    this.btnManagerLogout = btnManagerLogout;
    this.btnManagerNoSale = btnManagerNoSale;
    this.btnManagerProductBrowser = btnManagerProductBrowser;
    this.btnManagerProductBrowserLabel = btnManagerProductBrowserLabel;
    this.offlineSyncContainer = offlineSyncContainer;
    this.offlineSyncCount = offlineSyncCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogManagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogManagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the layout's own root, not the parent, which is the
    // view bind must receive. The parent is still used to build layout params.
    View root = inflater.inflate(R.layout.dialog_manager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogManagerBinding bind(@NonNull View rootView) {
    // Updated before each of the fifteen lookups. When the labeled block is left by break, it
    // holds the ID that came back null, and the lines after the block turn it into a resource
    // name.
    int id;
    missingId: {
      id = R.id.adminDialogTitle;
      TextView adminDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (adminDialogTitle == null) {
        break missingId;
      }

      id = R.id.btnAdminManagement;
      MaterialCardView btnAdminManagement = ViewBindings.findChildViewById(rootView, id);
      if (btnAdminManagement == null) {
        break missingId;
      }

      id = R.id.btnAdminReports;
      MaterialCardView btnAdminReports = ViewBindings.findChildViewById(rootView, id);
      if (btnAdminReports == null) {
        break missingId;
      }

      id = R.id.btnManagerCashDrawer;
      MaterialCardView btnManagerCashDrawer = ViewBindings.findChildViewById(rootView, id);
      if (btnManagerCashDrawer == null) {
        break missingId;
      }

      id = R.id.btnManagerCashDrawerSource;
      TextView btnManagerCashDrawerSource = ViewBindings.findChildViewById(rootView, id);
      if (btnManagerCashDrawerSource == null) {
        break missingId;
      }

      id = R.id.btnManagerExitTill;
      MaterialCardView btnManagerExitTill = ViewBindings.findChildViewById(rootView, id);
      if (btnManagerExitTill == null) {
        break missingId;
      }

      id = R.id.btnManagerInformation;
      MaterialCardView btnManagerInformation = ViewBindings.findChildViewById(rootView, id);
      if (btnManagerInformation == null) {
        break missingId;
      }

      id = R.id.btnManagerLightMode;
      MaterialCardView btnManagerLightMode = ViewBindings.findChildViewById(rootView, id);
      if (btnManagerLightMode == null) {
        break missingId;
      }

      id = R.id.btnManagerLightModeLabel;
      TextView btnManagerLightModeLabel = ViewBindings.findChildViewById(rootView, id);
      if (btnManagerLightModeLabel == null) {
        break missingId;
      }

      id = R.id.btnManagerLogout;
      MaterialCardView btnManagerLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnManagerLogout == null) {
        break missingId;
      }

      id = R.id.btnManagerNoSale;
      MaterialCardView btnManagerNoSale = ViewBindings.findChildViewById(rootView, id);
      if (btnManagerNoSale == null) {
        break missingId;
      }

      id = R.id.btnManagerProductBrowser;
      MaterialCardView btnManagerProductBrowser = ViewBindings.findChildViewById(rootView, id);
      if (btnManagerProductBrowser == null) {
        break missingId;
      }

      id = R.id.btnManagerProductBrowserLabel;
      TextView btnManagerProductBrowserLabel = ViewBindings.findChildViewById(rootView, id);
      if (btnManagerProductBrowserLabel == null) {
        break missingId;
      }

      id = R.id.offlineSyncContainer;
      LinearLayout offlineSyncContainer = ViewBindings.findChildViewById(rootView, id);
      if (offlineSyncContainer == null) {
        break missingId;
      }

      id = R.id.offlineSyncCount;
      TextView offlineSyncCount = ViewBindings.findChildViewById(rootView, id);
      if (offlineSyncCount == null) {
        break missingId;
      }

      // Reached only after all fifteen lookups succeed. The cast assumes the view passed to bind
      // is the layout's LinearLayout root and throws ClassCastException for any other type.
      return new DialogManagerBinding((LinearLayout) rootView, adminDialogTitle,
          btnAdminManagement, btnAdminReports, btnManagerCashDrawer, btnManagerCashDrawerSource,
          btnManagerExitTill, btnManagerInformation, btnManagerLightMode, btnManagerLightModeLabel,
          btnManagerLogout, btnManagerNoSale, btnManagerProductBrowser,
          btnManagerProductBrowserLabel, offlineSyncContainer, offlineSyncCount);
    }
    // Runs only via a break, never after the return above, so the exception always reports an ID
    // whose lookup actually returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
