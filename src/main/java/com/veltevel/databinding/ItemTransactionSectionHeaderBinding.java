/*
 * Binds a transaction section header, a LinearLayout with title and total texts. inflate parses
 * item_transaction_section_header and passes the root to bind. bind requires sectionTitle and then
 * sectionTotal, and throws for the first one that is absent.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

/**
 * ViewBinding for res/layout/item_transaction_section_header.xml
 * <p>
 * Provides type-safe access to views in res/layout/item_transaction_section_header.xml.
 */
public final class ItemTransactionSectionHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView sectionTitle;

  @NonNull
  public final TextView sectionTotal;

  private ItemTransactionSectionHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView sectionTitle, @NonNull TextView sectionTotal) {
    this.rootView = rootView;
    this.sectionTitle = sectionTitle;
    this.sectionTotal = sectionTotal;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTransactionSectionHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root is created with no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTransactionSectionHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only. The row is attached by the addView below, which needs
    // parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_transaction_section_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTransactionSectionHeaderBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each lookup, so leaving the block early leaves it naming the view that
    // was not found.
    missingId: {
      id = R.id.sectionTitle;
      TextView sectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (sectionTitle == null) {
        break missingId;
      }

      id = R.id.sectionTotal;
      TextView sectionTotal = ViewBindings.findChildViewById(rootView, id);
      if (sectionTotal == null) {
        break missingId;
      }

      // The root is cast only after both lookups succeed, so a missing view is reported before a
      // wrong root type.
      return new ItemTransactionSectionHeaderBinding((LinearLayout) rootView, sectionTitle,
          sectionTotal);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
