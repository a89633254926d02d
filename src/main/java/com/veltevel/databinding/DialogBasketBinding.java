/*
 * Wraps the basket dialog's view tree, inflated from dialog_basket, whose root is a
 * NestedScrollView. bind casts that root first, then resolves the counts, totals, containers,
 * action groups, buttons and title by id. Two of the views, the divider and the section total, are
 * looked up without a null check and may be stored as null. The member panel comes from an
 * included layout and is exposed as a ViewMemberAttachedBinding. Any other missing view stops the
 * lookups and makes bind throw a NullPointerException naming it.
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
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class DialogBasketBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Refers to the same object as rootView, because bind assigns the root to it directly instead of
   * searching for a child.
   */
  @NonNull
  public final NestedScrollView basketDialogScroll;

  /**
   * May be null, so callers must check it before use.
   */
  @Nullable
  public final View basketDivider;

  @NonNull
  public final TextView basketItemCount;

  @NonNull
  public final LinearLayout basketItemsContainer;

  /**
   * A nested binding built from the view found with R.id.basketMemberAttached, not a view itself;
   * the panel's views are reached through it.
   */
  @NonNull
  public final ViewMemberAttachedBinding basketMemberAttached;

  /**
   * May be null like basketDivider, so it needs the same check before use.
   */
  @Nullable
  public final TextView basketSectionTotal;

  @NonNull
  public final LinearLayout basketSplitActions;

  @NonNull
  public final LinearLayout basketStandardActions;

  @NonNull
  public final TextView basketTotal;

  @NonNull
  public final Button btnBasketClear;

  @NonNull
  public final Button btnBasketDiscount;

  @NonNull
  public final Button btnBasketDone;

  @NonNull
  public final Button btnBasketPay;

  @NonNull
  public final Button btnBasketSplit;

  @NonNull
  public final Button btnBasketSplitDone;

  @NonNull
  public final Button btnBasketSplitPay;

  @NonNull
  public final Button btnBasketTransfer;

  @NonNull
  public final TextView paymentDialogTitle;

  /**
   * Only basketDivider and basketSectionTotal accept null; bind has confirmed every other argument
   * before this call.
   */
  private DialogBasketBinding(@NonNull NestedScrollView rootView,
      @NonNull NestedScrollView basketDialogScroll, @Nullable View basketDivider,
      @NonNull TextView basketItemCount, @NonNull LinearLayout basketItemsContainer,
      @NonNull ViewMemberAttachedBinding basketMemberAttached,
      @Nullable TextView basketSectionTotal, @NonNull LinearLayout basketSplitActions,
      @NonNull LinearLayout basketStandardActions, @NonNull TextView basketTotal,
      @NonNull Button btnBasketClear, @NonNull Button btnBasketDiscount,
      @NonNull Button btnBasketDone, @NonNull Button btnBasketPay, @NonNull Button btnBasketSplit,
      @NonNull Button btnBasketSplitDone, @NonNull Button btnBasketSplitPay,
      @NonNull Button btnBasketTransfer, @NonNull TextView paymentDialogTitle) {
    this.rootView = rootView;
    this.basketDialogScroll = basketDialogScroll;
    this.basketDivider = basketDivider;
    this.basketItemCount = basketItemCount;
    this.basketItemsContainer = basketItemsContainer;
    this.basketMemberAttached = basketMemberAttached;
    this.basketSectionTotal = basketSectionTotal;
    this.basketSplitActions = basketSplitActions;
    this.basketStandardActions = basketStandardActions;
    this.basketTotal = basketTotal;
    this.btnBasketClear = btnBasketClear;
    this.btnBasketDiscount = btnBasketDiscount;
    this.btnBasketDone = btnBasketDone;
    this.btnBasketPay = btnBasketPay;
    this.btnBasketSplit = btnBasketSplit;
    this.btnBasketSplitDone = btnBasketSplitDone;
    this.btnBasketSplitPay = btnBasketSplitPay;
    this.btnBasketTransfer = btnBasketTransfer;
    this.paymentDialogTitle = paymentDialogTitle;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBasketBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBasketBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes the inflater return the new root even when a parent is given. The root is
    // attached only by the addView below, which requires parent to be non-null when attachToParent
    // is true.
    View root = inflater.inflate(R.layout.dialog_basket, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBasketBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cast runs before any lookup, so a root that is not a NestedScrollView fails with
      // ClassCastException before any missing-view check.
      NestedScrollView basketDialogScroll = (NestedScrollView) rootView;

      // Optional in some layout variants, so it may be null
      View basketDivider = ViewBindings.findChildViewById(rootView, R.id.basketDivider);

      // id is first assigned here. The optional lookups never assign it, so the error message can
      // never name basketDivider or basketSectionTotal.
      id = R.id.basketItemCount;
      TextView basketItemCount = ViewBindings.findChildViewById(rootView, id);
      if (basketItemCount == null) {
        break missingId;
      }

      id = R.id.basketItemsContainer;
      LinearLayout basketItemsContainer = ViewBindings.findChildViewById(rootView, id);
      if (basketItemsContainer == null) {
        break missingId;
      }

      id = R.id.basketMemberAttached;
      // Looked up as a plain View because it comes from an included layout.
      // ViewMemberAttachedBinding.bind on the next line builds the typed binding and runs only
      // once the view is known to be non-null.
      View basketMemberAttached = ViewBindings.findChildViewById(rootView, id);
      if (basketMemberAttached == null) {
        break missingId;
      }
      ViewMemberAttachedBinding binding_basketMemberAttached = ViewMemberAttachedBinding.bind(basketMemberAttached);

      // Optional in some layout variants, so it may be null
      TextView basketSectionTotal = ViewBindings.findChildViewById(rootView, R.id.basketSectionTotal);

      // Checked lookups resume after the unchecked basketSectionTotal lookup above; from here on,
      // every null breaks out of the block.
      id = R.id.basketSplitActions;
      LinearLayout basketSplitActions = ViewBindings.findChildViewById(rootView, id);
      if (basketSplitActions == null) {
        break missingId;
      }

      id = R.id.basketStandardActions;
      LinearLayout basketStandardActions = ViewBindings.findChildViewById(rootView, id);
      if (basketStandardActions == null) {
        break missingId;
      }

      id = R.id.basketTotal;
      TextView basketTotal = ViewBindings.findChildViewById(rootView, id);
      if (basketTotal == null) {
        break missingId;
      }

      id = R.id.btnBasketClear;
      Button btnBasketClear = ViewBindings.findChildViewById(rootView, id);
      if (btnBasketClear == null) {
        break missingId;
      }

      id = R.id.btnBasketDiscount;
      Button btnBasketDiscount = ViewBindings.findChildViewById(rootView, id);
      if (btnBasketDiscount == null) {
        break missingId;
      }

      id = R.id.btnBasketDone;
      Button btnBasketDone = ViewBindings.findChildViewById(rootView, id);
      if (btnBasketDone == null) {
        break missingId;
      }

      id = R.id.btnBasketPay;
      Button btnBasketPay = ViewBindings.findChildViewById(rootView, id);
      if (btnBasketPay == null) {
        break missingId;
      }

      id = R.id.btnBasketSplit;
      Button btnBasketSplit = ViewBindings.findChildViewById(rootView, id);
      if (btnBasketSplit == null) {
        break missingId;
      }

      id = R.id.btnBasketSplitDone;
      Button btnBasketSplitDone = ViewBindings.findChildViewById(rootView, id);
      if (btnBasketSplitDone == null) {
        break missingId;
      }

      id = R.id.btnBasketSplitPay;
      Button btnBasketSplitPay = ViewBindings.findChildViewById(rootView, id);
      if (btnBasketSplitPay == null) {
        break missingId;
      }

      id = R.id.btnBasketTransfer;
      Button btnBasketTransfer = ViewBindings.findChildViewById(rootView, id);
      if (btnBasketTransfer == null) {
        break missingId;
      }

      id = R.id.paymentDialogTitle;
      TextView paymentDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (paymentDialogTitle == null) {
        break missingId;
      }

      // Reached with every required view found. The second argument is the root again, while
      // basketDivider and basketSectionTotal pass through whether null or not. This cast repeats
      // the one at the start, so it cannot fail here.
      return new DialogBasketBinding((NestedScrollView) rootView, basketDialogScroll, basketDivider,
          basketItemCount, basketItemsContainer, binding_basketMemberAttached, basketSectionTotal,
          basketSplitActions, basketStandardActions, basketTotal, btnBasketClear, btnBasketDiscount,
          btnBasketDone, btnBasketPay, btnBasketSplit, btnBasketSplitDone, btnBasketSplitPay,
          btnBasketTransfer, paymentDialogTitle);
    }
    // Example: a layout without btnBasketSplitPay passes every lookup up to btnBasketSplitDone and
    // then breaks with id equal to R.id.btnBasketSplitPay, so the exception message ends with that
    // id's entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
