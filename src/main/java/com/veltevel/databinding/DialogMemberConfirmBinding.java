/*
 * Gives typed access to the views of the dialog_member_confirm layout: two MaterialButtons, an
 * ImageView and seven TextViews under a LinearLayout root. The inflate methods build the tree and
 * pass its root to bind. bind finds each view by id in a fixed order and throws on the first
 * absent one. The private constructor is reached only when all ten are present, so no field is
 * ever null.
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

public final class DialogMemberConfirmBinding implements ViewBinding {
  /**
   * Returned by getRoot as a LinearLayout, the concrete type the root is cast to in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnMemberConfirmAttach;

  @NonNull
  public final MaterialButton btnMemberConfirmCancel;

  @NonNull
  public final TextView memberConfirmExpiry;

  @NonNull
  public final TextView memberConfirmName;

  @NonNull
  public final TextView memberConfirmNumber;

  @NonNull
  public final ImageView memberConfirmPhoto;

  @NonNull
  public final TextView memberConfirmPlan;

  @NonNull
  public final TextView memberConfirmStatus;

  @NonNull
  public final TextView memberConfirmTitle;

  @NonNull
  public final TextView memberConfirmWarning;

  /**
   * Only bind calls this, after checking each view, so the fields need no null checks later.
   */
  private DialogMemberConfirmBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnMemberConfirmAttach,
      @NonNull MaterialButton btnMemberConfirmCancel, @NonNull TextView memberConfirmExpiry,
      @NonNull TextView memberConfirmName, @NonNull TextView memberConfirmNumber,
      @NonNull ImageView memberConfirmPhoto, @NonNull TextView memberConfirmPlan,
      @NonNull TextView memberConfirmStatus, @NonNull TextView memberConfirmTitle,
      @NonNull TextView memberConfirmWarning) {
    this.rootView = rootView;
    this.btnMemberConfirmAttach = btnMemberConfirmAttach;
    this.btnMemberConfirmCancel = btnMemberConfirmCancel;
    this.memberConfirmExpiry = memberConfirmExpiry;
    this.memberConfirmName = memberConfirmName;
    this.memberConfirmNumber = memberConfirmNumber;
    this.memberConfirmPhoto = memberConfirmPhoto;
    this.memberConfirmPlan = memberConfirmPlan;
    this.memberConfirmStatus = memberConfirmStatus;
    this.memberConfirmTitle = memberConfirmTitle;
    this.memberConfirmWarning = memberConfirmWarning;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMemberConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMemberConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets its LayoutParams type apply to the root's XML
    // layout attributes while the call still returns the root itself; attaching is then done
    // explicitly by addView.
    View root = inflater.inflate(R.layout.dialog_member_confirm, parent, false);
    // parent must not be null when attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMemberConfirmBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the first missing one can be named.
    int id;
    // A null from any lookup breaks here with id still set to that view, skipping the constructor
    // call.
    missingId: {
      id = R.id.btnMemberConfirmAttach;
      // findChildViewById is generic, and its result is cast to the variable's type at this
      // assignment. A view of another class under this id therefore throws ClassCastException
      // rather than returning null.
      MaterialButton btnMemberConfirmAttach = ViewBindings.findChildViewById(rootView, id);
      if (btnMemberConfirmAttach == null) {
        break missingId;
      }

      id = R.id.btnMemberConfirmCancel;
      MaterialButton btnMemberConfirmCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnMemberConfirmCancel == null) {
        break missingId;
      }

      id = R.id.memberConfirmExpiry;
      TextView memberConfirmExpiry = ViewBindings.findChildViewById(rootView, id);
      if (memberConfirmExpiry == null) {
        break missingId;
      }

      id = R.id.memberConfirmName;
      TextView memberConfirmName = ViewBindings.findChildViewById(rootView, id);
      if (memberConfirmName == null) {
        break missingId;
      }

      id = R.id.memberConfirmNumber;
      TextView memberConfirmNumber = ViewBindings.findChildViewById(rootView, id);
      if (memberConfirmNumber == null) {
        break missingId;
      }

      id = R.id.memberConfirmPhoto;
      ImageView memberConfirmPhoto = ViewBindings.findChildViewById(rootView, id);
      if (memberConfirmPhoto == null) {
        break missingId;
      }

      id = R.id.memberConfirmPlan;
      TextView memberConfirmPlan = ViewBindings.findChildViewById(rootView, id);
      if (memberConfirmPlan == null) {
        break missingId;
      }

      id = R.id.memberConfirmStatus;
      TextView memberConfirmStatus = ViewBindings.findChildViewById(rootView, id);
      if (memberConfirmStatus == null) {
        break missingId;
      }

      id = R.id.memberConfirmTitle;
      TextView memberConfirmTitle = ViewBindings.findChildViewById(rootView, id);
      if (memberConfirmTitle == null) {
        break missingId;
      }

      id = R.id.memberConfirmWarning;
      TextView memberConfirmWarning = ViewBindings.findChildViewById(rootView, id);
      if (memberConfirmWarning == null) {
        break missingId;
      }

      // The root cast expects a LinearLayout; a layout whose root is some other type fails here
      // with ClassCastException.
      return new DialogMemberConfirmBinding((LinearLayout) rootView, btnMemberConfirmAttach,
          btnMemberConfirmCancel, memberConfirmExpiry, memberConfirmName, memberConfirmNumber,
          memberConfirmPhoto, memberConfirmPlan, memberConfirmStatus, memberConfirmTitle,
          memberConfirmWarning);
    }
    // The message names the first missing view in lookup order. For example, it ends in
    // :id/memberConfirmPhoto when only that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
