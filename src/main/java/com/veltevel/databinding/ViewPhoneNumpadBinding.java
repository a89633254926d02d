/*
 * Binds the phone-style keypad layout to thirteen typed fields: digits 0 to 9, hash, star and a
 * backspace key that is an ImageButton rather than a Button. inflate turns
 * R.layout.view_phone_numpad into a view tree and passes its root to bind, which resolves each key
 * once. The lookup order is digits first, then back, hash and star. Any absent key aborts with a
 * NullPointerException naming that key's ID, so a binding never holds a null field.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

/**
 * Phone numpad: 0-9, "#", "*" and a Backspace image button.
 */
public final class ViewPhoneNumpadBinding implements ViewBinding {
  /**
   * Kept for getRoot; bind casts it to LinearLayout before storing it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button phoneNum0;

  @NonNull
  public final Button phoneNum1;

  @NonNull
  public final Button phoneNum2;

  @NonNull
  public final Button phoneNum3;

  @NonNull
  public final Button phoneNum4;

  @NonNull
  public final Button phoneNum5;

  @NonNull
  public final Button phoneNum6;

  @NonNull
  public final Button phoneNum7;

  @NonNull
  public final Button phoneNum8;

  @NonNull
  public final Button phoneNum9;

  /**
   * The only field typed as ImageButton, so it shows an image and has no button text of its own.
   */
  @NonNull
  public final ImageButton phoneNumBack;

  @NonNull
  public final Button phoneNumHash;

  @NonNull
  public final Button phoneNumStar;

  /**
   * Private; bind is the only path in, and it passes each view only after a non-null lookup.
   */
  private ViewPhoneNumpadBinding(@NonNull LinearLayout rootView, @NonNull Button phoneNum0,
      @NonNull Button phoneNum1, @NonNull Button phoneNum2, @NonNull Button phoneNum3,
      @NonNull Button phoneNum4, @NonNull Button phoneNum5, @NonNull Button phoneNum6,
      @NonNull Button phoneNum7, @NonNull Button phoneNum8, @NonNull Button phoneNum9,
      @NonNull ImageButton phoneNumBack, @NonNull Button phoneNumHash,
      @NonNull Button phoneNumStar) {
    this.rootView = rootView;
    this.phoneNum0 = phoneNum0;
    this.phoneNum1 = phoneNum1;
    this.phoneNum2 = phoneNum2;
    this.phoneNum3 = phoneNum3;
    this.phoneNum4 = phoneNum4;
    this.phoneNum5 = phoneNum5;
    this.phoneNum6 = phoneNum6;
    this.phoneNum7 = phoneNum7;
    this.phoneNum8 = phoneNum8;
    this.phoneNum9 = phoneNum9;
    this.phoneNumBack = phoneNumBack;
    this.phoneNumHash = phoneNumHash;
    this.phoneNumStar = phoneNumStar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPhoneNumpadBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPhoneNumpadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params during inflation; attaching never happens inside
    // the inflater here.
    View root = inflater.inflate(R.layout.view_phone_numpad, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true. Adding before bind means a bind
      // failure still leaves the view in the parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPhoneNumpadBinding bind(@NonNull View rootView) {
    // Records the current lookup's ID so the error path can report exactly which key was missing.
    int id;
    // Label for the early exit: a null lookup breaks here and continues at the exception code.
    missingId: {
      id = R.id.phoneNum0;
      // Looks only among the root's descendants. The result is cast on assignment, so a wrong
      // widget type under this ID throws ClassCastException, not the missing-view error.
      Button phoneNum0 = ViewBindings.findChildViewById(rootView, id);
      if (phoneNum0 == null) {
        break missingId;
      }

      id = R.id.phoneNum1;
      Button phoneNum1 = ViewBindings.findChildViewById(rootView, id);
      if (phoneNum1 == null) {
        break missingId;
      }

      id = R.id.phoneNum2;
      Button phoneNum2 = ViewBindings.findChildViewById(rootView, id);
      if (phoneNum2 == null) {
        break missingId;
      }

      id = R.id.phoneNum3;
      Button phoneNum3 = ViewBindings.findChildViewById(rootView, id);
      if (phoneNum3 == null) {
        break missingId;
      }

      id = R.id.phoneNum4;
      Button phoneNum4 = ViewBindings.findChildViewById(rootView, id);
      if (phoneNum4 == null) {
        break missingId;
      }

      id = R.id.phoneNum5;
      Button phoneNum5 = ViewBindings.findChildViewById(rootView, id);
      if (phoneNum5 == null) {
        break missingId;
      }

      id = R.id.phoneNum6;
      Button phoneNum6 = ViewBindings.findChildViewById(rootView, id);
      if (phoneNum6 == null) {
        break missingId;
      }

      id = R.id.phoneNum7;
      Button phoneNum7 = ViewBindings.findChildViewById(rootView, id);
      if (phoneNum7 == null) {
        break missingId;
      }

      id = R.id.phoneNum8;
      Button phoneNum8 = ViewBindings.findChildViewById(rootView, id);
      if (phoneNum8 == null) {
        break missingId;
      }

      id = R.id.phoneNum9;
      Button phoneNum9 = ViewBindings.findChildViewById(rootView, id);
      if (phoneNum9 == null) {
        break missingId;
      }

      id = R.id.phoneNumBack;
      // Assigned to ImageButton, so a plain Button under phoneNumBack fails with
      // ClassCastException at this line.
      ImageButton phoneNumBack = ViewBindings.findChildViewById(rootView, id);
      if (phoneNumBack == null) {
        break missingId;
      }

      // Hash and star come after back, so with back and hash both missing, the message names
      // phoneNumBack.
      id = R.id.phoneNumHash;
      Button phoneNumHash = ViewBindings.findChildViewById(rootView, id);
      if (phoneNumHash == null) {
        break missingId;
      }

      id = R.id.phoneNumStar;
      Button phoneNumStar = ViewBindings.findChildViewById(rootView, id);
      if (phoneNumStar == null) {
        break missingId;
      }

      // All thirteen keys were found; the root cast to LinearLayout is the last check.
      return new ViewPhoneNumpadBinding((LinearLayout) rootView, phoneNum0, phoneNum1, phoneNum2,
          phoneNum3, phoneNum4, phoneNum5, phoneNum6, phoneNum7, phoneNum8, phoneNum9,
          phoneNumBack, phoneNumHash, phoneNumStar);
    }
    // Maps the integer ID to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
