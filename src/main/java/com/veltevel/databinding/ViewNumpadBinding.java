/*
 * Binds the view_numpad layout, a LinearLayout root with twelve Buttons and one TextView found by
 * id. inflate builds the tree from that resource and passes the root to bind, which checks each
 * child before the private constructor stores it. The binding only holds the references: it sets
 * no click listeners and no text, so connecting the buttons to the display is left to the code
 * that uses it.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class ViewNumpadBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnNum0;

  @NonNull
  public final Button btnNum1;

  @NonNull
  public final Button btnNum2;

  @NonNull
  public final Button btnNum3;

  @NonNull
  public final Button btnNum4;

  @NonNull
  public final Button btnNum5;

  @NonNull
  public final Button btnNum6;

  @NonNull
  public final Button btnNum7;

  @NonNull
  public final Button btnNum8;

  @NonNull
  public final Button btnNum9;

  @NonNull
  public final Button btnNumClear;

  @NonNull
  public final Button btnNumDot;

  @NonNull
  public final TextView numpadDisplay;

  /**
   * Apart from the root and the display, every parameter is a Button. Only the order of the
   * arguments in bind's call keeps btnNum4 from landing in btnNum5, and a swap would still
   * compile.
   */
  private ViewNumpadBinding(@NonNull LinearLayout rootView, @NonNull Button btnNum0,
      @NonNull Button btnNum1, @NonNull Button btnNum2, @NonNull Button btnNum3,
      @NonNull Button btnNum4, @NonNull Button btnNum5, @NonNull Button btnNum6,
      @NonNull Button btnNum7, @NonNull Button btnNum8, @NonNull Button btnNum9,
      @NonNull Button btnNumClear, @NonNull Button btnNumDot, @NonNull TextView numpadDisplay) {
    this.rootView = rootView;
    this.btnNum0 = btnNum0;
    this.btnNum1 = btnNum1;
    this.btnNum2 = btnNum2;
    this.btnNum3 = btnNum3;
    this.btnNum4 = btnNum4;
    this.btnNum5 = btnNum5;
    this.btnNum6 = btnNum6;
    this.btnNum7 = btnNum7;
    this.btnNum8 = btnNum8;
    this.btnNum9 = btnNum9;
    this.btnNumClear = btnNumClear;
    this.btnNumDot = btnNumDot;
    this.numpadDisplay = numpadDisplay;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewNumpadBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attach, so the root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewNumpadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated with attachToRoot false, since true would return the parent and bind would
    // search from it; attaching is done by hand below.
    View root = inflater.inflate(R.layout.view_numpad, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewNumpadBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    missingId: {
      // Example: if btnNum3 is missing, the lookups for btnNum0 to btnNum2 succeed, id is
      // R.id.btnNum3 at the break, and nothing after it is checked. Each call therefore reports at
      // most one missing view.
      id = R.id.btnNum0;
      // A view with this id that is not a Button throws ClassCastException on assignment, not the
      // missing-view error.
      Button btnNum0 = ViewBindings.findChildViewById(rootView, id);
      if (btnNum0 == null) {
        break missingId;
      }

      id = R.id.btnNum1;
      Button btnNum1 = ViewBindings.findChildViewById(rootView, id);
      if (btnNum1 == null) {
        break missingId;
      }

      id = R.id.btnNum2;
      Button btnNum2 = ViewBindings.findChildViewById(rootView, id);
      if (btnNum2 == null) {
        break missingId;
      }

      id = R.id.btnNum3;
      Button btnNum3 = ViewBindings.findChildViewById(rootView, id);
      if (btnNum3 == null) {
        break missingId;
      }

      id = R.id.btnNum4;
      Button btnNum4 = ViewBindings.findChildViewById(rootView, id);
      if (btnNum4 == null) {
        break missingId;
      }

      id = R.id.btnNum5;
      Button btnNum5 = ViewBindings.findChildViewById(rootView, id);
      if (btnNum5 == null) {
        break missingId;
      }

      id = R.id.btnNum6;
      Button btnNum6 = ViewBindings.findChildViewById(rootView, id);
      if (btnNum6 == null) {
        break missingId;
      }

      id = R.id.btnNum7;
      Button btnNum7 = ViewBindings.findChildViewById(rootView, id);
      if (btnNum7 == null) {
        break missingId;
      }

      id = R.id.btnNum8;
      Button btnNum8 = ViewBindings.findChildViewById(rootView, id);
      if (btnNum8 == null) {
        break missingId;
      }

      id = R.id.btnNum9;
      Button btnNum9 = ViewBindings.findChildViewById(rootView, id);
      if (btnNum9 == null) {
        break missingId;
      }

      id = R.id.btnNumClear;
      Button btnNumClear = ViewBindings.findChildViewById(rootView, id);
      if (btnNumClear == null) {
        break missingId;
      }

      id = R.id.btnNumDot;
      Button btnNumDot = ViewBindings.findChildViewById(rootView, id);
      if (btnNumDot == null) {
        break missingId;
      }

      id = R.id.numpadDisplay;
      TextView numpadDisplay = ViewBindings.findChildViewById(rootView, id);
      if (numpadDisplay == null) {
        break missingId;
      }

      // The root is cast after all thirteen lookups, so a missing child is reported ahead of a
      // wrong root type.
      return new ViewNumpadBinding((LinearLayout) rootView, btnNum0, btnNum1, btnNum2, btnNum3,
          btnNum4, btnNum5, btnNum6, btnNum7, btnNum8, btnNum9, btnNumClear, btnNumDot,
          numpadDisplay);
    }
    // id names the first failed lookup; getResourceName gives its package:type/entry string for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
