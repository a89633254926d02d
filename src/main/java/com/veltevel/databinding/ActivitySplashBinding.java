/*
 * Binds the splash layout, whose root is a FrameLayout, to a single field. inflate builds
 * R.layout.activity_splash and bind finds the splashWordmark view by id. bind then passes that
 * view to ViewFlintWordmarkBinding.bind, so callers reach the included layout through its own
 * binding rather than a bare View.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Holds a nested binding object, not a View; the included layout's children are reached through
   * it.
   */
  @NonNull
  public final ViewFlintWordmarkBinding splashWordmark;

  private ActivitySplashBinding(@NonNull FrameLayout rootView,
      @NonNull ViewFlintWordmarkBinding splashWordmark) {
    this.rootView = rootView;
    this.splashWordmark = splashWordmark;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // id records the lookup in progress so the code after the block can name it. There is just one
    // required lookup here.
    int id;
    missingId: {
      id = R.id.splashWordmark;
      View splashWordmark = ViewBindings.findChildViewById(rootView, id);
      if (splashWordmark == null) {
        break missingId;
      }
      // Any exception thrown by the nested bind propagates unchanged; it is not turned into the
      // missing-view message below.
      ViewFlintWordmarkBinding binding_splashWordmark = ViewFlintWordmarkBinding.bind(splashWordmark);

      // Throws ClassCastException if the root passed in is not a FrameLayout.
      return new ActivitySplashBinding((FrameLayout) rootView, binding_splashWordmark);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
