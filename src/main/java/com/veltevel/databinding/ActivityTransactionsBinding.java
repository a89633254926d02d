/*
 * Binds the transactions layout to a back button, a diagnose button, an empty-state text and a
 * RecyclerView. inflate builds R.layout.activity_transactions and passes the root to bind. bind
 * resolves the four views by id in order and constructs the binding only when all are found. The
 * back button here is typed as a Material Components MaterialButton rather than a plain button.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityTransactionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as MaterialButton, so the view with this id must be that class or a subclass. The
   * generic lookup result is cast on assignment in bind and throws ClassCastException otherwise.
   */
  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final Button btnDiagnose;

  @NonNull
  public final TextView transactionsEmpty;

  @NonNull
  public final RecyclerView transactionsList;

  private ActivityTransactionsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnBack, @NonNull Button btnDiagnose,
      @NonNull TextView transactionsEmpty, @NonNull RecyclerView transactionsList) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnDiagnose = btnDiagnose;
    this.transactionsEmpty = transactionsEmpty;
    this.transactionsList = transactionsList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTransactionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTransactionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for the root's layout params; the attach flag is false, and attaching
    // happens in the branch below.
    View root = inflater.inflate(R.layout.activity_transactions, parent, false);
    if (attachToParent) {
      // NullPointerException results if attachToParent is true while parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTransactionsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Checks run btnBack, btnDiagnose, transactionsEmpty, transactionsList. When several views are
    // missing, the earliest in that order is the one reported.
    missingId: {
      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnDiagnose;
      Button btnDiagnose = ViewBindings.findChildViewById(rootView, id);
      if (btnDiagnose == null) {
        break missingId;
      }

      id = R.id.transactionsEmpty;
      TextView transactionsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (transactionsEmpty == null) {
        break missingId;
      }

      id = R.id.transactionsList;
      RecyclerView transactionsList = ViewBindings.findChildViewById(rootView, id);
      if (transactionsList == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ActivityTransactionsBinding((LinearLayout) rootView, btnBack, btnDiagnose,
          transactionsEmpty, transactionsList);
    }
    // For example, if btnDiagnose is absent, id is R.id.btnDiagnose when the break happens. The
    // message names it, and the two later views are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
