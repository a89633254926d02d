/*
 * Gives typed access to the seven required views of the dialog_discount layout: two buttons, a
 * RadioGroup, two RadioButtons, an EditText and a title TextView. inflate builds the tree and
 * calls bind, which finds each view by id under the root. The binding is built only if all seven
 * are found; otherwise bind throws, naming the first missing one. The root must be a LinearLayout.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class DialogDiscountBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnDiscountApply;

  @NonNull
  public final Button btnDiscountCancel;

  @NonNull
  public final RadioButton discountTypeFixed;

  @NonNull
  public final RadioGroup discountTypeGroup;

  @NonNull
  public final RadioButton discountTypePercent;

  @NonNull
  public final EditText discountValueInput;

  @NonNull
  public final TextView paymentDialogTitle;

  /**
   * Private, and called only from bind after every lookup succeeded, so every public field is
   * non-null and fixed for the life of the binding.
   */
  private DialogDiscountBinding(@NonNull LinearLayout rootView, @NonNull Button btnDiscountApply,
      @NonNull Button btnDiscountCancel, @NonNull RadioButton discountTypeFixed,
      @NonNull RadioGroup discountTypeGroup, @NonNull RadioButton discountTypePercent,
      @NonNull EditText discountValueInput, @NonNull TextView paymentDialogTitle) {
    this.rootView = rootView;
    this.btnDiscountApply = btnDiscountApply;
    this.btnDiscountCancel = btnDiscountCancel;
    this.discountTypeFixed = discountTypeFixed;
    this.discountTypeGroup = discountTypeGroup;
    this.discountTypePercent = discountTypePercent;
    this.discountValueInput = discountValueInput;
    this.paymentDialogTitle = paymentDialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDiscountBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent nothing is attached and the root's layout_ attributes have no container
    // to resolve against. The caller must place getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDiscountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed as false so inflate returns the layout's own root rather than
    // parent, which is the view bind expects.
    View root = inflater.inflate(R.layout.dialog_discount, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDiscountBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The two RadioButtons and their RadioGroup are looked up separately, each by its own id.
    // Example: if discountTypeGroup is missing, btnDiscountApply, btnDiscountCancel and
    // discountTypeFixed resolve first, the break leaves id = R.id.discountTypeGroup, and
    // discountTypePercent is never checked.
    missingId: {
      id = R.id.btnDiscountApply;
      Button btnDiscountApply = ViewBindings.findChildViewById(rootView, id);
      if (btnDiscountApply == null) {
        break missingId;
      }

      id = R.id.btnDiscountCancel;
      Button btnDiscountCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnDiscountCancel == null) {
        break missingId;
      }

      id = R.id.discountTypeFixed;
      RadioButton discountTypeFixed = ViewBindings.findChildViewById(rootView, id);
      if (discountTypeFixed == null) {
        break missingId;
      }

      id = R.id.discountTypeGroup;
      RadioGroup discountTypeGroup = ViewBindings.findChildViewById(rootView, id);
      if (discountTypeGroup == null) {
        break missingId;
      }

      id = R.id.discountTypePercent;
      RadioButton discountTypePercent = ViewBindings.findChildViewById(rootView, id);
      if (discountTypePercent == null) {
        break missingId;
      }

      id = R.id.discountValueInput;
      EditText discountValueInput = ViewBindings.findChildViewById(rootView, id);
      if (discountValueInput == null) {
        break missingId;
      }

      id = R.id.paymentDialogTitle;
      TextView paymentDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (paymentDialogTitle == null) {
        break missingId;
      }

      // Casting to LinearLayout throws ClassCastException if the layout's root is a different view
      // type.
      return new DialogDiscountBinding((LinearLayout) rootView, btnDiscountApply,
          btnDiscountCancel, discountTypeFixed, discountTypeGroup, discountTypePercent,
          discountValueInput, paymentDialogTitle);
    }
    // getResourceName turns the int id into its package:type/entry name for the message, such as
    // com.veltevel:id/discountTypeGroup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
