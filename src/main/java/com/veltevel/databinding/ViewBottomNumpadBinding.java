/*
 * Binds R.layout.view_bottom_numpad, whose FrameLayout root wraps one included numpad layout. bind
 * finds the include by id and delegates to ViewNumpadQuantityBinding.bind. It stores the resulting
 * nested binding instead of the raw view, so callers reach the numpad's views through it. A
 * missing include yields a NullPointerException naming its id.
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
 * View-Binding für {@code view_bottom_numpad.xml}: bindet das eingebundene
 * {@link ViewNumpadQuantityBinding}.
 */
public final class ViewBottomNumpadBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    /**
     * A nested binding rather than a View, built from the included root during bind.
     */
    @NonNull
    public final ViewNumpadQuantityBinding bottomNumpadQuantityInclude;

    private ViewBottomNumpadBinding(@NonNull FrameLayout rootView,
            @NonNull ViewNumpadQuantityBinding bottomNumpadQuantityInclude) {
        this.rootView = rootView;
        this.bottomNumpadQuantityInclude = bottomNumpadQuantityInclude;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewBottomNumpadBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewBottomNumpadBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Parent nur für LayoutParams; eingehängt wird nur bei attachToParent.
        View root = inflater.inflate(R.layout.view_bottom_numpad, parent, false);
        // Requires a non-null parent when attachToParent is true. The view is added before bind,
        // so a failed lookup leaves it attached.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewBottomNumpadBinding bind(@NonNull View rootView) {
        int id;
        missingId:
        {
            id = R.id.bottomNumpadQuantityInclude;
            // Looked up as a plain View; turning it into typed fields is left to the nested bind
            // call.
            View bottomNumpadQuantityInclude = ViewBindings.findChildViewById(rootView, id);
            if (bottomNumpadQuantityInclude == null) {
                break missingId;
            }
            ViewNumpadQuantityBinding bottomNumpadQuantityIncludeBinding = ViewNumpadQuantityBinding
                    .bind(bottomNumpadQuantityInclude);
            // The FrameLayout cast happens only after the nested bind, so a root of the wrong type
            // surfaces here as ClassCastException.
            return new ViewBottomNumpadBinding((FrameLayout) rootView, bottomNumpadQuantityIncludeBinding);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
