/*
 * Binds the screen_card_payment_result layout to typed references, so callers can reach its
 * buttons, text views, containers and detail rows without doing their own lookups. A caller either
 * inflates the layout through one of the two inflate methods, which both end in bind, or passes an
 * already inflated root straight to bind. bind resolves every view ID in a fixed sequence and
 * calls the private constructor only once all of them have resolved, so no public field of a
 * returned object is null. Twelve of the detail rows are held as ItemCardPaymentDetailRowBinding
 * objects built from included row views, while rowKineticCopies and the remaining fields are plain
 * views.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class ScreenCardPaymentResultBinding implements ViewBinding {
  /**
   * Root of the layout; bind casts the view it is given to ConstraintLayout, so it is always this
   * type, and getRoot returns this same object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnCancelledOk;

  @NonNull
  public final Button btnCustomerCopy;

  @NonNull
  public final Button btnDeclinedCancel;

  @NonNull
  public final Button btnDeclinedRetry;

  @NonNull
  public final Button btnDone;

  @NonNull
  public final Button btnMerchantCopy;

  @NonNull
  public final Button btnPrintToReceipt;

  @NonNull
  public final LinearLayout declinedActions;

  @NonNull
  public final LinearLayout detailsContainer;

  @NonNull
  public final TextView detailsHeading;

  @NonNull
  public final LinearLayout resultActionsContainer;

  @NonNull
  public final ImageView resultIcon;

  @NonNull
  public final TextView resultMessage;

  @NonNull
  public final ScrollView resultScroll;

  @NonNull
  public final TextView resultSubtitle;

  @NonNull
  public final TextView resultTitle;

  /**
   * The row fields from here on, except rowKineticCopies, wrap included row layouts; a row's own
   * child views are reached through its nested binding, not through this class.
   */
  @NonNull
  public final ItemCardPaymentDetailRowBinding rowAid;

  @NonNull
  public final ItemCardPaymentDetailRowBinding rowAmount;

  @NonNull
  public final ItemCardPaymentDetailRowBinding rowAuthCode;

  @NonNull
  public final ItemCardPaymentDetailRowBinding rowDate;

  @NonNull
  public final ItemCardPaymentDetailRowBinding rowEntryMethod;

  @NonNull
  public final ItemCardPaymentDetailRowBinding rowHanDigest;

  /**
   * Unlike the neighbouring row fields, this is a bare LinearLayout found directly, with no nested
   * binding around it.
   */
  @NonNull
  public final LinearLayout rowKineticCopies;

  @NonNull
  public final ItemCardPaymentDetailRowBinding rowMaskedCard;

  @NonNull
  public final ItemCardPaymentDetailRowBinding rowMid;

  @NonNull
  public final ItemCardPaymentDetailRowBinding rowPaymentMethod;

  @NonNull
  public final ItemCardPaymentDetailRowBinding rowReference;

  @NonNull
  public final ItemCardPaymentDetailRowBinding rowTerminalId;

  @NonNull
  public final ItemCardPaymentDetailRowBinding rowTime;

  @NonNull
  public final LinearLayout successActions;

  /**
   * Private, so instances come only from bind, which has already confirmed that every argument was
   * found; it stores the references and does no checking of its own.
   */
  private ScreenCardPaymentResultBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnCancelledOk, @NonNull Button btnCustomerCopy,
      @NonNull Button btnDeclinedCancel, @NonNull Button btnDeclinedRetry, @NonNull Button btnDone,
      @NonNull Button btnMerchantCopy, @NonNull Button btnPrintToReceipt,
      @NonNull LinearLayout declinedActions, @NonNull LinearLayout detailsContainer,
      @NonNull TextView detailsHeading, @NonNull LinearLayout resultActionsContainer,
      @NonNull ImageView resultIcon, @NonNull TextView resultMessage,
      @NonNull ScrollView resultScroll, @NonNull TextView resultSubtitle,
      @NonNull TextView resultTitle, @NonNull ItemCardPaymentDetailRowBinding rowAid,
      @NonNull ItemCardPaymentDetailRowBinding rowAmount,
      @NonNull ItemCardPaymentDetailRowBinding rowAuthCode,
      @NonNull ItemCardPaymentDetailRowBinding rowDate,
      @NonNull ItemCardPaymentDetailRowBinding rowEntryMethod,
      @NonNull ItemCardPaymentDetailRowBinding rowHanDigest,
      @NonNull LinearLayout rowKineticCopies, @NonNull ItemCardPaymentDetailRowBinding rowMaskedCard,
      @NonNull ItemCardPaymentDetailRowBinding rowMid,
      @NonNull ItemCardPaymentDetailRowBinding rowPaymentMethod,
      @NonNull ItemCardPaymentDetailRowBinding rowReference,
      @NonNull ItemCardPaymentDetailRowBinding rowTerminalId,
      @NonNull ItemCardPaymentDetailRowBinding rowTime, @NonNull LinearLayout successActions) {
    this.rootView = rootView;
    this.btnCancelledOk = btnCancelledOk;
    this.btnCustomerCopy = btnCustomerCopy;
    this.btnDeclinedCancel = btnDeclinedCancel;
    this.btnDeclinedRetry = btnDeclinedRetry;
    this.btnDone = btnDone;
    this.btnMerchantCopy = btnMerchantCopy;
    this.btnPrintToReceipt = btnPrintToReceipt;
    this.declinedActions = declinedActions;
    this.detailsContainer = detailsContainer;
    this.detailsHeading = detailsHeading;
    this.resultActionsContainer = resultActionsContainer;
    this.resultIcon = resultIcon;
    this.resultMessage = resultMessage;
    this.resultScroll = resultScroll;
    this.resultSubtitle = resultSubtitle;
    this.resultTitle = resultTitle;
    this.rowAid = rowAid;
    this.rowAmount = rowAmount;
    this.rowAuthCode = rowAuthCode;
    this.rowDate = rowDate;
    this.rowEntryMethod = rowEntryMethod;
    this.rowHanDigest = rowHanDigest;
    this.rowKineticCopies = rowKineticCopies;
    this.rowMaskedCard = rowMaskedCard;
    this.rowMid = rowMid;
    this.rowPaymentMethod = rowPaymentMethod;
    this.rowReference = rowReference;
    this.rowTerminalId = rowTerminalId;
    this.rowTime = rowTime;
    this.successActions = successActions;
  }

  /**
   * Narrows the ViewBinding return type to ConstraintLayout and hands back the same root that bind
   * was given.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout params from the XML are dropped and the view is
   * left detached; the caller must add getRoot() to a hierarchy itself.
   */
  @NonNull
  public static ScreenCardPaymentResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenCardPaymentResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attaching is requested, so the parent here only supplies layout
    // params, and the actual attach is done by the explicit addView below.
    View root = inflater.inflate(R.layout.screen_card_payment_result, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after the optional attach, but bind searches only inside root, so the result is
    // the same either way.
    return bind(root);
  }

  /**
   * Resolves each required view ID below rootView in a fixed order and stops at the first one not
   * found. id is written before each lookup, so when the labelled block is left early, id still
   * names the view that failed: if btnCancelledOk is found but btnCustomerCopy is not, the block
   * breaks with id equal to R.id.btnCustomerCopy, and the exception message carries that resource
   * name. The order of lookups below is therefore the order in which absent views are reported.
   */
  @NonNull
  public static ScreenCardPaymentResultBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Leaving this labelled block with break skips the constructor and falls through to the
    // exception after it; finishing it normally always returns.
    missingId: {
      id = R.id.btnCancelledOk;
      // findChildViewById searches the views below rootView, not rootView itself, and returns null
      // when none of them has this ID.
      Button btnCancelledOk = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelledOk == null) {
        break missingId;
      }

      id = R.id.btnCustomerCopy;
      Button btnCustomerCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCustomerCopy == null) {
        break missingId;
      }

      id = R.id.btnDeclinedCancel;
      Button btnDeclinedCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnDeclinedCancel == null) {
        break missingId;
      }

      id = R.id.btnDeclinedRetry;
      Button btnDeclinedRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnDeclinedRetry == null) {
        break missingId;
      }

      id = R.id.btnDone;
      Button btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }

      id = R.id.btnMerchantCopy;
      Button btnMerchantCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnMerchantCopy == null) {
        break missingId;
      }

      id = R.id.btnPrintToReceipt;
      Button btnPrintToReceipt = ViewBindings.findChildViewById(rootView, id);
      if (btnPrintToReceipt == null) {
        break missingId;
      }

      id = R.id.declinedActions;
      LinearLayout declinedActions = ViewBindings.findChildViewById(rootView, id);
      if (declinedActions == null) {
        break missingId;
      }

      id = R.id.detailsContainer;
      LinearLayout detailsContainer = ViewBindings.findChildViewById(rootView, id);
      if (detailsContainer == null) {
        break missingId;
      }

      id = R.id.detailsHeading;
      TextView detailsHeading = ViewBindings.findChildViewById(rootView, id);
      if (detailsHeading == null) {
        break missingId;
      }

      id = R.id.resultActionsContainer;
      LinearLayout resultActionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (resultActionsContainer == null) {
        break missingId;
      }

      id = R.id.resultIcon;
      ImageView resultIcon = ViewBindings.findChildViewById(rootView, id);
      if (resultIcon == null) {
        break missingId;
      }

      id = R.id.resultMessage;
      TextView resultMessage = ViewBindings.findChildViewById(rootView, id);
      if (resultMessage == null) {
        break missingId;
      }

      id = R.id.resultScroll;
      ScrollView resultScroll = ViewBindings.findChildViewById(rootView, id);
      if (resultScroll == null) {
        break missingId;
      }

      id = R.id.resultSubtitle;
      TextView resultSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (resultSubtitle == null) {
        break missingId;
      }

      id = R.id.resultTitle;
      TextView resultTitle = ViewBindings.findChildViewById(rootView, id);
      if (resultTitle == null) {
        break missingId;
      }

      id = R.id.rowAid;
      // Included rows are looked up as plain View because the ID belongs to the include's root;
      // their inner views are reached through the nested binding built next.
      View rowAid = ViewBindings.findChildViewById(rootView, id);
      if (rowAid == null) {
        break missingId;
      }
      // The nested row binding is created as soon as its view is found, in the middle of the
      // sequence rather than after every ID has resolved.
      ItemCardPaymentDetailRowBinding binding_rowAid = ItemCardPaymentDetailRowBinding.bind(rowAid);

      id = R.id.rowAmount;
      View rowAmount = ViewBindings.findChildViewById(rootView, id);
      if (rowAmount == null) {
        break missingId;
      }
      ItemCardPaymentDetailRowBinding binding_rowAmount = ItemCardPaymentDetailRowBinding.bind(rowAmount);

      id = R.id.rowAuthCode;
      View rowAuthCode = ViewBindings.findChildViewById(rootView, id);
      if (rowAuthCode == null) {
        break missingId;
      }
      ItemCardPaymentDetailRowBinding binding_rowAuthCode = ItemCardPaymentDetailRowBinding.bind(rowAuthCode);

      id = R.id.rowDate;
      View rowDate = ViewBindings.findChildViewById(rootView, id);
      if (rowDate == null) {
        break missingId;
      }
      ItemCardPaymentDetailRowBinding binding_rowDate = ItemCardPaymentDetailRowBinding.bind(rowDate);

      id = R.id.rowEntryMethod;
      View rowEntryMethod = ViewBindings.findChildViewById(rootView, id);
      if (rowEntryMethod == null) {
        break missingId;
      }
      ItemCardPaymentDetailRowBinding binding_rowEntryMethod = ItemCardPaymentDetailRowBinding.bind(rowEntryMethod);

      id = R.id.rowHanDigest;
      View rowHanDigest = ViewBindings.findChildViewById(rootView, id);
      if (rowHanDigest == null) {
        break missingId;
      }
      ItemCardPaymentDetailRowBinding binding_rowHanDigest = ItemCardPaymentDetailRowBinding.bind(rowHanDigest);

      id = R.id.rowKineticCopies;
      // Fetched directly as a LinearLayout, with no nested binding, unlike the row lookups around
      // it.
      LinearLayout rowKineticCopies = ViewBindings.findChildViewById(rootView, id);
      if (rowKineticCopies == null) {
        break missingId;
      }

      id = R.id.rowMaskedCard;
      View rowMaskedCard = ViewBindings.findChildViewById(rootView, id);
      if (rowMaskedCard == null) {
        break missingId;
      }
      ItemCardPaymentDetailRowBinding binding_rowMaskedCard = ItemCardPaymentDetailRowBinding.bind(rowMaskedCard);

      id = R.id.rowMid;
      View rowMid = ViewBindings.findChildViewById(rootView, id);
      if (rowMid == null) {
        break missingId;
      }
      ItemCardPaymentDetailRowBinding binding_rowMid = ItemCardPaymentDetailRowBinding.bind(rowMid);

      id = R.id.rowPaymentMethod;
      View rowPaymentMethod = ViewBindings.findChildViewById(rootView, id);
      if (rowPaymentMethod == null) {
        break missingId;
      }
      ItemCardPaymentDetailRowBinding binding_rowPaymentMethod = ItemCardPaymentDetailRowBinding.bind(rowPaymentMethod);

      id = R.id.rowReference;
      View rowReference = ViewBindings.findChildViewById(rootView, id);
      if (rowReference == null) {
        break missingId;
      }
      ItemCardPaymentDetailRowBinding binding_rowReference = ItemCardPaymentDetailRowBinding.bind(rowReference);

      id = R.id.rowTerminalId;
      View rowTerminalId = ViewBindings.findChildViewById(rootView, id);
      if (rowTerminalId == null) {
        break missingId;
      }
      ItemCardPaymentDetailRowBinding binding_rowTerminalId = ItemCardPaymentDetailRowBinding.bind(rowTerminalId);

      id = R.id.rowTime;
      View rowTime = ViewBindings.findChildViewById(rootView, id);
      if (rowTime == null) {
        break missingId;
      }
      ItemCardPaymentDetailRowBinding binding_rowTime = ItemCardPaymentDetailRowBinding.bind(rowTime);

      // successActions is the last ID checked; getting past it means every view argument for the
      // constructor is non-null.
      id = R.id.successActions;
      LinearLayout successActions = ViewBindings.findChildViewById(rootView, id);
      if (successActions == null) {
        break missingId;
      }

      // A root of any type other than ConstraintLayout makes this cast throw ClassCastException,
      // and only after every child lookup has already succeeded.
      return new ScreenCardPaymentResultBinding((ConstraintLayout) rootView, btnCancelledOk,
          btnCustomerCopy, btnDeclinedCancel, btnDeclinedRetry, btnDone, btnMerchantCopy,
          btnPrintToReceipt, declinedActions, detailsContainer, detailsHeading,
          resultActionsContainer, resultIcon, resultMessage, resultScroll, resultSubtitle,
          resultTitle, binding_rowAid, binding_rowAmount, binding_rowAuthCode, binding_rowDate,
          binding_rowEntryMethod, binding_rowHanDigest, rowKineticCopies, binding_rowMaskedCard,
          binding_rowMid, binding_rowPaymentMethod, binding_rowReference, binding_rowTerminalId,
          binding_rowTime, successActions);
    }
    // Reached only through a break, with id holding the first unresolved ID; getResourceName turns
    // that number into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
