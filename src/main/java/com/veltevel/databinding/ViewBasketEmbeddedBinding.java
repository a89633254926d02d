/*
 * Gives typed access to the views of the view_basket_embedded layout: item count, total, quantity
 * display, the item list and its scroll view, the journal buttons and the nested member panel.
 * Both inflate methods end in bind, which looks up each ID in a fixed order and builds an instance
 * only when every one was found, so no public field of a returned object is null. The member panel
 * is exposed as a ViewMemberAttachedBinding rather than a raw view, and the root passed to bind
 * must be a LinearLayout.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

/**
 * Embedded basket panel with journal content and split actions.
 */
public final class ViewBasketEmbeddedBinding implements ViewBinding {
  /**
   * Narrowed to LinearLayout by the cast in bind; getRoot hands back this same object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView basketItemCount;

  @NonNull
  public final LinearLayout basketItemsContainer;

  @NonNull
  public final ScrollView basketItemsScroll;

  /**
   * A nested binding over an included layout, so the panel's inner views are reached through it
   * rather than through fields of this class.
   */
  @NonNull
  public final ViewMemberAttachedBinding basketMemberAttached;

  @NonNull
  public final TextView basketTotal;

  @NonNull
  public final Button btnJournalCancel;

  @NonNull
  public final Button btnJournalClear;

  @NonNull
  public final Button btnJournalPrint;

  @NonNull
  public final Button btnJournalSplitDone;

  @NonNull
  public final Button btnJournalSplitPay;

  @NonNull
  public final Button btnJournalTransfer;

  @NonNull
  public final Button btnRecall;

  /**
   * Typed only as View, so without a cast only View methods apply to it.
   */
  @NonNull
  public final View journalDivider;

  @NonNull
  public final TextView journalOrderTitle;

  @NonNull
  public final LinearLayout journalSplitActions;

  @NonNull
  public final TextView journalTotalLabel;

  @NonNull
  public final TextView qtyDisplay;

  @NonNull
  public final LinearLayout tableActionButtons;

  /**
   * Called only from bind, after each view has been confirmed to exist; it stores the references
   * without checks.
   */
  private ViewBasketEmbeddedBinding(@NonNull LinearLayout rootView,
      @NonNull TextView basketItemCount, @NonNull LinearLayout basketItemsContainer,
      @NonNull ScrollView basketItemsScroll,
      @NonNull ViewMemberAttachedBinding basketMemberAttached, @NonNull TextView basketTotal,
      @NonNull Button btnJournalCancel, @NonNull Button btnJournalClear,
      @NonNull Button btnJournalPrint, @NonNull Button btnJournalSplitDone,
      @NonNull Button btnJournalSplitPay, @NonNull Button btnJournalTransfer,
      @NonNull Button btnRecall, @NonNull View journalDivider, @NonNull TextView journalOrderTitle,
      @NonNull LinearLayout journalSplitActions, @NonNull TextView journalTotalLabel,
      @NonNull TextView qtyDisplay, @NonNull LinearLayout tableActionButtons) {
    this.rootView = rootView;
    this.basketItemCount = basketItemCount;
    this.basketItemsContainer = basketItemsContainer;
    this.basketItemsScroll = basketItemsScroll;
    this.basketMemberAttached = basketMemberAttached;
    this.basketTotal = basketTotal;
    this.btnJournalCancel = btnJournalCancel;
    this.btnJournalClear = btnJournalClear;
    this.btnJournalPrint = btnJournalPrint;
    this.btnJournalSplitDone = btnJournalSplitDone;
    this.btnJournalSplitPay = btnJournalSplitPay;
    this.btnJournalTransfer = btnJournalTransfer;
    this.btnRecall = btnRecall;
    this.journalDivider = journalDivider;
    this.journalOrderTitle = journalOrderTitle;
    this.journalSplitActions = journalSplitActions;
    this.journalTotalLabel = journalTotalLabel;
    this.qtyDisplay = qtyDisplay;
    this.tableActionButtons = tableActionButtons;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewBasketEmbeddedBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's XML layout params are dropped and the caller must attach
    // getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewBasketEmbeddedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; when attaching is asked for, addView below does it, and
    // parent must then be non-null.
    View root = inflater.inflate(R.layout.view_basket_embedded, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Stops at the first ID that does not resolve under rootView and reports it by name. id is set
   * before every lookup, so after a break it holds the failing ID: if basketItemCount through
   * basketTotal resolve but btnJournalCancel does not, the exception names btnJournalCancel's
   * resource. The lookup order below is the order in which absent views are reported.
   */
  @NonNull
  public static ViewBasketEmbeddedBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // break leaves this block for the exception after it; only a normal finish returns a binding.
    missingId: {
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

      id = R.id.basketItemsScroll;
      ScrollView basketItemsScroll = ViewBindings.findChildViewById(rootView, id);
      if (basketItemsScroll == null) {
        break missingId;
      }

      id = R.id.basketMemberAttached;
      // Looked up as plain View because the ID belongs to an include root; the nested binding is
      // built at once, before the remaining button lookups.
      View basketMemberAttached = ViewBindings.findChildViewById(rootView, id);
      if (basketMemberAttached == null) {
        break missingId;
      }
      ViewMemberAttachedBinding binding_basketMemberAttached = ViewMemberAttachedBinding.bind(basketMemberAttached);

      id = R.id.basketTotal;
      TextView basketTotal = ViewBindings.findChildViewById(rootView, id);
      if (basketTotal == null) {
        break missingId;
      }

      id = R.id.btnJournalCancel;
      Button btnJournalCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnJournalCancel == null) {
        break missingId;
      }

      id = R.id.btnJournalClear;
      Button btnJournalClear = ViewBindings.findChildViewById(rootView, id);
      if (btnJournalClear == null) {
        break missingId;
      }

      id = R.id.btnJournalPrint;
      Button btnJournalPrint = ViewBindings.findChildViewById(rootView, id);
      if (btnJournalPrint == null) {
        break missingId;
      }

      id = R.id.btnJournalSplitDone;
      Button btnJournalSplitDone = ViewBindings.findChildViewById(rootView, id);
      if (btnJournalSplitDone == null) {
        break missingId;
      }

      id = R.id.btnJournalSplitPay;
      Button btnJournalSplitPay = ViewBindings.findChildViewById(rootView, id);
      if (btnJournalSplitPay == null) {
        break missingId;
      }

      id = R.id.btnJournalTransfer;
      Button btnJournalTransfer = ViewBindings.findChildViewById(rootView, id);
      if (btnJournalTransfer == null) {
        break missingId;
      }

      id = R.id.btnRecall;
      Button btnRecall = ViewBindings.findChildViewById(rootView, id);
      if (btnRecall == null) {
        break missingId;
      }

      id = R.id.journalDivider;
      View journalDivider = ViewBindings.findChildViewById(rootView, id);
      if (journalDivider == null) {
        break missingId;
      }

      id = R.id.journalOrderTitle;
      TextView journalOrderTitle = ViewBindings.findChildViewById(rootView, id);
      if (journalOrderTitle == null) {
        break missingId;
      }

      id = R.id.journalSplitActions;
      LinearLayout journalSplitActions = ViewBindings.findChildViewById(rootView, id);
      if (journalSplitActions == null) {
        break missingId;
      }

      id = R.id.journalTotalLabel;
      TextView journalTotalLabel = ViewBindings.findChildViewById(rootView, id);
      if (journalTotalLabel == null) {
        break missingId;
      }

      id = R.id.qtyDisplay;
      TextView qtyDisplay = ViewBindings.findChildViewById(rootView, id);
      if (qtyDisplay == null) {
        break missingId;
      }

      // Last required ID; once it resolves, every argument for the constructor is non-null.
      id = R.id.tableActionButtons;
      LinearLayout tableActionButtons = ViewBindings.findChildViewById(rootView, id);
      if (tableActionButtons == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast with ClassCastException, even though
      // every child view was found.
      return new ViewBasketEmbeddedBinding((LinearLayout) rootView, basketItemCount,
          basketItemsContainer, basketItemsScroll, binding_basketMemberAttached, basketTotal,
          btnJournalCancel, btnJournalClear, btnJournalPrint, btnJournalSplitDone,
          btnJournalSplitPay, btnJournalTransfer, btnRecall, journalDivider, journalOrderTitle,
          journalSplitActions, journalTotalLabel, qtyDisplay, tableActionButtons);
    }
    // Runs only after a break; getResourceName converts the numeric id into a readable resource
    // name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
