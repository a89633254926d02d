/*
 * Exposes the post-sale QR dialog's continue button, QR image and three text views as non-null
 * typed fields. inflate creates the LinearLayout root and hands it to bind, which checks the five
 * children in order and throws for the first one absent. Callers fill these views themselves; this
 * class sets no content.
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

public final class DialogPostSaleQrBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnPostSaleQrContinue;

  @NonNull
  public final ImageView postSaleQrImage;

  @NonNull
  public final TextView postSaleQrRef;

  @NonNull
  public final TextView postSaleQrScanStatus;

  @NonNull
  public final TextView postSaleQrSubtitle;

  /**
   * Private; bind supplies every argument only after its null checks pass.
   */
  private DialogPostSaleQrBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnPostSaleQrContinue, @NonNull ImageView postSaleQrImage,
      @NonNull TextView postSaleQrRef, @NonNull TextView postSaleQrScanStatus,
      @NonNull TextView postSaleQrSubtitle) {
    this.rootView = rootView;
    this.btnPostSaleQrContinue = btnPostSaleQrContinue;
    this.postSaleQrImage = postSaleQrImage;
    this.postSaleQrRef = postSaleQrRef;
    this.postSaleQrScanStatus = postSaleQrScanStatus;
    this.postSaleQrSubtitle = postSaleQrSubtitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPostSaleQrBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPostSaleQrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, supplies layout params during inflation. Attaching happens
    // separately below, so the returned view is the layout root.
    View root = inflater.inflate(R.layout.dialog_post_sale_qr, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPostSaleQrBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is then reported below.
    int id;
    missingId: {
      id = R.id.btnPostSaleQrContinue;
      Button btnPostSaleQrContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnPostSaleQrContinue == null) {
        break missingId;
      }

      id = R.id.postSaleQrImage;
      // Assigning the result to ImageView inserts a cast, so a view of another type under this id
      // throws ClassCastException here rather than taking the missing-id path.
      ImageView postSaleQrImage = ViewBindings.findChildViewById(rootView, id);
      if (postSaleQrImage == null) {
        break missingId;
      }

      id = R.id.postSaleQrRef;
      TextView postSaleQrRef = ViewBindings.findChildViewById(rootView, id);
      if (postSaleQrRef == null) {
        break missingId;
      }

      id = R.id.postSaleQrScanStatus;
      TextView postSaleQrScanStatus = ViewBindings.findChildViewById(rootView, id);
      if (postSaleQrScanStatus == null) {
        break missingId;
      }

      id = R.id.postSaleQrSubtitle;
      TextView postSaleQrSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (postSaleQrSubtitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout, even though all five children
      // were found.
      return new DialogPostSaleQrBinding((LinearLayout) rootView, btnPostSaleQrContinue,
          postSaleQrImage, postSaleQrRef, postSaleQrScanStatus, postSaleQrSubtitle);
    }
    // getResourceName maps the stored id to a readable name. For example, a missing postSaleQrRef
    // puts its full resource name after the fixed prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
