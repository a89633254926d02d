/*
 * Gives typed access to a small LinearLayout-rooted screen holding a back button, an empty-state
 * text and a RecyclerView. inflate creates the tree from R.layout.activity_online_orders. bind
 * checks the three children in order and throws, naming the first id that is absent.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class ActivityOnlineOrdersBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnOnlineOrdersBack;

  @NonNull
  public final TextView onlineOrdersEmpty;

  @NonNull
  public final RecyclerView onlineOrdersList;

  /**
   * Reachable only through bind, which has already checked every argument for null.
   */
  private ActivityOnlineOrdersBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnOnlineOrdersBack, @NonNull TextView onlineOrdersEmpty,
      @NonNull RecyclerView onlineOrdersList) {
    this.rootView = rootView;
    this.btnOnlineOrdersBack = btnOnlineOrdersBack;
    this.onlineOrdersEmpty = onlineOrdersEmpty;
    this.onlineOrdersList = onlineOrdersList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOnlineOrdersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOnlineOrdersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root, not the parent. The parent
    // only supplies layout parameters.
    View root = inflater.inflate(R.layout.activity_online_orders, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Fails on the first of the three ids that is missing. For example, an absent onlineOrdersEmpty
   * is reported before onlineOrdersList is even searched for.
   */
  @NonNull
  public static ActivityOnlineOrdersBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnOnlineOrdersBack;
      ImageButton btnOnlineOrdersBack = ViewBindings.findChildViewById(rootView, id);
      if (btnOnlineOrdersBack == null) {
        break missingId;
      }

      id = R.id.onlineOrdersEmpty;
      TextView onlineOrdersEmpty = ViewBindings.findChildViewById(rootView, id);
      if (onlineOrdersEmpty == null) {
        break missingId;
      }

      id = R.id.onlineOrdersList;
      RecyclerView onlineOrdersList = ViewBindings.findChildViewById(rootView, id);
      if (onlineOrdersList == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all children are found, so a root of another
      // type fails here with a ClassCastException.
      return new ActivityOnlineOrdersBinding((LinearLayout) rootView, btnOnlineOrdersBack,
          onlineOrdersEmpty, onlineOrdersList);
    }
    // id still holds the value set before the failed lookup, so the message names exactly that
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
