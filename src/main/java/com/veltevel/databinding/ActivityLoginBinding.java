/*
 * Wraps the views of the login screen layout in one object, so callers reach each button, text and
 * container through a typed field instead of looking it up by id. A caller either inflates the
 * layout through one of the inflate methods or passes an existing view tree to bind. Both paths
 * end in bind, which finds every child by id and fails at once with an exception naming the first
 * required view it cannot find. Only after all those checks does it build the object. The fields
 * are final and set once in the private constructor, so a binding keeps pointing at the tree it
 * was built from.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * The top-level view of the tree; kept private and exposed through getRoot, which narrows the
   * ViewBinding return type to ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * First of ten preset buttons numbered 0 to 9, each found by its own id in bind, which refuses
   * to build the binding if any one of them is absent.
   */
  @NonNull
  public final MaterialButton btnLoginPreset0;

  @NonNull
  public final MaterialButton btnLoginPreset1;

  @NonNull
  public final MaterialButton btnLoginPreset2;

  @NonNull
  public final MaterialButton btnLoginPreset3;

  @NonNull
  public final MaterialButton btnLoginPreset4;

  @NonNull
  public final MaterialButton btnLoginPreset5;

  @NonNull
  public final MaterialButton btnLoginPreset6;

  @NonNull
  public final MaterialButton btnLoginPreset7;

  @NonNull
  public final MaterialButton btnLoginPreset8;

  @NonNull
  public final MaterialButton btnLoginPreset9;

  /**
   * First of the ten digit keys, which together with the clear and enter keys make up the PIN pad;
   * like every field marked NonNull here, bind has already checked it is present.
   */
  @NonNull
  public final Button btnPin0;

  @NonNull
  public final Button btnPin1;

  @NonNull
  public final Button btnPin2;

  @NonNull
  public final Button btnPin3;

  @NonNull
  public final Button btnPin4;

  @NonNull
  public final Button btnPin5;

  @NonNull
  public final Button btnPin6;

  @NonNull
  public final Button btnPin7;

  @NonNull
  public final Button btnPin8;

  @NonNull
  public final Button btnPin9;

  @NonNull
  public final Button btnPinClear;

  @NonNull
  public final Button btnPinEnter;

  @NonNull
  public final Button btnResetTillQr;

  @NonNull
  public final Button btnRetryStaff;

  /**
   * Optional: bind stores whatever the lookup returns without a null check, so this is null when
   * the inflated tree has no view with this id, and callers must test it before use.
   */
  @Nullable
  public final ImageView loginBrandLogo;

  @NonNull
  public final TextView loginError;

  @NonNull
  public final HorizontalScrollView loginPinScroll;

  @NonNull
  public final ProgressBar loginProgress;

  @NonNull
  public final TextView loginSubtitle;

  /**
   * Optional like loginBrandLogo; bind keeps the lookup result as is, so this may be null.
   */
  @Nullable
  public final TextView loginTitleText;

  @NonNull
  public final TextView pinDisplay;

  @NonNull
  public final GridLayout pinGrid;

  @NonNull
  public final LinearLayout pinPadBlock;

  /**
   * Only bind calls this, after every NonNull argument has been checked, so the constructor does
   * no checks and just stores the references.
   */
  private ActivityLoginBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnLoginPreset0, @NonNull MaterialButton btnLoginPreset1,
      @NonNull MaterialButton btnLoginPreset2, @NonNull MaterialButton btnLoginPreset3,
      @NonNull MaterialButton btnLoginPreset4, @NonNull MaterialButton btnLoginPreset5,
      @NonNull MaterialButton btnLoginPreset6, @NonNull MaterialButton btnLoginPreset7,
      @NonNull MaterialButton btnLoginPreset8, @NonNull MaterialButton btnLoginPreset9,
      @NonNull Button btnPin0, @NonNull Button btnPin1, @NonNull Button btnPin2,
      @NonNull Button btnPin3, @NonNull Button btnPin4, @NonNull Button btnPin5,
      @NonNull Button btnPin6, @NonNull Button btnPin7, @NonNull Button btnPin8,
      @NonNull Button btnPin9, @NonNull Button btnPinClear, @NonNull Button btnPinEnter,
      @NonNull Button btnResetTillQr, @NonNull Button btnRetryStaff,
      @Nullable ImageView loginBrandLogo, @NonNull TextView loginError,
      @NonNull HorizontalScrollView loginPinScroll, @NonNull ProgressBar loginProgress,
      @NonNull TextView loginSubtitle, @Nullable TextView loginTitleText, @NonNull TextView pinDisplay,
      @NonNull GridLayout pinGrid, @NonNull LinearLayout pinPadBlock) {
    this.rootView = rootView;
    this.btnLoginPreset0 = btnLoginPreset0;
    this.btnLoginPreset1 = btnLoginPreset1;
    this.btnLoginPreset2 = btnLoginPreset2;
    this.btnLoginPreset3 = btnLoginPreset3;
    this.btnLoginPreset4 = btnLoginPreset4;
    this.btnLoginPreset5 = btnLoginPreset5;
    this.btnLoginPreset6 = btnLoginPreset6;
    this.btnLoginPreset7 = btnLoginPreset7;
    this.btnLoginPreset8 = btnLoginPreset8;
    this.btnLoginPreset9 = btnLoginPreset9;
    this.btnPin0 = btnPin0;
    this.btnPin1 = btnPin1;
    this.btnPin2 = btnPin2;
    this.btnPin3 = btnPin3;
    this.btnPin4 = btnPin4;
    this.btnPin5 = btnPin5;
    this.btnPin6 = btnPin6;
    this.btnPin7 = btnPin7;
    this.btnPin8 = btnPin8;
    this.btnPin9 = btnPin9;
    this.btnPinClear = btnPinClear;
    this.btnPinEnter = btnPinEnter;
    this.btnResetTillQr = btnResetTillQr;
    this.btnRetryStaff = btnRetryStaff;
    this.loginBrandLogo = loginBrandLogo;
    this.loginError = loginError;
    this.loginPinScroll = loginPinScroll;
    this.loginProgress = loginProgress;
    this.loginSubtitle = loginSubtitle;
    this.loginTitleText = loginTitleText;
    this.pinDisplay = pinDisplay;
    this.pinGrid = pinGrid;
    this.pinPadBlock = pinPadBlock;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a parent and the caller
   * must place it, for example as an activity's content view.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, so the returned view is the layout
    // root rather than the parent; passing parent still lets the inflater build layout parameters
    // that suit it.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, otherwise this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    // Both inflate paths end here, so a layout lacking a required id fails at inflation time
    // rather than later at first use of the field.
    return bind(root);
  }

  /**
   * The view passed must be the root of this layout: lookups search beneath it, and it is cast to
   * ScrollView at the end, so any other root type fails with a ClassCastException.
   */
  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      // Each lookup first stores its id in id, so a null result breaks out with that id ready for
      // the error message. The lookup order decides which view is reported when several are
      // absent: if both btnPin3 and pinGrid are missing, the exception names btnPin3 because it is
      // checked first.
      id = R.id.btnLoginPreset0;
      MaterialButton btnLoginPreset0 = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginPreset0 == null) {
        break missingId;
      }

      id = R.id.btnLoginPreset1;
      MaterialButton btnLoginPreset1 = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginPreset1 == null) {
        break missingId;
      }

      id = R.id.btnLoginPreset2;
      MaterialButton btnLoginPreset2 = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginPreset2 == null) {
        break missingId;
      }

      id = R.id.btnLoginPreset3;
      MaterialButton btnLoginPreset3 = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginPreset3 == null) {
        break missingId;
      }

      id = R.id.btnLoginPreset4;
      MaterialButton btnLoginPreset4 = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginPreset4 == null) {
        break missingId;
      }

      id = R.id.btnLoginPreset5;
      MaterialButton btnLoginPreset5 = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginPreset5 == null) {
        break missingId;
      }

      id = R.id.btnLoginPreset6;
      MaterialButton btnLoginPreset6 = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginPreset6 == null) {
        break missingId;
      }

      id = R.id.btnLoginPreset7;
      MaterialButton btnLoginPreset7 = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginPreset7 == null) {
        break missingId;
      }

      id = R.id.btnLoginPreset8;
      MaterialButton btnLoginPreset8 = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginPreset8 == null) {
        break missingId;
      }

      id = R.id.btnLoginPreset9;
      MaterialButton btnLoginPreset9 = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginPreset9 == null) {
        break missingId;
      }

      id = R.id.btnPin0;
      Button btnPin0 = ViewBindings.findChildViewById(rootView, id);
      if (btnPin0 == null) {
        break missingId;
      }

      id = R.id.btnPin1;
      Button btnPin1 = ViewBindings.findChildViewById(rootView, id);
      if (btnPin1 == null) {
        break missingId;
      }

      id = R.id.btnPin2;
      Button btnPin2 = ViewBindings.findChildViewById(rootView, id);
      if (btnPin2 == null) {
        break missingId;
      }

      id = R.id.btnPin3;
      Button btnPin3 = ViewBindings.findChildViewById(rootView, id);
      if (btnPin3 == null) {
        break missingId;
      }

      id = R.id.btnPin4;
      Button btnPin4 = ViewBindings.findChildViewById(rootView, id);
      if (btnPin4 == null) {
        break missingId;
      }

      id = R.id.btnPin5;
      Button btnPin5 = ViewBindings.findChildViewById(rootView, id);
      if (btnPin5 == null) {
        break missingId;
      }

      id = R.id.btnPin6;
      Button btnPin6 = ViewBindings.findChildViewById(rootView, id);
      if (btnPin6 == null) {
        break missingId;
      }

      id = R.id.btnPin7;
      Button btnPin7 = ViewBindings.findChildViewById(rootView, id);
      if (btnPin7 == null) {
        break missingId;
      }

      id = R.id.btnPin8;
      Button btnPin8 = ViewBindings.findChildViewById(rootView, id);
      if (btnPin8 == null) {
        break missingId;
      }

      id = R.id.btnPin9;
      Button btnPin9 = ViewBindings.findChildViewById(rootView, id);
      if (btnPin9 == null) {
        break missingId;
      }

      id = R.id.btnPinClear;
      Button btnPinClear = ViewBindings.findChildViewById(rootView, id);
      if (btnPinClear == null) {
        break missingId;
      }

      id = R.id.btnPinEnter;
      Button btnPinEnter = ViewBindings.findChildViewById(rootView, id);
      if (btnPinEnter == null) {
        break missingId;
      }

      id = R.id.btnResetTillQr;
      Button btnResetTillQr = ViewBindings.findChildViewById(rootView, id);
      if (btnResetTillQr == null) {
        break missingId;
      }

      id = R.id.btnRetryStaff;
      Button btnRetryStaff = ViewBindings.findChildViewById(rootView, id);
      if (btnRetryStaff == null) {
        break missingId;
      }

      id = R.id.loginBrandLogo;
      // No null check, since this view is optional: a missing logo leaves null and falls through.
      // The next line overwrites id, so an optional view can never become the reported id.
      ImageView loginBrandLogo = ViewBindings.findChildViewById(rootView, id);

      id = R.id.loginError;
      TextView loginError = ViewBindings.findChildViewById(rootView, id);
      if (loginError == null) {
        break missingId;
      }

      id = R.id.loginPinScroll;
      HorizontalScrollView loginPinScroll = ViewBindings.findChildViewById(rootView, id);
      if (loginPinScroll == null) {
        break missingId;
      }

      id = R.id.loginProgress;
      ProgressBar loginProgress = ViewBindings.findChildViewById(rootView, id);
      if (loginProgress == null) {
        break missingId;
      }

      id = R.id.loginSubtitle;
      TextView loginSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (loginSubtitle == null) {
        break missingId;
      }

      id = R.id.loginTitleText;
      // Optional as well; an absent title is stored as null and never named in the error, because
      // pinDisplay's id replaces it straight away.
      TextView loginTitleText = ViewBindings.findChildViewById(rootView, id);

      id = R.id.pinDisplay;
      TextView pinDisplay = ViewBindings.findChildViewById(rootView, id);
      if (pinDisplay == null) {
        break missingId;
      }

      id = R.id.pinGrid;
      GridLayout pinGrid = ViewBindings.findChildViewById(rootView, id);
      if (pinGrid == null) {
        break missingId;
      }

      id = R.id.pinPadBlock;
      LinearLayout pinPadBlock = ViewBindings.findChildViewById(rootView, id);
      if (pinPadBlock == null) {
        break missingId;
      }

      // Reached only when every required lookup succeeded; the cast assumes the root passed in is
      // a ScrollView.
      return new ActivityLoginBinding((ScrollView) rootView, btnLoginPreset0, btnLoginPreset1,
          btnLoginPreset2, btnLoginPreset3, btnLoginPreset4, btnLoginPreset5, btnLoginPreset6,
          btnLoginPreset7, btnLoginPreset8, btnLoginPreset9, btnPin0, btnPin1, btnPin2, btnPin3,
          btnPin4, btnPin5, btnPin6, btnPin7, btnPin8, btnPin9, btnPinClear, btnPinEnter,
          btnResetTillQr, btnRetryStaff, loginBrandLogo, loginError, loginPinScroll, loginProgress,
          loginSubtitle, loginTitleText, pinDisplay, pinGrid, pinPadBlock);
    }
    // Reached only through a break, so id holds the first missing required view; getResourceName
    // turns it into the full package:type/entry resource name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // No partial binding is ever returned; the exception is unchecked, so callers of inflate and
    // bind need no throws clause.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
