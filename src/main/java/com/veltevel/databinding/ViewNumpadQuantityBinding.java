/*
 * Binds the quantity numpad layout to twelve typed button fields (0, 00, 1 to 9 and Clear); this
 * layout has no display view. inflate builds the tree from R.layout.view_numpad_quantity and
 * delegates to bind, and callers holding an inflated root can call bind directly. bind checks each
 * button in declaration order and either returns a binding with every field set, or throws a
 * NullPointerException naming the first ID it could not find.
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
 * Quantity numpad: 0, 00, 1-9 and Clear buttons.
 */
public final class ViewNumpadQuantityBinding implements ViewBinding {
  /**
   * Root handed to bind and returned by getRoot; its type is fixed by the LinearLayout cast in
   * bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnQty0;

  @NonNull
  public final Button btnQty00;

  @NonNull
  public final Button btnQty1;

  @NonNull
  public final Button btnQty2;

  @NonNull
  public final Button btnQty3;

  @NonNull
  public final Button btnQty4;

  @NonNull
  public final Button btnQty5;

  @NonNull
  public final Button btnQty6;

  @NonNull
  public final Button btnQty7;

  @NonNull
  public final Button btnQty8;

  @NonNull
  public final Button btnQty9;

  @NonNull
  public final Button btnQtyClear;

  /**
   * Only bind calls this, after every lookup has returned a non-null view.
   */
  private ViewNumpadQuantityBinding(@NonNull LinearLayout rootView, @NonNull Button btnQty0,
      @NonNull Button btnQty00, @NonNull Button btnQty1, @NonNull Button btnQty2,
      @NonNull Button btnQty3, @NonNull Button btnQty4, @NonNull Button btnQty5,
      @NonNull Button btnQty6, @NonNull Button btnQty7, @NonNull Button btnQty8,
      @NonNull Button btnQty9, @NonNull Button btnQtyClear) {
    this.rootView = rootView;
    this.btnQty0 = btnQty0;
    this.btnQty00 = btnQty00;
    this.btnQty1 = btnQty1;
    this.btnQty2 = btnQty2;
    this.btnQty3 = btnQty3;
    this.btnQty4 = btnQty4;
    this.btnQty5 = btnQty5;
    this.btnQty6 = btnQty6;
    this.btnQty7 = btnQty7;
    this.btnQty8 = btnQty8;
    this.btnQty9 = btnQty9;
    this.btnQtyClear = btnQtyClear;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewNumpadQuantityBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent and no attaching; the caller decides later where the root goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewNumpadQuantityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets the inflater create matching layout params while the attach flag
    // stays false; the manual addView below does the attaching.
    View root = inflater.inflate(R.layout.view_numpad_quantity, parent, false);
    if (attachToParent) {
      // addView runs on parent without a null check, so attachToParent true needs a parent. This
      // happens before bind, so a failing bind leaves the view attached.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewNumpadQuantityBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so the error path after the block always reports the button
    // whose lookup just failed.
    int id;
    // Any break jumps past the return to the exception code after the block.
    missingId: {
      id = R.id.btnQty0;
      // Searches below the root only; a found view of the wrong class fails with
      // ClassCastException at this assignment.
      Button btnQty0 = ViewBindings.findChildViewById(rootView, id);
      if (btnQty0 == null) {
        break missingId;
      }

      // The double-zero key is checked second, before 1 to 9. If both it and btnQty1 are missing,
      // the message names btnQty00.
      id = R.id.btnQty00;
      Button btnQty00 = ViewBindings.findChildViewById(rootView, id);
      if (btnQty00 == null) {
        break missingId;
      }

      id = R.id.btnQty1;
      Button btnQty1 = ViewBindings.findChildViewById(rootView, id);
      if (btnQty1 == null) {
        break missingId;
      }

      id = R.id.btnQty2;
      Button btnQty2 = ViewBindings.findChildViewById(rootView, id);
      if (btnQty2 == null) {
        break missingId;
      }

      id = R.id.btnQty3;
      Button btnQty3 = ViewBindings.findChildViewById(rootView, id);
      if (btnQty3 == null) {
        break missingId;
      }

      id = R.id.btnQty4;
      Button btnQty4 = ViewBindings.findChildViewById(rootView, id);
      if (btnQty4 == null) {
        break missingId;
      }

      id = R.id.btnQty5;
      Button btnQty5 = ViewBindings.findChildViewById(rootView, id);
      if (btnQty5 == null) {
        break missingId;
      }

      id = R.id.btnQty6;
      Button btnQty6 = ViewBindings.findChildViewById(rootView, id);
      if (btnQty6 == null) {
        break missingId;
      }

      id = R.id.btnQty7;
      Button btnQty7 = ViewBindings.findChildViewById(rootView, id);
      if (btnQty7 == null) {
        break missingId;
      }

      id = R.id.btnQty8;
      Button btnQty8 = ViewBindings.findChildViewById(rootView, id);
      if (btnQty8 == null) {
        break missingId;
      }

      id = R.id.btnQty9;
      Button btnQty9 = ViewBindings.findChildViewById(rootView, id);
      if (btnQty9 == null) {
        break missingId;
      }

      id = R.id.btnQtyClear;
      Button btnQtyClear = ViewBindings.findChildViewById(rootView, id);
      if (btnQtyClear == null) {
        break missingId;
      }

      // All twelve lookups have passed here. A root that is not a LinearLayout throws
      // ClassCastException at this cast.
      return new ViewNumpadQuantityBinding((LinearLayout) rootView, btnQty0, btnQty00, btnQty1,
          btnQty2, btnQty3, btnQty4, btnQty5, btnQty6, btnQty7, btnQty8, btnQty9, btnQtyClear);
    }
    // Resolves the ID to its resource name so the exception text is readable rather than a raw
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
