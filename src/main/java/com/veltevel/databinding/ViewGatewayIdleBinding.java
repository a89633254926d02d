/*
 * Binds the view_gateway_idle layout, a ConstraintLayout root whose 22 children are found by id:
 * ten TextViews, five LinearLayouts, three ImageViews, one VideoView, one Button, one FrameLayout
 * and a nested ConstraintLayout. inflate builds the tree from that resource and hands the root to
 * bind, which resolves every child before it calls the private constructor. Because only bind
 * calls that constructor, a binding never exists with a missing child. The public fields are
 * final, so each keeps referring to the same view for the binding's lifetime.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class ViewGatewayIdleBinding implements ViewBinding {
  /**
   * The inflated root itself, returned by getRoot; unlike the fields below, it is not looked up by
   * id.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout gatewayIdleCenter;

  @NonNull
  public final TextView gatewayIdleFlintDot;

  @NonNull
  public final LinearLayout gatewayIdleFlintMark;

  @NonNull
  public final TextView gatewayIdleFlintWord;

  @NonNull
  public final TextView gatewayIdlePromoAbove;

  @NonNull
  public final TextView gatewayIdlePromoBelow;

  @NonNull
  public final LinearLayout gatewayIdlePromoCard;

  @NonNull
  public final TextView gatewayIdlePromoLabel;

  @NonNull
  public final FrameLayout gatewayIdlePromoMedia;

  /**
   * Found by id below the root, so it is a separate view from rootView even though both have the
   * same type.
   */
  @NonNull
  public final ConstraintLayout gatewayIdlePromoMediaHost;

  @NonNull
  public final TextView gatewayIdlePromoMessage;

  @NonNull
  public final ImageView gatewayIdlePromoSlide;

  /**
   * Stored as found; the binding does not start, stop or release it, so playback is left to the
   * code that uses the binding.
   */
  @NonNull
  public final VideoView gatewayIdlePromoVideo;

  @NonNull
  public final LinearLayout gatewayIdleResult;

  @NonNull
  public final TextView gatewayIdleResultAmount;

  /**
   * The only Button in this binding; no listener is set on it or on any other view here.
   */
  @NonNull
  public final Button gatewayIdleResultDone;

  @NonNull
  public final ImageView gatewayIdleResultIcon;

  @NonNull
  public final TextView gatewayIdleResultTitle;

  @NonNull
  public final TextView gatewayIdleVenueDetails;

  @NonNull
  public final LinearLayout gatewayIdleVenueHeader;

  @NonNull
  public final ImageView gatewayIdleVenueLogo;

  @NonNull
  public final TextView gatewayIdleVenueName;

  /**
   * Called only from bind, after all 22 lookups have succeeded, so no argument is null. The
   * argument order must match the call in bind: most parameters share a type, so a swap would
   * still compile.
   */
  private ViewGatewayIdleBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout gatewayIdleCenter, @NonNull TextView gatewayIdleFlintDot,
      @NonNull LinearLayout gatewayIdleFlintMark, @NonNull TextView gatewayIdleFlintWord,
      @NonNull TextView gatewayIdlePromoAbove, @NonNull TextView gatewayIdlePromoBelow,
      @NonNull LinearLayout gatewayIdlePromoCard, @NonNull TextView gatewayIdlePromoLabel,
      @NonNull FrameLayout gatewayIdlePromoMedia,
      @NonNull ConstraintLayout gatewayIdlePromoMediaHost,
      @NonNull TextView gatewayIdlePromoMessage, @NonNull ImageView gatewayIdlePromoSlide,
      @NonNull VideoView gatewayIdlePromoVideo, @NonNull LinearLayout gatewayIdleResult,
      @NonNull TextView gatewayIdleResultAmount, @NonNull Button gatewayIdleResultDone,
      @NonNull ImageView gatewayIdleResultIcon, @NonNull TextView gatewayIdleResultTitle,
      @NonNull TextView gatewayIdleVenueDetails, @NonNull LinearLayout gatewayIdleVenueHeader,
      @NonNull ImageView gatewayIdleVenueLogo, @NonNull TextView gatewayIdleVenueName) {
    this.rootView = rootView;
    this.gatewayIdleCenter = gatewayIdleCenter;
    this.gatewayIdleFlintDot = gatewayIdleFlintDot;
    this.gatewayIdleFlintMark = gatewayIdleFlintMark;
    this.gatewayIdleFlintWord = gatewayIdleFlintWord;
    this.gatewayIdlePromoAbove = gatewayIdlePromoAbove;
    this.gatewayIdlePromoBelow = gatewayIdlePromoBelow;
    this.gatewayIdlePromoCard = gatewayIdlePromoCard;
    this.gatewayIdlePromoLabel = gatewayIdlePromoLabel;
    this.gatewayIdlePromoMedia = gatewayIdlePromoMedia;
    this.gatewayIdlePromoMediaHost = gatewayIdlePromoMediaHost;
    this.gatewayIdlePromoMessage = gatewayIdlePromoMessage;
    this.gatewayIdlePromoSlide = gatewayIdlePromoSlide;
    this.gatewayIdlePromoVideo = gatewayIdlePromoVideo;
    this.gatewayIdleResult = gatewayIdleResult;
    this.gatewayIdleResultAmount = gatewayIdleResultAmount;
    this.gatewayIdleResultDone = gatewayIdleResultDone;
    this.gatewayIdleResultIcon = gatewayIdleResultIcon;
    this.gatewayIdleResultTitle = gatewayIdleResultTitle;
    this.gatewayIdleVenueDetails = gatewayIdleVenueDetails;
    this.gatewayIdleVenueHeader = gatewayIdleVenueHeader;
    this.gatewayIdleVenueLogo = gatewayIdleVenueLogo;
    this.gatewayIdleVenueName = gatewayIdleVenueName;
  }

  /**
   * Returns the root as a ConstraintLayout, narrower than the View type that ViewBinding.getRoot
   * declares.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewGatewayIdleBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false; without a parent the inflater cannot build layout
    // params for the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewGatewayIdleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false because true would make inflate return the parent, and bind would then
    // look for children under the wrong view. A non-null parent still supplies layout params.
    View root = inflater.inflate(R.layout.view_gateway_idle, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent, because addView is called on it with no
      // check.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewGatewayIdleBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    missingId: {
      // Lookups run in the order the fields are declared, which decides which id is reported when
      // several are missing. With both gatewayIdlePromoCard and gatewayIdleVenueName absent, the
      // break at the promo card leaves id at R.id.gatewayIdlePromoCard, and the venue lookup is
      // never reached.
      id = R.id.gatewayIdleCenter;
      // The lookup returns a generic View subtype, so a view with this id but another class throws
      // ClassCastException on assignment instead of taking the missing-view path.
      LinearLayout gatewayIdleCenter = ViewBindings.findChildViewById(rootView, id);
      if (gatewayIdleCenter == null) {
        break missingId;
      }

      id = R.id.gatewayIdleFlintDot;
      TextView gatewayIdleFlintDot = ViewBindings.findChildViewById(rootView, id);
      if (gatewayIdleFlintDot == null) {
        break missingId;
      }

      id = R.id.gatewayIdleFlintMark;
      LinearLayout gatewayIdleFlintMark = ViewBindings.findChildViewById(rootView, id);
      if (gatewayIdleFlintMark == null) {
        break missingId;
      }

      id = R.id.gatewayIdleFlintWord;
      TextView gatewayIdleFlintWord = ViewBindings.findChildViewById(rootView, id);
      if (gatewayIdleFlintWord == null) {
        break missingId;
      }

      id = R.id.gatewayIdlePromoAbove;
      TextView gatewayIdlePromoAbove = ViewBindings.findChildViewById(rootView, id);
      if (gatewayIdlePromoAbove == null) {
        break missingId;
      }

      id = R.id.gatewayIdlePromoBelow;
      TextView gatewayIdlePromoBelow = ViewBindings.findChildViewById(rootView, id);
      if (gatewayIdlePromoBelow == null) {
        break missingId;
      }

      id = R.id.gatewayIdlePromoCard;
      LinearLayout gatewayIdlePromoCard = ViewBindings.findChildViewById(rootView, id);
      if (gatewayIdlePromoCard == null) {
        break missingId;
      }

      id = R.id.gatewayIdlePromoLabel;
      TextView gatewayIdlePromoLabel = ViewBindings.findChildViewById(rootView, id);
      if (gatewayIdlePromoLabel == null) {
        break missingId;
      }

      id = R.id.gatewayIdlePromoMedia;
      FrameLayout gatewayIdlePromoMedia = ViewBindings.findChildViewById(rootView, id);
      if (gatewayIdlePromoMedia == null) {
        break missingId;
      }

      id = R.id.gatewayIdlePromoMediaHost;
      ConstraintLayout gatewayIdlePromoMediaHost = ViewBindings.findChildViewById(rootView, id);
      if (gatewayIdlePromoMediaHost == null) {
        break missingId;
      }

      id = R.id.gatewayIdlePromoMessage;
      TextView gatewayIdlePromoMessage = ViewBindings.findChildViewById(rootView, id);
      if (gatewayIdlePromoMessage == null) {
        break missingId;
      }

      id = R.id.gatewayIdlePromoSlide;
      ImageView gatewayIdlePromoSlide = ViewBindings.findChildViewById(rootView, id);
      if (gatewayIdlePromoSlide == null) {
        break missingId;
      }

      id = R.id.gatewayIdlePromoVideo;
      VideoView gatewayIdlePromoVideo = ViewBindings.findChildViewById(rootView, id);
      if (gatewayIdlePromoVideo == null) {
        break missingId;
      }

      id = R.id.gatewayIdleResult;
      LinearLayout gatewayIdleResult = ViewBindings.findChildViewById(rootView, id);
      if (gatewayIdleResult == null) {
        break missingId;
      }

      id = R.id.gatewayIdleResultAmount;
      TextView gatewayIdleResultAmount = ViewBindings.findChildViewById(rootView, id);
      if (gatewayIdleResultAmount == null) {
        break missingId;
      }

      id = R.id.gatewayIdleResultDone;
      Button gatewayIdleResultDone = ViewBindings.findChildViewById(rootView, id);
      if (gatewayIdleResultDone == null) {
        break missingId;
      }

      id = R.id.gatewayIdleResultIcon;
      ImageView gatewayIdleResultIcon = ViewBindings.findChildViewById(rootView, id);
      if (gatewayIdleResultIcon == null) {
        break missingId;
      }

      id = R.id.gatewayIdleResultTitle;
      TextView gatewayIdleResultTitle = ViewBindings.findChildViewById(rootView, id);
      if (gatewayIdleResultTitle == null) {
        break missingId;
      }

      id = R.id.gatewayIdleVenueDetails;
      TextView gatewayIdleVenueDetails = ViewBindings.findChildViewById(rootView, id);
      if (gatewayIdleVenueDetails == null) {
        break missingId;
      }

      id = R.id.gatewayIdleVenueHeader;
      LinearLayout gatewayIdleVenueHeader = ViewBindings.findChildViewById(rootView, id);
      if (gatewayIdleVenueHeader == null) {
        break missingId;
      }

      id = R.id.gatewayIdleVenueLogo;
      ImageView gatewayIdleVenueLogo = ViewBindings.findChildViewById(rootView, id);
      if (gatewayIdleVenueLogo == null) {
        break missingId;
      }

      // Last lookup; reaching the constructor call below means all 22 children were found.
      id = R.id.gatewayIdleVenueName;
      TextView gatewayIdleVenueName = ViewBindings.findChildViewById(rootView, id);
      if (gatewayIdleVenueName == null) {
        break missingId;
      }

      // The root is cast only here, after all lookups, so a missing child is reported before a
      // wrong root type can raise ClassCastException.
      return new ViewGatewayIdleBinding((ConstraintLayout) rootView, gatewayIdleCenter,
          gatewayIdleFlintDot, gatewayIdleFlintMark, gatewayIdleFlintWord, gatewayIdlePromoAbove,
          gatewayIdlePromoBelow, gatewayIdlePromoCard, gatewayIdlePromoLabel, gatewayIdlePromoMedia,
          gatewayIdlePromoMediaHost, gatewayIdlePromoMessage, gatewayIdlePromoSlide,
          gatewayIdlePromoVideo, gatewayIdleResult, gatewayIdleResultAmount, gatewayIdleResultDone,
          gatewayIdleResultIcon, gatewayIdleResultTitle, gatewayIdleVenueDetails,
          gatewayIdleVenueHeader, gatewayIdleVenueLogo, gatewayIdleVenueName);
    }
    // Reached only by a break, with id holding the failed lookup; getResourceName gives its
    // package:type/entry name. The failure is thrown as a NullPointerException, so catch blocks
    // for other exception types will not see it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
