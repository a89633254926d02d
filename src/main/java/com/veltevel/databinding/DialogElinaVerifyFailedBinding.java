/*
 * Gives typed access to the six required views of the dialog_elina_verify_failed layout: a dismiss
 * button and five TextViews. inflate builds the tree from that layout and hands the root to bind.
 * bind finds each view by id, then either constructs the binding with all six or throws, naming
 * the first id it could not find. The root must be a LinearLayout.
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

public final class DialogElinaVerifyFailedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnElinaVerifyDismiss;

  @NonNull
  public final TextView elinaVerifyCredentialsLabel;

  @NonNull
  public final TextView elinaVerifyError;

  @NonNull
  public final TextView elinaVerifyPassword;

  @NonNull
  public final TextView elinaVerifyUrl;

  @NonNull
  public final TextView elinaVerifyUsername;

  /**
   * Private; only bind calls it, and only once every view is non-null, so no field of a built
   * binding is ever null.
   */
  private DialogElinaVerifyFailedBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnElinaVerifyDismiss, @NonNull TextView elinaVerifyCredentialsLabel,
      @NonNull TextView elinaVerifyError, @NonNull TextView elinaVerifyPassword,
      @NonNull TextView elinaVerifyUrl, @NonNull TextView elinaVerifyUsername) {
    this.rootView = rootView;
    this.btnElinaVerifyDismiss = btnElinaVerifyDismiss;
    this.elinaVerifyCredentialsLabel = elinaVerifyCredentialsLabel;
    this.elinaVerifyError = elinaVerifyError;
    this.elinaVerifyPassword = elinaVerifyPassword;
    this.elinaVerifyUrl = elinaVerifyUrl;
    this.elinaVerifyUsername = elinaVerifyUsername;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogElinaVerifyFailedBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent inflates without a container, so nothing is attached and the caller
    // must place getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogElinaVerifyFailedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed as false here so the returned view is the layout's root, not
    // parent, because bind expects the root.
    View root = inflater.inflate(R.layout.dialog_elina_verify_failed, parent, false);
    if (attachToParent) {
      // Throws NullPointerException when attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogElinaVerifyFailedBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is set before each lookup, so a break carries the id that failed. Only the first missing
    // view in this order is reported. Example: if elinaVerifyError is absent, the dismiss button
    // and credentials label resolve, the break leaves id = R.id.elinaVerifyError, and the last
    // three are never checked.
    missingId: {
      id = R.id.btnElinaVerifyDismiss;
      Button btnElinaVerifyDismiss = ViewBindings.findChildViewById(rootView, id);
      if (btnElinaVerifyDismiss == null) {
        break missingId;
      }

      id = R.id.elinaVerifyCredentialsLabel;
      TextView elinaVerifyCredentialsLabel = ViewBindings.findChildViewById(rootView, id);
      if (elinaVerifyCredentialsLabel == null) {
        break missingId;
      }

      id = R.id.elinaVerifyError;
      TextView elinaVerifyError = ViewBindings.findChildViewById(rootView, id);
      if (elinaVerifyError == null) {
        break missingId;
      }

      id = R.id.elinaVerifyPassword;
      TextView elinaVerifyPassword = ViewBindings.findChildViewById(rootView, id);
      if (elinaVerifyPassword == null) {
        break missingId;
      }

      id = R.id.elinaVerifyUrl;
      TextView elinaVerifyUrl = ViewBindings.findChildViewById(rootView, id);
      if (elinaVerifyUrl == null) {
        break missingId;
      }

      id = R.id.elinaVerifyUsername;
      TextView elinaVerifyUsername = ViewBindings.findChildViewById(rootView, id);
      if (elinaVerifyUsername == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, which throws ClassCastException if the layout's root has
      // another type.
      return new DialogElinaVerifyFailedBinding((LinearLayout) rootView, btnElinaVerifyDismiss,
          elinaVerifyCredentialsLabel, elinaVerifyError, elinaVerifyPassword, elinaVerifyUrl,
          elinaVerifyUsername);
    }
    // Reached only on a break. getResourceName converts the int id to its package:type/entry name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
