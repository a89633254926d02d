/*
 * Binds the view_customer_display_journal layout to typed references. inflate builds the view tree
 * from that resource and hands its root to bind, which finds five child views by id and passes
 * them, with the root, to the private constructor. bind also accepts a tree inflated elsewhere,
 * and a binding exists only once every child has been found.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class ViewCustomerDisplayJournalBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView: bind fills both from the one cast root, with no id lookup.
   */
  @NonNull
  public final LinearLayout customerDisplayJournalRoot;

  @NonNull
  public final TextView customerJournalItemCount;

  @NonNull
  public final LinearLayout customerJournalItems;

  @NonNull
  public final ScrollView customerJournalScroll;

  @NonNull
  public final TextView customerJournalTitle;

  @NonNull
  public final TextView customerJournalTotal;

  private ViewCustomerDisplayJournalBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout customerDisplayJournalRoot,
      @NonNull TextView customerJournalItemCount, @NonNull LinearLayout customerJournalItems,
      @NonNull ScrollView customerJournalScroll, @NonNull TextView customerJournalTitle,
      @NonNull TextView customerJournalTotal) {
    this.rootView = rootView;
    this.customerDisplayJournalRoot = customerDisplayJournalRoot;
    this.customerJournalItemCount = customerJournalItemCount;
    this.customerJournalItems = customerJournalItems;
    this.customerJournalScroll = customerJournalScroll;
    this.customerJournalTitle = customerJournalTitle;
    this.customerJournalTotal = customerJournalTotal;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCustomerDisplayJournalBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, nothing is attached and the root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCustomerDisplayJournalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false because true would make inflate return the parent, and bind would
    // then search from the parent. Attaching is done below, and a given parent still supplies
    // layout params.
    View root = inflater.inflate(R.layout.view_customer_display_journal, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCustomerDisplayJournalBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    missingId: {
      // Casting before any lookup means a root that is not a LinearLayout throws
      // ClassCastException, not the missing-view error.
      LinearLayout customerDisplayJournalRoot = (LinearLayout) rootView;

      // Example: if customerJournalScroll is absent, the first two lookups succeed and the break
      // leaves id at R.id.customerJournalScroll, so that is the name reported.
      id = R.id.customerJournalItemCount;
      TextView customerJournalItemCount = ViewBindings.findChildViewById(rootView, id);
      if (customerJournalItemCount == null) {
        break missingId;
      }

      id = R.id.customerJournalItems;
      LinearLayout customerJournalItems = ViewBindings.findChildViewById(rootView, id);
      if (customerJournalItems == null) {
        break missingId;
      }

      id = R.id.customerJournalScroll;
      ScrollView customerJournalScroll = ViewBindings.findChildViewById(rootView, id);
      if (customerJournalScroll == null) {
        break missingId;
      }

      id = R.id.customerJournalTitle;
      TextView customerJournalTitle = ViewBindings.findChildViewById(rootView, id);
      if (customerJournalTitle == null) {
        break missingId;
      }

      id = R.id.customerJournalTotal;
      TextView customerJournalTotal = ViewBindings.findChildViewById(rootView, id);
      if (customerJournalTotal == null) {
        break missingId;
      }

      return new ViewCustomerDisplayJournalBinding((LinearLayout) rootView,
          customerDisplayJournalRoot, customerJournalItemCount, customerJournalItems,
          customerJournalScroll, customerJournalTitle, customerJournalTotal);
    }
    // Only a break reaches here; getResourceName turns the int id into its package:type/entry name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
