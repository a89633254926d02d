/*
 * Holds typed references to the twelve required views of the transaction detail dialog layout:
 * four buttons, seven text views and one image view, with the root LinearLayout behind getRoot. An
 * inflate overload creates the tree and hands it to bind. bind searches for each id in a fixed
 * order and constructs the object only when all twelve are present. Every field is final and
 * non-null, so code holding an instance can use the views directly without null checks.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;
import com.google.android.material.button.MaterialButton;

public final class DialogTransactionDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnTxnDetailBack;

  @NonNull
  public final MaterialButton btnTxnDetailDone;

  @NonNull
  public final MaterialButton btnTxnDetailMore;

  @NonNull
  public final MaterialButton btnTxnDetailPrint;

  @NonNull
  public final TextView txnDetailIds;

  @NonNull
  public final TextView txnDetailLines;

  @NonNull
  public final TextView txnDetailMeta;

  @NonNull
  public final ImageView txnDetailPaymentIcon;

  @NonNull
  public final TextView txnDetailRef;

  @NonNull
  public final TextView txnDetailStaff;

  @NonNull
  public final TextView txnDetailTitle;

  @NonNull
  public final TextView txnDetailTotal;

  /**
   * Twelve positional arguments, many of the same type: seven TextView and four MaterialButton. A
   * swapped pair in the call from bind still compiles but points a field at the wrong view.
   */
  private DialogTransactionDetailBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnTxnDetailBack, @NonNull MaterialButton btnTxnDetailDone,
      @NonNull MaterialButton btnTxnDetailMore, @NonNull MaterialButton btnTxnDetailPrint,
      @NonNull TextView txnDetailIds, @NonNull TextView txnDetailLines,
      @NonNull TextView txnDetailMeta, @NonNull ImageView txnDetailPaymentIcon,
      @NonNull TextView txnDetailRef, @NonNull TextView txnDetailStaff,
      @NonNull TextView txnDetailTitle, @NonNull TextView txnDetailTotal) {
    this.rootView = rootView;
    this.btnTxnDetailBack = btnTxnDetailBack;
    this.btnTxnDetailDone = btnTxnDetailDone;
    this.btnTxnDetailMore = btnTxnDetailMore;
    this.btnTxnDetailPrint = btnTxnDetailPrint;
    this.txnDetailIds = txnDetailIds;
    this.txnDetailLines = txnDetailLines;
    this.txnDetailMeta = txnDetailMeta;
    this.txnDetailPaymentIcon = txnDetailPaymentIcon;
    this.txnDetailRef = txnDetailRef;
    this.txnDetailStaff = txnDetailStaff;
    this.txnDetailTitle = txnDetailTitle;
    this.txnDetailTotal = txnDetailTotal;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTransactionDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation; the result has no parent until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTransactionDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed, so the addView below is the only place attachment happens. parent
    // must be non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_transaction_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTransactionDetailBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id still held in `id`.
    int id;
    missingId: {
      id = R.id.btnTxnDetailBack;
      MaterialButton btnTxnDetailBack = ViewBindings.findChildViewById(rootView, id);
      if (btnTxnDetailBack == null) {
        break missingId;
      }

      id = R.id.btnTxnDetailDone;
      MaterialButton btnTxnDetailDone = ViewBindings.findChildViewById(rootView, id);
      if (btnTxnDetailDone == null) {
        break missingId;
      }

      id = R.id.btnTxnDetailMore;
      MaterialButton btnTxnDetailMore = ViewBindings.findChildViewById(rootView, id);
      if (btnTxnDetailMore == null) {
        break missingId;
      }

      id = R.id.btnTxnDetailPrint;
      MaterialButton btnTxnDetailPrint = ViewBindings.findChildViewById(rootView, id);
      if (btnTxnDetailPrint == null) {
        break missingId;
      }

      id = R.id.txnDetailIds;
      TextView txnDetailIds = ViewBindings.findChildViewById(rootView, id);
      if (txnDetailIds == null) {
        break missingId;
      }

      id = R.id.txnDetailLines;
      TextView txnDetailLines = ViewBindings.findChildViewById(rootView, id);
      if (txnDetailLines == null) {
        break missingId;
      }

      id = R.id.txnDetailMeta;
      TextView txnDetailMeta = ViewBindings.findChildViewById(rootView, id);
      if (txnDetailMeta == null) {
        break missingId;
      }

      id = R.id.txnDetailPaymentIcon;
      // This is the only ImageView lookup. A view with this id that is not an ImageView fails the
      // cast at this assignment with ClassCastException instead of being reported as missing.
      ImageView txnDetailPaymentIcon = ViewBindings.findChildViewById(rootView, id);
      if (txnDetailPaymentIcon == null) {
        break missingId;
      }

      // Worked case: if txnDetailRef is missing, the eight lookups above succeed and id now equals
      // R.id.txnDetailRef. The break then skips the three remaining searches, so the message names
      // this view alone even if later ones are also absent.
      id = R.id.txnDetailRef;
      TextView txnDetailRef = ViewBindings.findChildViewById(rootView, id);
      if (txnDetailRef == null) {
        break missingId;
      }

      id = R.id.txnDetailStaff;
      TextView txnDetailStaff = ViewBindings.findChildViewById(rootView, id);
      if (txnDetailStaff == null) {
        break missingId;
      }

      id = R.id.txnDetailTitle;
      TextView txnDetailTitle = ViewBindings.findChildViewById(rootView, id);
      if (txnDetailTitle == null) {
        break missingId;
      }

      id = R.id.txnDetailTotal;
      TextView txnDetailTotal = ViewBindings.findChildViewById(rootView, id);
      if (txnDetailTotal == null) {
        break missingId;
      }

      // Reached only after all twelve lookups succeed; the cast then requires the layout root to
      // be a LinearLayout or throws ClassCastException.
      return new DialogTransactionDetailBinding((LinearLayout) rootView, btnTxnDetailBack,
          btnTxnDetailDone, btnTxnDetailMore, btnTxnDetailPrint, txnDetailIds, txnDetailLines,
          txnDetailMeta, txnDetailPaymentIcon, txnDetailRef, txnDetailStaff, txnDetailTitle,
          txnDetailTotal);
    }
    // The message carries the resource name, such as "com.veltevel:id/txnDetailTotal", instead of
    // the integer id.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
