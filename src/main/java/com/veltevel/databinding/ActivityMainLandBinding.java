/*
 * Connects the main layout resource to typed references that calling code can use directly.
 * inflate builds the view tree from R.layout.activity_main_land and hands its root to bind. bind
 * looks up each required child by id, one after another, and passes them all to the private
 * constructor. Because bind stops at the first absent id and throws, an instance exists only when
 * every field could be filled. Five included sub-layouts are bound through their own binding
 * classes, so those fields hold nested binding objects rather than raw views.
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

/**
 * The class is final and its only constructor is private, so every instance comes from bind,
 * either directly or through one of the inflate overloads; all public fields are final and fixed
 * at that moment.
 */
public final class ActivityMainLandBinding implements ViewBinding {
  /**
   * The inflated root itself. It is kept private and exposed only through getRoot, already typed
   * as ConstraintLayout because bind casts it once.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A binding object for an included sub-layout, built by ViewBasketEmbeddedBinding.bind, so its
   * inner views are reached through this object instead of a second id lookup.
   */
  @NonNull
  public final ViewBasketEmbeddedBinding basketEmbeddedInclude;

  @NonNull
  public final LinearLayout bottomFunctionsArea;

  @NonNull
  public final ViewBottomFunctionsBinding bottomFunctionsInclude;

  @NonNull
  public final FrameLayout bottomNumpadArea;

  @NonNull
  public final ImageButton btnGroupBack;

  @NonNull
  public final ImageButton btnGroupBackTop;

  @NonNull
  public final ViewGatewayIdleBinding gatewayIdle;

  /**
   * A ConstraintLayout helper rather than a drawn widget. It is still found by id like the other
   * children and must be present for bind to succeed.
   */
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

  @NonNull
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

  @NonNull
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
   * Only assigns values and checks nothing, relying on bind to have confirmed each argument is
   * non-null. The argument order must match the call in bind exactly: several parameters share a
   * type (LinearLayout, FrameLayout, TextView, ImageButton), so a swapped pair would still compile
   * but wire the wrong views.
   */
  private ActivityMainLandBinding(@NonNull ConstraintLayout rootView,
      @NonNull ViewBasketEmbeddedBinding basketEmbeddedInclude,
      @NonNull LinearLayout bottomFunctionsArea,
      @NonNull ViewBottomFunctionsBinding bottomFunctionsInclude,
      @NonNull FrameLayout bottomNumpadArea, @NonNull ImageButton btnGroupBack,
      @NonNull ImageButton btnGroupBackTop, @NonNull ViewGatewayIdleBinding gatewayIdle,
      @NonNull Barrier headerBarrier, @NonNull ImageView headerBrandLogo,
      @NonNull FrameLayout leftSidebarContainer, @NonNull LinearLayout leftSidebarGroups,
      @NonNull LoadingOverlayBinding loadingOverlay, @NonNull LinearLayout mainContentArea,
      @NonNull TextView nearpayCheckoutStatus, @NonNull ViewNumpadBinding numpadInclude,
      @NonNull ImageButton printJobIndicator, @NonNull LinearLayout productGroupTabs,
      @NonNull FrameLayout productGroupTabsContainer, @NonNull RecyclerView recyclerView,
      @NonNull TextView refundModeBanner, @NonNull LinearLayout rightPanel,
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

  /**
   * Satisfies ViewBinding with the narrower ConstraintLayout return type, so callers can use
   * ConstraintLayout methods on the root without a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false). With no parent, the root's layout_* attributes have
   * nothing to resolve against, and the caller must attach the returned root itself.
   */
  @NonNull
  public static ActivityMainLandBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainLandBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout parameters suited to it, but
    // attachToRoot is always false here. With true, the inflater would return the parent instead
    // of the layout root, and bind would then search from the wrong view.
    View root = inflater.inflate(R.layout.activity_main_land, parent, false);
    // Attaching is done by hand after inflation. A true flag with a null parent fails at the
    // addView call, so callers asking to attach must supply a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree inflated from this layout, including one the caller inflated
   * separately. Each id is looked up beneath rootView in a fixed order. On the first null, the
   * labeled block is left with id still holding the id that failed, and the method throws instead
   * of returning a partly filled binding.
   */
  @NonNull
  public static ActivityMainLandBinding bind(@NonNull View rootView) {
    // Declared outside the block so the value set just before each lookup survives a break and can
    // be turned into a resource name for the error message.
    int id;
    missingId: {
      id = R.id.basketEmbeddedInclude;
      View basketEmbeddedInclude = ViewBindings.findChildViewById(rootView, id);
      if (basketEmbeddedInclude == null) {
        break missingId;
      }
      // The nested bind runs at once, before the remaining ids are checked. A view missing inside
      // the included layout therefore raises that class's error, even if later views in this
      // layout are also absent.
      ViewBasketEmbeddedBinding viewBasketEmbeddedBinding = ViewBasketEmbeddedBinding.bind(basketEmbeddedInclude);

      id = R.id.bottomFunctionsArea;
      LinearLayout bottomFunctionsArea = ViewBindings.findChildViewById(rootView, id);
      if (bottomFunctionsArea == null) {
        break missingId;
      }

      id = R.id.bottomFunctionsInclude;
      View bottomFunctionsInclude = ViewBindings.findChildViewById(rootView, id);
      if (bottomFunctionsInclude == null) {
        break missingId;
      }
      // As with the other includes, the raw included view is used only to build its binding and is
      // not kept in a field.
      ViewBottomFunctionsBinding viewBottomFunctionsBinding = ViewBottomFunctionsBinding.bind(bottomFunctionsInclude);

      id = R.id.bottomNumpadArea;
      FrameLayout bottomNumpadArea = ViewBindings.findChildViewById(rootView, id);
      if (bottomNumpadArea == null) {
        break missingId;
      }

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
      ViewGatewayIdleBinding viewGatewayIdleBinding = ViewGatewayIdleBinding.bind(gatewayIdle);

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
      LoadingOverlayBinding loadingOverlayBinding = LoadingOverlayBinding.bind(loadingOverlay);

      id = R.id.mainContentArea;
      LinearLayout mainContentArea = ViewBindings.findChildViewById(rootView, id);
      if (mainContentArea == null) {
        break missingId;
      }

      id = R.id.nearpayCheckoutStatus;
      TextView nearpayCheckoutStatus = ViewBindings.findChildViewById(rootView, id);
      if (nearpayCheckoutStatus == null) {
        break missingId;
      }

      id = R.id.numpadInclude;
      View numpadInclude = ViewBindings.findChildViewById(rootView, id);
      if (numpadInclude == null) {
        break missingId;
      }
      ViewNumpadBinding viewNumpadBinding = ViewNumpadBinding.bind(numpadInclude);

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

      id = R.id.rightPanel;
      LinearLayout rightPanel = ViewBindings.findChildViewById(rootView, id);
      if (rightPanel == null) {
        break missingId;
      }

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

      // Reached only when every lookup succeeded. The root is cast to ConstraintLayout here, so a
      // root of another type fails with a ClassCastException only after all child lookups have
      // passed.
      return new ActivityMainLandBinding((ConstraintLayout) rootView, viewBasketEmbeddedBinding,
          bottomFunctionsArea, viewBottomFunctionsBinding, bottomNumpadArea, btnGroupBack,
          btnGroupBackTop, viewGatewayIdleBinding, headerBarrier, headerBrandLogo,
          leftSidebarContainer, leftSidebarGroups, loadingOverlayBinding, mainContentArea,
          nearpayCheckoutStatus, viewNumpadBinding, printJobIndicator, productGroupTabs,
          productGroupTabsContainer, recyclerView, refundModeBanner, rightPanel, runningBalance,
          runningBalanceContainer, syncNetworkWarningIndicator, title, titleAccentDot,
          titleFlintText);
    }
    // Example: if headerBarrier and recyclerView are both absent, the headerBarrier check comes
    // first, so id holds R.id.headerBarrier and only that id is named. Once it is restored, a
    // rerun reports recyclerView. getResourceName returns the full package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws rather than returning null, so callers of bind and inflate never need a null check.
    // Any layout change that drops or renames one of these ids surfaces here at runtime, not at
    // build time.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
