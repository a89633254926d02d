/*
 * Gives callers typed, final references to the embedded numpad's display and its twelve buttons,
 * so they can attach handlers without looking views up by ID themselves. An instance comes either
 * from inflate, which builds the tree from R.layout.view_numpad_embedded and then hands the root
 * to bind, or from calling bind directly on a root that is already inflated. bind resolves each
 * child once, in a fixed order: digits 0 to 9, Clear, Dot, then the display. If any of them is
 * absent, no binding is built and a NullPointerException names the first ID that was not found.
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

/**
 * Embedded numpad panel: a display plus 0-9, Clear and Dot buttons.
 */
public final class ViewNumpadEmbeddedBinding implements ViewBinding {
  /**
   * The same view that was passed to bind, returned unchanged by getRoot.
   */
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
   * Private, so instances only come from bind, which has already checked that every argument was
   * found.
   */
  private ViewNumpadEmbeddedBinding(@NonNull LinearLayout rootView, @NonNull Button btnNum0,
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
  public static ViewNumpadEmbeddedBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewNumpadEmbeddedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root; attaching is
    // always false here and is done by hand below.
    View root = inflater.inflate(R.layout.view_numpad_embedded, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, because addView is called on it directly.
      // The view is added before bind runs, so it stays in the parent even if bind then throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewNumpadEmbeddedBinding bind(@NonNull View rootView) {
    // Assigned just before each lookup, so after a break it still holds the ID of the view that
    // was missing.
    int id;
    // Labelled block: the first failed lookup breaks out to the error path after the block and
    // skips the constructor call.
    missingId: {
      id = R.id.btnNum0;
      // findChildViewById searches the root's descendants, not the root itself. The generic result
      // is cast to Button on assignment, so a view of another type under this ID throws
      // ClassCastException instead of being reported as missing.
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

      // Looked up last, so a layout that has every button but no display still fails, and the
      // message names numpadDisplay.
      id = R.id.numpadDisplay;
      TextView numpadDisplay = ViewBindings.findChildViewById(rootView, id);
      if (numpadDisplay == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeeded; the cast also requires the root itself
      // to be a LinearLayout.
      return new ViewNumpadEmbeddedBinding((LinearLayout) rootView, btnNum0, btnNum1, btnNum2,
          btnNum3, btnNum4, btnNum5, btnNum6, btnNum7, btnNum8, btnNum9, btnNumClear, btnNumDot,
          numpadDisplay);
    }
    // Turns the numeric ID into its full resource name for the message. The local variable can
    // share the label's name because Java keeps labels in a separate namespace.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
