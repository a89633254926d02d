/*
 * Binds a table card whose root MaterialCardView also serves as the tableItemRoot field, alongside
 * a QR button and text views for the name and total. inflate parses item_table and passes the root
 * to bind. bind looks up the button and the texts, reuses the root for tableItemRoot, and throws
 * for the first missing view.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;
import com.google.android.material.card.MaterialCardView;

/**
 * ViewBinding for res/layout/item_table.xml
 * <p>
 * Provides type-safe access to views in res/layout/item_table.xml.
 */
public final class ItemTableBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final Button btnTableQr;

  /**
   * This is the same object that getRoot returns; it is taken from the root, not searched for.
   */
  @NonNull
  public final MaterialCardView tableItemRoot;

  @NonNull
  public final TextView tableName;

  @NonNull
  public final TextView tableTotal;

  private ItemTableBinding(@NonNull MaterialCardView rootView, @NonNull Button btnTableQr,
      @NonNull MaterialCardView tableItemRoot, @NonNull TextView tableName,
      @NonNull TextView tableTotal) {
    this.rootView = rootView;
    this.btnTableQr = btnTableQr;
    this.tableItemRoot = tableItemRoot;
    this.tableName = tableName;
    this.tableTotal = tableTotal;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTableBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false leaves attaching to the addView below. parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_table, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTableBinding bind(@NonNull View rootView) {
    // id tracks the lookup in progress, so the throw after the block can name the first view that
    // was not found.
    int id;
    missingId: {
      id = R.id.btnTableQr;
      Button btnTableQr = ViewBindings.findChildViewById(rootView, id);
      if (btnTableQr == null) {
        break missingId;
      }

      // The root is cast here, between lookups. A root that is not a MaterialCardView therefore
      // throws ClassCastException before tableName and tableTotal are checked, even if they are
      // missing.
      MaterialCardView tableItemRoot = (MaterialCardView) rootView;

      id = R.id.tableName;
      TextView tableName = ViewBindings.findChildViewById(rootView, id);
      if (tableName == null) {
        break missingId;
      }

      id = R.id.tableTotal;
      TextView tableTotal = ViewBindings.findChildViewById(rootView, id);
      if (tableTotal == null) {
        break missingId;
      }

      return new ItemTableBinding((MaterialCardView) rootView, btnTableQr, tableItemRoot, tableName,
          tableTotal);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
