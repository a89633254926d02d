/*
 * Binds the view_member_attached layout. inflate builds the tree and passes its LinearLayout root
 * to bind, which finds one ImageView and three TextViews by id before constructing the binding.
 * The root is exposed twice, through getRoot and as memberAttachedRoot.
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

public final class ViewMemberAttachedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Holds the same object as rootView; bind fills both from the cast root without a lookup.
   */
  @NonNull
  public final LinearLayout memberAttachedRoot;

  @NonNull
  public final TextView memberDetails;

  @NonNull
  public final TextView memberName;

  @NonNull
  public final ImageView memberPhoto;

  @NonNull
  public final TextView memberStatus;

  private ViewMemberAttachedBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout memberAttachedRoot, @NonNull TextView memberDetails,
      @NonNull TextView memberName, @NonNull ImageView memberPhoto,
      @NonNull TextView memberStatus) {
    this.rootView = rootView;
    this.memberAttachedRoot = memberAttachedRoot;
    this.memberDetails = memberDetails;
    this.memberName = memberName;
    this.memberPhoto = memberPhoto;
    this.memberStatus = memberStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMemberAttachedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewMemberAttachedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view the layout's own root rather than the parent, which bind
    // needs; attaching follows.
    View root = inflater.inflate(R.layout.view_member_attached, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewMemberAttachedBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    missingId: {
      // Casting first means a root that is not a LinearLayout throws ClassCastException before any
      // child is checked.
      LinearLayout memberAttachedRoot = (LinearLayout) rootView;

      // Example: with memberName absent, memberDetails is found, the next lookup breaks, and the
      // message names R.id.memberName. memberPhoto and memberStatus are not checked.
      id = R.id.memberDetails;
      TextView memberDetails = ViewBindings.findChildViewById(rootView, id);
      if (memberDetails == null) {
        break missingId;
      }

      id = R.id.memberName;
      TextView memberName = ViewBindings.findChildViewById(rootView, id);
      if (memberName == null) {
        break missingId;
      }

      id = R.id.memberPhoto;
      ImageView memberPhoto = ViewBindings.findChildViewById(rootView, id);
      if (memberPhoto == null) {
        break missingId;
      }

      id = R.id.memberStatus;
      TextView memberStatus = ViewBindings.findChildViewById(rootView, id);
      if (memberStatus == null) {
        break missingId;
      }

      return new ViewMemberAttachedBinding((LinearLayout) rootView, memberAttachedRoot,
          memberDetails, memberName, memberPhoto, memberStatus);
    }
    // Only a break reaches this line, so id is the first lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
