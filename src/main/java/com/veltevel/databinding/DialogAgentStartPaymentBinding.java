/*
 * Gives typed access to the views of the agent payment offer dialog, built from
 * dialog_agent_start_payment. Four of its fields are detail rows taken from included layouts: bind
 * finds each row's view by id and wraps it in an ItemCardPaymentDetailRowBinding, so those fields
 * expose nested bindings rather than raw views. inflate builds the tree and defers to bind. bind
 * builds an instance only when every lookup succeeds; otherwise it throws a NullPointerException
 * naming the id that was missing.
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

public final class DialogAgentStartPaymentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView agentOfferAmount;

  @NonNull
  public final LinearLayout agentOfferDetails;

  @NonNull
  public final TextView agentOfferTitle;

  @NonNull
  public final Button btnAgentOfferDecline;

  @NonNull
  public final Button btnAgentOfferStart;

  /**
   * Nested binding built from the view found with R.id.rowReference; the row's own views are
   * reached through it. The other three row fields work the same way with their own ids.
   */
  @NonNull
  public final ItemCardPaymentDetailRowBinding rowReference;

  @NonNull
  public final ItemCardPaymentDetailRowBinding rowTillId;

  @NonNull
  public final ItemCardPaymentDetailRowBinding rowTillName;

  @NonNull
  public final ItemCardPaymentDetailRowBinding rowType;

  /**
   * Receives the row bindings that bind has already built, not the raw row views.
   */
  private DialogAgentStartPaymentBinding(@NonNull LinearLayout rootView,
      @NonNull TextView agentOfferAmount, @NonNull LinearLayout agentOfferDetails,
      @NonNull TextView agentOfferTitle, @NonNull Button btnAgentOfferDecline,
      @NonNull Button btnAgentOfferStart, @NonNull ItemCardPaymentDetailRowBinding rowReference,
      @NonNull ItemCardPaymentDetailRowBinding rowTillId,
      @NonNull ItemCardPaymentDetailRowBinding rowTillName,
      @NonNull ItemCardPaymentDetailRowBinding rowType) {
    this.rootView = rootView;
    this.agentOfferAmount = agentOfferAmount;
    this.agentOfferDetails = agentOfferDetails;
    this.agentOfferTitle = agentOfferTitle;
    this.btnAgentOfferDecline = btnAgentOfferDecline;
    this.btnAgentOfferStart = btnAgentOfferStart;
    this.rowReference = rowReference;
    this.rowTillId = rowTillId;
    this.rowTillName = rowTillName;
    this.rowType = rowType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAgentStartPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAgentStartPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the new root as the return value. Attaching happens only through the explicit
    // addView, which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_agent_start_payment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAgentStartPaymentBinding bind(@NonNull View rootView) {
    // Always holds the id of the lookup in progress, so a break leaves it pointing at the absent
    // view.
    int id;
    missingId: {
      id = R.id.agentOfferAmount;
      TextView agentOfferAmount = ViewBindings.findChildViewById(rootView, id);
      if (agentOfferAmount == null) {
        break missingId;
      }

      id = R.id.agentOfferDetails;
      LinearLayout agentOfferDetails = ViewBindings.findChildViewById(rootView, id);
      if (agentOfferDetails == null) {
        break missingId;
      }

      id = R.id.agentOfferTitle;
      TextView agentOfferTitle = ViewBindings.findChildViewById(rootView, id);
      if (agentOfferTitle == null) {
        break missingId;
      }

      id = R.id.btnAgentOfferDecline;
      Button btnAgentOfferDecline = ViewBindings.findChildViewById(rootView, id);
      if (btnAgentOfferDecline == null) {
        break missingId;
      }

      id = R.id.btnAgentOfferStart;
      Button btnAgentOfferStart = ViewBindings.findChildViewById(rootView, id);
      if (btnAgentOfferStart == null) {
        break missingId;
      }

      id = R.id.rowReference;
      // The include is looked up as a plain View because only its presence is checked here. Typing
      // is left to ItemCardPaymentDetailRowBinding.bind on the next line.
      View rowReference = ViewBindings.findChildViewById(rootView, id);
      if (rowReference == null) {
        break missingId;
      }
      // Runs only after the null check, so the nested bind always gets a non-null view. Anything
      // it throws leaves this method unchanged and bypasses the missing-id message below.
      ItemCardPaymentDetailRowBinding binding_rowReference = ItemCardPaymentDetailRowBinding.bind(rowReference);

      id = R.id.rowTillId;
      View rowTillId = ViewBindings.findChildViewById(rootView, id);
      if (rowTillId == null) {
        break missingId;
      }
      ItemCardPaymentDetailRowBinding binding_rowTillId = ItemCardPaymentDetailRowBinding.bind(rowTillId);

      id = R.id.rowTillName;
      View rowTillName = ViewBindings.findChildViewById(rootView, id);
      if (rowTillName == null) {
        break missingId;
      }
      ItemCardPaymentDetailRowBinding binding_rowTillName = ItemCardPaymentDetailRowBinding.bind(rowTillName);

      id = R.id.rowType;
      View rowType = ViewBindings.findChildViewById(rootView, id);
      if (rowType == null) {
        break missingId;
      }
      ItemCardPaymentDetailRowBinding binding_rowType = ItemCardPaymentDetailRowBinding.bind(rowType);

      // All nine lookups and four nested binds succeeded by this point. The root must be a
      // LinearLayout for the cast to pass.
      return new DialogAgentStartPaymentBinding((LinearLayout) rootView, agentOfferAmount,
          agentOfferDetails, agentOfferTitle, btnAgentOfferDecline, btnAgentOfferStart,
          binding_rowReference, binding_rowTillId, binding_rowTillName, binding_rowType);
    }
    // id holds the last id tried. For example, if the rowTillName include were absent, the lookups
    // would stop there and the message would name rowTillName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
