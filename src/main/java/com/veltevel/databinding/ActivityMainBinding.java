/*
 * Binds the views of the activity_main layout to typed fields so callers can reach each one
 * without doing their own id lookups. Both inflate overloads build the view tree and pass its root
 * to bind. bind looks up each id under that root, wraps included sub-layouts in their own binding
 * classes, and hands the results to the private constructor. A view that may be absent leaves its
 * field null, while a missing required view stops binding with a NullPointerException that names
 * its id. The binding holds nothing but the final references it was built with.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Top of the inflated tree and the value getRoot returns. bind casts the view it was given to
   * ConstraintLayout before storing it here.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each field marked Nullable is null when bind finds no view with its id, so callers must check
   * it before use. The others are guaranteed non-null once bind returns.
   */
  @Nullable
  public final ViewBasketEmbeddedBinding basketEmbeddedInclude;

  @Nullable
  public final LinearLayout bottomFunctionsArea;

  @Nullable
  public final ViewBottomFunctionsBinding bottomFunctionsInclude;

  @Nullable
  public final FrameLayout bottomNumpadArea;

  @NonNull
  public final ImageButton btnGroupBack;

  @NonNull
  public final ImageButton btnGroupBackTop;

  /**
   * Holds a nested binding for an included layout rather than a plain view. Its child views are
   * reached through this object, and the same holds for loadingOverlay and numpadInclude.
   */
  @NonNull
  public final ViewGatewayIdleBinding gatewayIdle;

  @NonNull
  public final Barrier headerBarrier;

  @NonNull
  public final ImageView headerBrandLogo;

  @NonNull
  public final FrameLayout leftSidebarContainer;

  @NonNull
  public final LinearLayout leftSidebarGroups;

  @NonNull
  public final LoadingOverlayBinding loadingOverlay;

  @NonNull
  public final LinearLayout mainContentArea;

  @Nullable
  public final TextView nearpayCheckoutStatus;

  @NonNull
  public final ViewNumpadBinding numpadInclude;

  @NonNull
  public final ImageButton printJobIndicator;

  @NonNull
  public final LinearLayout productGroupTabs;

  @NonNull
  public final FrameLayout productGroupTabsContainer;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView refundModeBanner;

  @Nullable
  public final LinearLayout rightPanel;

  @NonNull
  public final TextView runningBalance;

  @NonNull
  public final FrameLayout runningBalanceContainer;

  @NonNull
  public final ImageButton syncNetworkWarningIndicator;

  @NonNull
  public final LinearLayout title;

  @NonNull
  public final TextView titleAccentDot;

  @NonNull
  public final LinearLayout titleFlintText;

  /**
   * Only stores the references. The only caller is bind, which has already checked that every
   * required argument is non-null.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @Nullable ViewBasketEmbeddedBinding basketEmbeddedInclude,
      @Nullable LinearLayout bottomFunctionsArea,
      @Nullable ViewBottomFunctionsBinding bottomFunctionsInclude,
      @Nullable FrameLayout bottomNumpadArea, @NonNull ImageButton btnGroupBack,
      @NonNull ImageButton btnGroupBackTop, @NonNull ViewGatewayIdleBinding gatewayIdle,
      @NonNull Barrier headerBarrier, @NonNull ImageView headerBrandLogo,
      @NonNull FrameLayout leftSidebarContainer, @NonNull LinearLayout leftSidebarGroups,
      @NonNull LoadingOverlayBinding loadingOverlay, @NonNull LinearLayout mainContentArea,
      @Nullable TextView nearpayCheckoutStatus, @NonNull ViewNumpadBinding numpadInclude,
      @NonNull ImageButton printJobIndicator, @NonNull LinearLayout productGroupTabs,
      @NonNull FrameLayout productGroupTabsContainer, @NonNull RecyclerView recyclerView,
      @NonNull TextView refundModeBanner, @Nullable LinearLayout rightPanel,
      @NonNull TextView runningBalance, @NonNull FrameLayout runningBalanceContainer,
      @NonNull ImageButton syncNetworkWarningIndicator, @NonNull LinearLayout title,
      @NonNull TextView titleAccentDot, @NonNull LinearLayout titleFlintText) {
    this.rootView = rootView;
    this.basketEmbeddedInclude = basketEmbeddedInclude;
    this.bottomFunctionsArea = bottomFunctionsArea;
    this.bottomFunctionsInclude = bottomFunctionsInclude;
    this.bottomNumpadArea = bottomNumpadArea;
    this.btnGroupBack = btnGroupBack;
    this.btnGroupBackTop = btnGroupBackTop;
    this.gatewayIdle = gatewayIdle;
    this.headerBarrier = headerBarrier;
    this.headerBrandLogo = headerBrandLogo;
    this.leftSidebarContainer = leftSidebarContainer;
    this.leftSidebarGroups = leftSidebarGroups;
    this.loadingOverlay = loadingOverlay;
    this.mainContentArea = mainContentArea;
    this.nearpayCheckoutStatus = nearpayCheckoutStatus;
    this.numpadInclude = numpadInclude;
    this.printJobIndicator = printJobIndicator;
    this.productGroupTabs = productGroupTabs;
    this.productGroupTabsContainer = productGroupTabsContainer;
    this.recyclerView = recyclerView;
    this.refundModeBanner = refundModeBanner;
    this.rightPanel = rightPanel;
    this.runningBalance = runningBalance;
    this.runningBalanceContainer = runningBalanceContainer;
    this.syncNetworkWarningIndicator = syncNetworkWarningIndicator;
    this.title = title;
    this.titleAccentDot = titleAccentDot;
    this.titleFlintText = titleFlintText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same instance on every call, so views reached through the fields and through
    // this root are the same objects.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no parent to derive layout params from, and the root is
    // returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false lets the inflater build layout params matching
    // the parent's type. Attaching is then done explicitly below, so the returned View is always
    // the layout's own root and not the parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, because addView is called on it
      // directly.
      parent.addView(root);
    }
    // Inflating and binding share one path, so an inflated tree goes through the same
    // required-view checks as a tree passed to bind directly.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Optional views (absent in some layout variants) are looked up without a null check.
    int id;
    // Each required lookup that returns null breaks out of this labeled block. Since id is
    // assigned just before each lookup, it still holds the failing view's id when execution
    // reaches the error message below. For example, if btnGroupBackTop is absent, id equals
    // R.id.btnGroupBackTop and no later ids are looked up.
    missingId: {
      id = R.id.basketEmbeddedInclude;
      View basketEmbeddedInclude = ViewBindings.findChildViewById(rootView, id);
      // The nested binding is created only when the included root exists, so an absent include
      // leaves both the view and its binding null instead of failing.
      ViewBasketEmbeddedBinding basketEmbeddedInclude1 = basketEmbeddedInclude == null ? null : ViewBasketEmbeddedBinding.bind(basketEmbeddedInclude);
      id = R.id.bottomFunctionsArea;
      LinearLayout bottomFunctionsArea = ViewBindings.findChildViewById(rootView, id);

      id = R.id.bottomFunctionsInclude;
      View bottomFunctionsInclude = ViewBindings.findChildViewById(rootView, id);
      ViewBottomFunctionsBinding bottomFunctionsInclude1 = bottomFunctionsInclude == null ? null : ViewBottomFunctionsBinding.bind(bottomFunctionsInclude);
      id = R.id.bottomNumpadArea;
      FrameLayout bottomNumpadArea = ViewBindings.findChildViewById(rootView, id);

      // Required views start here, and each lookup is followed by a null check that aborts the
      // whole bind.
      id = R.id.btnGroupBack;
      ImageButton btnGroupBack = ViewBindings.findChildViewById(rootView, id);
      if (btnGroupBack == null) {
        break missingId;
      }

      id = R.id.btnGroupBackTop;
      ImageButton btnGroupBackTop = ViewBindings.findChildViewById(rootView, id);
      if (btnGroupBackTop == null) {
        break missingId;
      }

      id = R.id.gatewayIdle;
      View gatewayIdle = ViewBindings.findChildViewById(rootView, id);
      if (gatewayIdle == null) {
        break missingId;
      }
      // The nested bind runs only after the include's root is known to be non-null, so it is never
      // handed a null view.
      ViewGatewayIdleBinding gatewayIdle1 = ViewGatewayIdleBinding.bind(gatewayIdle);

      id = R.id.headerBarrier;
      Barrier headerBarrier = ViewBindings.findChildViewById(rootView, id);
      if (headerBarrier == null) {
        break missingId;
      }

      id = R.id.headerBrandLogo;
      ImageView headerBrandLogo = ViewBindings.findChildViewById(rootView, id);
      if (headerBrandLogo == null) {
        break missingId;
      }

      id = R.id.leftSidebarContainer;
      FrameLayout leftSidebarContainer = ViewBindings.findChildViewById(rootView, id);
      if (leftSidebarContainer == null) {
        break missingId;
      }

      id = R.id.leftSidebarGroups;
      LinearLayout leftSidebarGroups = ViewBindings.findChildViewById(rootView, id);
      if (leftSidebarGroups == null) {
        break missingId;
      }

      id = R.id.loadingOverlay;
      View loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }
      // Same pattern as gatewayIdle: check the included root first, then wrap it in its own
      // binding.
      LoadingOverlayBinding loadingOverlay1 = LoadingOverlayBinding.bind(loadingOverlay);

      id = R.id.mainContentArea;
      LinearLayout mainContentArea = ViewBindings.findChildViewById(rootView, id);
      if (mainContentArea == null) {
        break missingId;
      }

      // Optional like the views at the top: no break, so a null result passes straight into the
      // constructor.
      id = R.id.nearpayCheckoutStatus;
      TextView nearpayCheckoutStatus = ViewBindings.findChildViewById(rootView, id);

      id = R.id.numpadInclude;
      View numpadInclude = ViewBindings.findChildViewById(rootView, id);
      if (numpadInclude == null) {
        break missingId;
      }
      // The numpad include is required here, unlike bottomNumpadArea above, which may be missing.
      ViewNumpadBinding numpadInclude1 = ViewNumpadBinding.bind(numpadInclude);

      id = R.id.printJobIndicator;
      ImageButton printJobIndicator = ViewBindings.findChildViewById(rootView, id);
      if (printJobIndicator == null) {
        break missingId;
      }

      id = R.id.productGroupTabs;
      LinearLayout productGroupTabs = ViewBindings.findChildViewById(rootView, id);
      if (productGroupTabs == null) {
        break missingId;
      }

      id = R.id.productGroupTabsContainer;
      FrameLayout productGroupTabsContainer = ViewBindings.findChildViewById(rootView, id);
      if (productGroupTabsContainer == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.refundModeBanner;
      TextView refundModeBanner = ViewBindings.findChildViewById(rootView, id);
      if (refundModeBanner == null) {
        break missingId;
      }

      // Also optional. A layout variant without this panel still binds, leaving rightPanel null.
      id = R.id.rightPanel;
      LinearLayout rightPanel = ViewBindings.findChildViewById(rootView, id);

      id = R.id.runningBalance;
      TextView runningBalance = ViewBindings.findChildViewById(rootView, id);
      if (runningBalance == null) {
        break missingId;
      }

      id = R.id.runningBalanceContainer;
      FrameLayout runningBalanceContainer = ViewBindings.findChildViewById(rootView, id);
      if (runningBalanceContainer == null) {
        break missingId;
      }

      id = R.id.syncNetworkWarningIndicator;
      ImageButton syncNetworkWarningIndicator = ViewBindings.findChildViewById(rootView, id);
      if (syncNetworkWarningIndicator == null) {
        break missingId;
      }

      id = R.id.title;
      LinearLayout title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.titleAccentDot;
      TextView titleAccentDot = ViewBindings.findChildViewById(rootView, id);
      if (titleAccentDot == null) {
        break missingId;
      }

      id = R.id.titleFlintText;
      LinearLayout titleFlintText = ViewBindings.findChildViewById(rootView, id);
      if (titleFlintText == null) {
        break missingId;
      }

      // Reached only after every required lookup succeeded. The cast means a root that is not a
      // ConstraintLayout fails here with a ClassCastException, not with the missing-view error.
      return new ActivityMainBinding((ConstraintLayout) rootView, basketEmbeddedInclude1,
          bottomFunctionsArea, bottomFunctionsInclude1, bottomNumpadArea, btnGroupBack,
          btnGroupBackTop, gatewayIdle1, headerBarrier, headerBrandLogo, leftSidebarContainer,
          leftSidebarGroups, loadingOverlay1, mainContentArea, nearpayCheckoutStatus, numpadInclude1,
          printJobIndicator, productGroupTabs, productGroupTabsContainer, recyclerView,
          refundModeBanner, rightPanel, runningBalance, runningBalanceContainer,
          syncNetworkWarningIndicator, title, titleAccentDot, titleFlintText);
    }
    // The message carries the full resource name, for example "com.veltevel:id/title", so a
    // missing view can be traced to its layout without decoding a numeric id.
    String missingId = rootView.getResources().getResourceName(id);
    // Only reachable through a break, so no partial binding is ever returned. The exception is
    // unchecked, so callers of bind and inflate are not forced to handle it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
