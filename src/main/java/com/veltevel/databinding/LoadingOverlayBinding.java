/*
 * Binds a loading overlay whose FrameLayout root is also exposed as loadingOverlay, and which
 * contains a wordmark bound through ViewFlintWordmarkBinding. inflate parses loading_overlay and
 * hands the root to bind. bind casts the root, finds the wordmark view and delegates to that
 * view's own binding before building the holder.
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

/**
 * ViewBinding for res/layout/loading_overlay.xml
 * <p>
 * Provides type-safe access to views in res/layout/loading_overlay.xml.
 */
public final class LoadingOverlayBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout loadingOverlay;

  /**
   * Holds a nested binding rather than a view, built by ViewFlintWordmarkBinding.bind from the
   * view found under loadingWordmark.
   */
  @NonNull
  public final ViewFlintWordmarkBinding loadingWordmark;

  private LoadingOverlayBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout loadingOverlay,
      @NonNull ViewFlintWordmarkBinding loadingWordmark) {
    this.rootView = rootView;
    this.loadingOverlay = loadingOverlay;
    this.loadingWordmark = loadingWordmark;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadingOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoadingOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.loading_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoadingOverlayBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cast comes first, so a root that is not a FrameLayout throws ClassCastException before
      // the wordmark is looked up.
      FrameLayout loadingOverlay = (FrameLayout) rootView;

      id = R.id.loadingWordmark;
      View loadingWordmark = ViewBindings.findChildViewById(rootView, id);
      if (loadingWordmark == null) {
        break missingId;
      }
      // Anything thrown by the nested bind propagates unchanged out of this method.
      ViewFlintWordmarkBinding binding_loadingWordmark = ViewFlintWordmarkBinding.bind(loadingWordmark);

      return new LoadingOverlayBinding((FrameLayout) rootView, loadingOverlay,
          binding_loadingWordmark);
    }
    // Reached only when the wordmark lookup fails, since that is the only lookup that can break
    // out of the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
