/*
 * Binds the split-amount numpad layout to twelve typed button fields: digits 0 to 9, Clear and
 * Dot, with no display view. inflate builds R.layout.view_split_numpad and delegates to bind, and
 * a root that is already inflated can go to bind directly. bind finds each button once, in
 * declaration order, and returns a binding whose fields are final and non-null. Otherwise it
 * throws a NullPointerException that names the first missing ID.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

/**
 * Split-amount numpad: 0-9, Clear and Dot buttons.
 */
public final class ViewSplitNumpadBinding implements ViewBinding {
  /**
   * The view given to bind, exposed through getRoot; it must be a LinearLayout because bind casts
   * it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button splitNum0;

  @NonNull
  public final Button splitNum1;

  @NonNull
  public final Button splitNum2;

  @NonNull
  public final Button splitNum3;

  @NonNull
  public final Button splitNum4;

  @NonNull
  public final Button splitNum5;

  @NonNull
  public final Button splitNum6;

  @NonNull
  public final Button splitNum7;

  @NonNull
  public final Button splitNum8;

  @NonNull
  public final Button splitNum9;

  @NonNull
  public final Button splitNumClear;

  @NonNull
  public final Button splitNumDot;

  /**
   * Private, so callers cannot build a binding with unchecked or null buttons; bind is the only
   * caller.
   */
  private ViewSplitNumpadBinding(@NonNull LinearLayout rootView, @NonNull Button splitNum0,
      @NonNull Button splitNum1, @NonNull Button splitNum2, @NonNull Button splitNum3,
      @NonNull Button splitNum4, @NonNull Button splitNum5, @NonNull Button splitNum6,
      @NonNull Button splitNum7, @NonNull Button splitNum8, @NonNull Button splitNum9,
      @NonNull Button splitNumClear, @NonNull Button splitNumDot) {
    this.rootView = rootView;
    this.splitNum0 = splitNum0;
    this.splitNum1 = splitNum1;
    this.splitNum2 = splitNum2;
    this.splitNum3 = splitNum3;
    this.splitNum4 = splitNum4;
    this.splitNum5 = splitNum5;
    this.splitNum6 = splitNum6;
    this.splitNum7 = splitNum7;
    this.splitNum8 = splitNum8;
    this.splitNum9 = splitNum9;
    this.splitNumClear = splitNumClear;
    this.splitNumDot = splitNumDot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSplitNumpadBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent, so layout params are left to whoever adds the root later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSplitNumpadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed for layout-param creation only; the attach flag is always false at this
    // call.
    View root = inflater.inflate(R.layout.view_split_numpad, parent, false);
    if (attachToParent) {
      // Calls addView on parent without a null check, so attachToParent true requires a parent.
      // This runs before bind, so the view stays attached even when bind throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSplitNumpadBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after an early break it holds the ID of the button that was not
    // found.
    int id;
    // Labelled block: a null lookup breaks out and skips the constructor, falling through to the
    // exception code.
    missingId: {
      id = R.id.splitNum0;
      // Searches the root's descendants only. The assignment casts the result to Button, so a
      // different widget type under this ID throws ClassCastException.
      Button splitNum0 = ViewBindings.findChildViewById(rootView, id);
      if (splitNum0 == null) {
        break missingId;
      }

      id = R.id.splitNum1;
      Button splitNum1 = ViewBindings.findChildViewById(rootView, id);
      if (splitNum1 == null) {
        break missingId;
      }

      id = R.id.splitNum2;
      Button splitNum2 = ViewBindings.findChildViewById(rootView, id);
      if (splitNum2 == null) {
        break missingId;
      }

      id = R.id.splitNum3;
      Button splitNum3 = ViewBindings.findChildViewById(rootView, id);
      if (splitNum3 == null) {
        break missingId;
      }

      id = R.id.splitNum4;
      Button splitNum4 = ViewBindings.findChildViewById(rootView, id);
      if (splitNum4 == null) {
        break missingId;
      }

      id = R.id.splitNum5;
      Button splitNum5 = ViewBindings.findChildViewById(rootView, id);
      if (splitNum5 == null) {
        break missingId;
      }

      id = R.id.splitNum6;
      Button splitNum6 = ViewBindings.findChildViewById(rootView, id);
      if (splitNum6 == null) {
        break missingId;
      }

      id = R.id.splitNum7;
      Button splitNum7 = ViewBindings.findChildViewById(rootView, id);
      if (splitNum7 == null) {
        break missingId;
      }

      id = R.id.splitNum8;
      Button splitNum8 = ViewBindings.findChildViewById(rootView, id);
      if (splitNum8 == null) {
        break missingId;
      }

      id = R.id.splitNum9;
      Button splitNum9 = ViewBindings.findChildViewById(rootView, id);
      if (splitNum9 == null) {
        break missingId;
      }

      // Clear and Dot are checked after all ten digits, so a missing digit is reported ahead of
      // them.
      id = R.id.splitNumClear;
      Button splitNumClear = ViewBindings.findChildViewById(rootView, id);
      if (splitNumClear == null) {
        break missingId;
      }

      id = R.id.splitNumDot;
      Button splitNumDot = ViewBindings.findChildViewById(rootView, id);
      if (splitNumDot == null) {
        break missingId;
      }

      // Runs only when all twelve buttons were found; the root must itself be a LinearLayout for
      // this cast to succeed.
      return new ViewSplitNumpadBinding((LinearLayout) rootView, splitNum0, splitNum1, splitNum2,
          splitNum3, splitNum4, splitNum5, splitNum6, splitNum7, splitNum8, splitNum9,
          splitNumClear, splitNumDot);
    }
    // Converts the stored integer ID into its resource name so the error message says which view
    // was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
