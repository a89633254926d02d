/*
 * Binds the dialog_payment_method layout: a LinearLayout root holding eleven Buttons, a TabLayout,
 * a FrameLayout, four LinearLayout sections, three EditTexts and four TextViews. inflate builds
 * the tree, and bind resolves every child by id in a fixed order, throwing a NullPointerException
 * with the resource name of the first missing required view. paymentDialogTitle is the one
 * exception: it is looked up without touching id or the break path, so a layout without it still
 * binds and the field is left null. Every other field is non-null after construction.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;
import com.google.android.material.tabs.TabLayout;

public final class DialogPaymentMethodBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnPaymentCancel;

  @NonNull
  public final Button btnPaymentCard;

  @NonNull
  public final Button btnPaymentCash;

  @NonNull
  public final Button btnPaymentChargeRoom;

  @NonNull
  public final Button btnPaymentDiscount;

  @NonNull
  public final Button btnPaymentOk;

  @NonNull
  public final Button btnPaymentSendLink;

  @NonNull
  public final Button btnPaymentSplit;

  @NonNull
  public final Button btnPaymentTables;

  @NonNull
  public final Button btnPaymentVipps;

  @NonNull
  public final Button btnPaymentVoucher;

  /**
   * The only nullable field. bind stores whatever the lookup returned, so code that reads it must
   * check for null first.
   */
  @Nullable
  public final TextView paymentDialogTitle;

  /**
   * paymentLinkContent, paymentOtherContent and paymentPayContent are separate required sections.
   * Each one must exist somewhere under the root for bind to succeed.
   */
  @NonNull
  public final LinearLayout paymentLinkContent;

  @NonNull
  public final EditText paymentLinkCustomerName;

  @NonNull
  public final EditText paymentLinkEmail;

  @NonNull
  public final TextView paymentLinkHint;

  @NonNull
  public final EditText paymentLinkPhone;

  @NonNull
  public final LinearLayout paymentOtherContent;

  @NonNull
  public final TextView paymentOtherHint;

  @NonNull
  public final LinearLayout paymentPayContent;

  @NonNull
  public final LinearLayout paymentSplitChargeRow;

  @NonNull
  public final FrameLayout paymentTabContent;

  /**
   * TabLayout comes from the Material Components library. The view under this id must be a
   * TabLayout or a subclass of it, otherwise bind throws a ClassCastException at the lookup.
   */
  @NonNull
  public final TabLayout paymentTabs;

  @NonNull
  public final TextView paymentTotal;

  /**
   * Takes all 24 child views in the same order in which bind finds them. Adding a view means
   * changing the field, this parameter list, the assignments below and the constructor call in
   * bind together.
   */
  private DialogPaymentMethodBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnPaymentCancel, @NonNull Button btnPaymentCard,
      @NonNull Button btnPaymentCash, @NonNull Button btnPaymentChargeRoom,
      @NonNull Button btnPaymentDiscount, @NonNull Button btnPaymentOk,
      @NonNull Button btnPaymentSendLink, @NonNull Button btnPaymentSplit,
      @NonNull Button btnPaymentTables, @NonNull Button btnPaymentVipps,
      @NonNull Button btnPaymentVoucher, @Nullable TextView paymentDialogTitle,
      @NonNull LinearLayout paymentLinkContent, @NonNull EditText paymentLinkCustomerName,
      @NonNull EditText paymentLinkEmail, @NonNull TextView paymentLinkHint,
      @NonNull EditText paymentLinkPhone, @NonNull LinearLayout paymentOtherContent,
      @NonNull TextView paymentOtherHint, @NonNull LinearLayout paymentPayContent,
      @NonNull LinearLayout paymentSplitChargeRow, @NonNull FrameLayout paymentTabContent,
      @NonNull TabLayout paymentTabs, @NonNull TextView paymentTotal) {
    this.rootView = rootView;
    this.btnPaymentCancel = btnPaymentCancel;
    this.btnPaymentCard = btnPaymentCard;
    this.btnPaymentCash = btnPaymentCash;
    this.btnPaymentChargeRoom = btnPaymentChargeRoom;
    this.btnPaymentDiscount = btnPaymentDiscount;
    this.btnPaymentOk = btnPaymentOk;
    this.btnPaymentSendLink = btnPaymentSendLink;
    this.btnPaymentSplit = btnPaymentSplit;
    this.btnPaymentTables = btnPaymentTables;
    this.btnPaymentVipps = btnPaymentVipps;
    this.btnPaymentVoucher = btnPaymentVoucher;
    this.paymentDialogTitle = paymentDialogTitle;
    this.paymentLinkContent = paymentLinkContent;
    this.paymentLinkCustomerName = paymentLinkCustomerName;
    this.paymentLinkEmail = paymentLinkEmail;
    this.paymentLinkHint = paymentLinkHint;
    this.paymentLinkPhone = paymentLinkPhone;
    this.paymentOtherContent = paymentOtherContent;
    this.paymentOtherHint = paymentOtherHint;
    this.paymentPayContent = paymentPayContent;
    this.paymentSplitChargeRow = paymentSplitChargeRow;
    this.paymentTabContent = paymentTabContent;
    this.paymentTabs = paymentTabs;
    this.paymentTotal = paymentTotal;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPaymentMethodBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no container layout parameters and stays
    // detached until the caller places it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPaymentMethodBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes layout parameters here. Attachment is left to the explicit addView,
    // which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_payment_method, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPaymentMethodBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Each required lookup sets id first so that the error path can report the view that failed.
      // The order here follows the constructor's parameters.
      id = R.id.btnPaymentCancel;
      Button btnPaymentCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnPaymentCancel == null) {
        break missingId;
      }

      id = R.id.btnPaymentCard;
      Button btnPaymentCard = ViewBindings.findChildViewById(rootView, id);
      if (btnPaymentCard == null) {
        break missingId;
      }

      id = R.id.btnPaymentCash;
      Button btnPaymentCash = ViewBindings.findChildViewById(rootView, id);
      if (btnPaymentCash == null) {
        break missingId;
      }

      id = R.id.btnPaymentChargeRoom;
      Button btnPaymentChargeRoom = ViewBindings.findChildViewById(rootView, id);
      if (btnPaymentChargeRoom == null) {
        break missingId;
      }

      id = R.id.btnPaymentDiscount;
      Button btnPaymentDiscount = ViewBindings.findChildViewById(rootView, id);
      if (btnPaymentDiscount == null) {
        break missingId;
      }

      id = R.id.btnPaymentOk;
      Button btnPaymentOk = ViewBindings.findChildViewById(rootView, id);
      if (btnPaymentOk == null) {
        break missingId;
      }

      id = R.id.btnPaymentSendLink;
      Button btnPaymentSendLink = ViewBindings.findChildViewById(rootView, id);
      if (btnPaymentSendLink == null) {
        break missingId;
      }

      id = R.id.btnPaymentSplit;
      Button btnPaymentSplit = ViewBindings.findChildViewById(rootView, id);
      if (btnPaymentSplit == null) {
        break missingId;
      }

      id = R.id.btnPaymentTables;
      Button btnPaymentTables = ViewBindings.findChildViewById(rootView, id);
      if (btnPaymentTables == null) {
        break missingId;
      }

      id = R.id.btnPaymentVipps;
      Button btnPaymentVipps = ViewBindings.findChildViewById(rootView, id);
      if (btnPaymentVipps == null) {
        break missingId;
      }

      id = R.id.btnPaymentVoucher;
      Button btnPaymentVoucher = ViewBindings.findChildViewById(rootView, id);
      if (btnPaymentVoucher == null) {
        break missingId;
      }

      // Optional view: absent in some layout variants
      TextView paymentDialogTitle = ViewBindings.findChildViewById(rootView, R.id.paymentDialogTitle);

      // id is not reassigned for paymentDialogTitle, so until this line it still holds
      // R.id.btnPaymentVoucher. A null title therefore never reaches the error path.
      id = R.id.paymentLinkContent;
      LinearLayout paymentLinkContent = ViewBindings.findChildViewById(rootView, id);
      if (paymentLinkContent == null) {
        break missingId;
      }

      id = R.id.paymentLinkCustomerName;
      EditText paymentLinkCustomerName = ViewBindings.findChildViewById(rootView, id);
      if (paymentLinkCustomerName == null) {
        break missingId;
      }

      id = R.id.paymentLinkEmail;
      EditText paymentLinkEmail = ViewBindings.findChildViewById(rootView, id);
      if (paymentLinkEmail == null) {
        break missingId;
      }

      id = R.id.paymentLinkHint;
      TextView paymentLinkHint = ViewBindings.findChildViewById(rootView, id);
      if (paymentLinkHint == null) {
        break missingId;
      }

      id = R.id.paymentLinkPhone;
      EditText paymentLinkPhone = ViewBindings.findChildViewById(rootView, id);
      if (paymentLinkPhone == null) {
        break missingId;
      }

      id = R.id.paymentOtherContent;
      LinearLayout paymentOtherContent = ViewBindings.findChildViewById(rootView, id);
      if (paymentOtherContent == null) {
        break missingId;
      }

      id = R.id.paymentOtherHint;
      TextView paymentOtherHint = ViewBindings.findChildViewById(rootView, id);
      if (paymentOtherHint == null) {
        break missingId;
      }

      id = R.id.paymentPayContent;
      LinearLayout paymentPayContent = ViewBindings.findChildViewById(rootView, id);
      if (paymentPayContent == null) {
        break missingId;
      }

      // findChildViewById searches below rootView at any depth, so this row is found even when it
      // sits inside one of the content sections rather than directly under the root.
      id = R.id.paymentSplitChargeRow;
      LinearLayout paymentSplitChargeRow = ViewBindings.findChildViewById(rootView, id);
      if (paymentSplitChargeRow == null) {
        break missingId;
      }

      id = R.id.paymentTabContent;
      FrameLayout paymentTabContent = ViewBindings.findChildViewById(rootView, id);
      if (paymentTabContent == null) {
        break missingId;
      }

      id = R.id.paymentTabs;
      // Because the return type is inferred from the assigned variable, a non-TabLayout view under
      // this id throws a ClassCastException here rather than returning null.
      TabLayout paymentTabs = ViewBindings.findChildViewById(rootView, id);
      if (paymentTabs == null) {
        break missingId;
      }

      id = R.id.paymentTotal;
      TextView paymentTotal = ViewBindings.findChildViewById(rootView, id);
      if (paymentTotal == null) {
        break missingId;
      }

      // Example: when every required lookup succeeds but the layout has no paymentDialogTitle,
      // construction goes ahead with null in that slot. The root itself must be a LinearLayout for
      // the cast.
      return new DialogPaymentMethodBinding((LinearLayout) rootView, btnPaymentCancel,
          btnPaymentCard, btnPaymentCash, btnPaymentChargeRoom, btnPaymentDiscount, btnPaymentOk,
          btnPaymentSendLink, btnPaymentSplit, btnPaymentTables, btnPaymentVipps, btnPaymentVoucher,
          paymentDialogTitle, paymentLinkContent, paymentLinkCustomerName, paymentLinkEmail,
          paymentLinkHint, paymentLinkPhone, paymentOtherContent, paymentOtherHint,
          paymentPayContent, paymentSplitChargeRow, paymentTabContent, paymentTabs, paymentTotal);
    }
    // Reached only through a break. For instance, a missing paymentTabs leaves id at
    // R.id.paymentTabs, and the message ends with that view's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
