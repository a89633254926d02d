/*
 * Binds a layout whose root view is itself the logo image, so bind has no children to look up and
 * checks only for null before casting the root. inflate builds R.layout.view_phone_screen_logo and
 * passes its root to bind.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.veltevel.R;

/**
 * Phone screen logo; the root view is the logo image itself.
 */
public final class ViewPhoneScreenLogoBinding implements ViewBinding {
  @NonNull
  private final ImageView rootView;

  @NonNull
  public final ImageView phoneScreenLogo;

  /**
   * Both arguments are the same view object, so rootView and phoneScreenLogo always match.
   */
  private ViewPhoneScreenLogoBinding(@NonNull ImageView rootView,
      @NonNull ImageView phoneScreenLogo) {
    this.rootView = rootView;
    this.phoneScreenLogo = phoneScreenLogo;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPhoneScreenLogoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPhoneScreenLogoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching, if asked for, is done by the addView
    // call below.
    View root = inflater.inflate(R.layout.view_phone_screen_logo, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPhoneScreenLogoBinding bind(@NonNull View rootView) {
    // Needed because casting null succeeds in Java, so without this check a null root would
    // produce a binding with null fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root is the logo itself. A root of any other view type throws ClassCastException here.
    ImageView phoneScreenLogo = (ImageView) rootView;

    return new ViewPhoneScreenLogoBinding((ImageView) rootView, phoneScreenLogo);
  }
}
