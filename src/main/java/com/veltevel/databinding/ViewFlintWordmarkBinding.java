/*
 * Binds the view_flint_wordmark layout, whose LinearLayout root is the only view the binding
 * holds. inflate builds the tree and passes the root to bind, which wraps it.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.veltevel.R;

public final class ViewFlintWordmarkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ViewFlintWordmarkBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewFlintWordmarkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewFlintWordmarkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed so the call returns the new root, not the parent; attaching happens in the
    // next step.
    View root = inflater.inflate(R.layout.view_flint_wordmark, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewFlintWordmarkBinding bind(@NonNull View rootView) {
    // Runtime check despite @NonNull: a null root fails here, with the message rootView, before
    // the cast is tried.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ViewFlintWordmarkBinding((LinearLayout) rootView);
  }
}
