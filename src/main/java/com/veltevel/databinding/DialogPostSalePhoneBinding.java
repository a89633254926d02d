/*
 * Binds the post-sale phone-entry dialog, whose root is a ScrollView, to typed fields, including a
 * nested binding for an included numpad layout. inflate builds the layout and delegates to bind.
 * bind checks each required child in order and either returns a full instance or throws for the
 * first missing one. The numpad takes two steps: its view is located here and then handed to
 * ViewPhoneNumpadBinding.bind, and that call's result is stored instead of the raw view.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class DialogPostSalePhoneBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnPostSalePhoneContinue;

  @NonNull
  public final Button btnPostSalePhoneSkip;

  @NonNull
  public final TextView postSalePhoneCountdown;

  @NonNull
  public final TextView postSalePhoneDisplay;

  /**
   * Typed as the nested binding rather than as a View; it is built from the view found under the
   * postSalePhoneNumpadInclude id.
   */
  @NonNull
  public final ViewPhoneNumpadBinding postSalePhoneNumpadInclude;

  @NonNull
  public final TextView postSalePhoneSubtitle;

  private DialogPostSalePhoneBinding(@NonNull ScrollView rootView,
      @NonNull Button btnPostSalePhoneContinue, @NonNull Button btnPostSalePhoneSkip,
      @NonNull TextView postSalePhoneCountdown, @NonNull TextView postSalePhoneDisplay,
      @NonNull ViewPhoneNumpadBinding postSalePhoneNumpadInclude,
      @NonNull TextView postSalePhoneSubtitle) {
    this.rootView = rootView;
    this.btnPostSalePhoneContinue = btnPostSalePhoneContinue;
    this.btnPostSalePhoneSkip = btnPostSalePhoneSkip;
    this.postSalePhoneCountdown = postSalePhoneCountdown;
    this.postSalePhoneDisplay = postSalePhoneDisplay;
    this.postSalePhoneNumpadInclude = postSalePhoneNumpadInclude;
    this.postSalePhoneSubtitle = postSalePhoneSubtitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPostSalePhoneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPostSalePhoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflated root must be a ScrollView for the cast in bind to succeed.
    View root = inflater.inflate(R.layout.dialog_post_sale_phone, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPostSalePhoneBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is then reported below.
    int id;
    missingId: {
      id = R.id.btnPostSalePhoneContinue;
      Button btnPostSalePhoneContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnPostSalePhoneContinue == null) {
        break missingId;
      }

      id = R.id.btnPostSalePhoneSkip;
      Button btnPostSalePhoneSkip = ViewBindings.findChildViewById(rootView, id);
      if (btnPostSalePhoneSkip == null) {
        break missingId;
      }

      id = R.id.postSalePhoneCountdown;
      TextView postSalePhoneCountdown = ViewBindings.findChildViewById(rootView, id);
      if (postSalePhoneCountdown == null) {
        break missingId;
      }

      id = R.id.postSalePhoneDisplay;
      TextView postSalePhoneDisplay = ViewBindings.findChildViewById(rootView, id);
      if (postSalePhoneDisplay == null) {
        break missingId;
      }

      id = R.id.postSalePhoneNumpadInclude;
      // Looked up as a plain View, since only its presence is checked here; its contents are left
      // to the nested bind call.
      View postSalePhoneNumpadInclude = ViewBindings.findChildViewById(rootView, id);
      if (postSalePhoneNumpadInclude == null) {
        break missingId;
      }
      // Runs before the subtitle is checked, so any exception thrown inside the nested bind leaves
      // this method directly and skips the missing-id report below. If both the numpad and the
      // subtitle are absent, the numpad's id is the one reported.
      ViewPhoneNumpadBinding binding_postSalePhoneNumpadInclude = ViewPhoneNumpadBinding.bind(postSalePhoneNumpadInclude);

      id = R.id.postSalePhoneSubtitle;
      TextView postSalePhoneSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (postSalePhoneSubtitle == null) {
        break missingId;
      }

      // Reached only after all six lookups and the nested bind succeed.
      return new DialogPostSalePhoneBinding((ScrollView) rootView, btnPostSalePhoneContinue,
          btnPostSalePhoneSkip, postSalePhoneCountdown, postSalePhoneDisplay,
          binding_postSalePhoneNumpadInclude, postSalePhoneSubtitle);
    }
    // Reports only the first absent view in lookup order; views found before it are discarded.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
