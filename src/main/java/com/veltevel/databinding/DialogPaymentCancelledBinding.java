/*
 * Holds direct references to the three child views of the dialog_payment_cancelled layout and to
 * its LinearLayout root. inflate creates the view tree and passes it to bind. bind finds the
 * children by id and throws a NullPointerException naming the first one that is missing; otherwise
 * it calls the private constructor, so an instance exists only when every view was found.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class DialogPaymentCancelledBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCancelledOk;

  @NonNull
  public final ImageView cancelledHeroIcon;

  @NonNull
  public final TextView cancelledTitle;

  private DialogPaymentCancelledBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnCancelledOk, @NonNull ImageView cancelledHeroIcon,
      @NonNull TextView cancelledTitle) {
    this.rootView = rootView;
    this.btnCancelledOk = btnCancelledOk;
    this.cancelledHeroIcon = cancelledHeroIcon;
    this.cancelledTitle = cancelledTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPaymentCancelledBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): there is no container for layout parameters, and the
    // root is not attached to anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPaymentCancelledBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is carried out by a separate addView call after inflation. If attachToParent
    // is true and parent is null, that call throws.
    View root = inflater.inflate(R.layout.dialog_payment_cancelled, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPaymentCancelledBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order. Each failure breaks out of this block with id still set to the
    // view that was not found.
    missingId: {
      id = R.id.btnCancelledOk;
      Button btnCancelledOk = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelledOk == null) {
        break missingId;
      }

      id = R.id.cancelledHeroIcon;
      ImageView cancelledHeroIcon = ViewBindings.findChildViewById(rootView, id);
      if (cancelledHeroIcon == null) {
        break missingId;
      }

      id = R.id.cancelledTitle;
      TextView cancelledTitle = ViewBindings.findChildViewById(rootView, id);
      if (cancelledTitle == null) {
        break missingId;
      }

      // The cast assumes the layout's root element is a LinearLayout. Binding any other root type
      // throws a ClassCastException, but only after all three lookups have succeeded.
      return new DialogPaymentCancelledBinding((LinearLayout) rootView, btnCancelledOk,
          cancelledHeroIcon, cancelledTitle);
    }
    // Example: if btnCancelledOk and cancelledHeroIcon exist but cancelledTitle does not, the
    // message ends with the full resource name of R.id.cancelledTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
