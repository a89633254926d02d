/*
 * Binds the dialog_loyalty_join layout to typed fields: yes and no buttons, a countdown text, a
 * phone number display, and an included numpad that gets its own nested binding. inflate loads the
 * layout and calls bind. bind looks up each view under the ScrollView root in a fixed order and
 * throws, naming the ID, at the first one that is absent. The numpad's views are reached through
 * loyaltyPhoneNumpadInclude, whose fields come from ViewPhoneNumpadBinding, so callers go one
 * level deeper for them.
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

public final class DialogLoyaltyJoinBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnLoyaltyJoinNo;

  @NonNull
  public final Button btnLoyaltyJoinYes;

  @NonNull
  public final TextView loyaltyPhoneCountdown;

  @NonNull
  public final TextView loyaltyPhoneDisplay;

  /**
   * Holds a binding rather than a View because the layout includes a separate layout under this
   * ID; the numpad's views are read through that binding's fields.
   */
  @NonNull
  public final ViewPhoneNumpadBinding loyaltyPhoneNumpadInclude;

  private DialogLoyaltyJoinBinding(@NonNull ScrollView rootView,
      @NonNull Button btnLoyaltyJoinNo, @NonNull Button btnLoyaltyJoinYes,
      @NonNull TextView loyaltyPhoneCountdown, @NonNull TextView loyaltyPhoneDisplay,
      @NonNull ViewPhoneNumpadBinding loyaltyPhoneNumpadInclude) {
    this.rootView = rootView;
    this.btnLoyaltyJoinNo = btnLoyaltyJoinNo;
    this.btnLoyaltyJoinYes = btnLoyaltyJoinYes;
    this.loyaltyPhoneCountdown = loyaltyPhoneCountdown;
    this.loyaltyPhoneDisplay = loyaltyPhoneDisplay;
    this.loyaltyPhoneNumpadInclude = loyaltyPhoneNumpadInclude;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLoyaltyJoinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLoyaltyJoinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_loyalty_join, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLoyaltyJoinBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnLoyaltyJoinNo;
      Button btnLoyaltyJoinNo = ViewBindings.findChildViewById(rootView, id);
      if (btnLoyaltyJoinNo == null) {
        break missingId;
      }

      id = R.id.btnLoyaltyJoinYes;
      Button btnLoyaltyJoinYes = ViewBindings.findChildViewById(rootView, id);
      if (btnLoyaltyJoinYes == null) {
        break missingId;
      }

      id = R.id.loyaltyPhoneCountdown;
      TextView loyaltyPhoneCountdown = ViewBindings.findChildViewById(rootView, id);
      if (loyaltyPhoneCountdown == null) {
        break missingId;
      }

      id = R.id.loyaltyPhoneDisplay;
      TextView loyaltyPhoneDisplay = ViewBindings.findChildViewById(rootView, id);
      if (loyaltyPhoneDisplay == null) {
        break missingId;
      }

      id = R.id.loyaltyPhoneNumpadInclude;
      // Looked up as a plain View, since only its presence is checked here. Its inner views are
      // resolved by the nested bind call below, which runs only once every earlier lookup has
      // succeeded.
      View loyaltyPhoneNumpadInclude = ViewBindings.findChildViewById(rootView, id);
      if (loyaltyPhoneNumpadInclude == null) {
        break missingId;
      }
      ViewPhoneNumpadBinding binding_loyaltyPhoneNumpadInclude = ViewPhoneNumpadBinding.bind(loyaltyPhoneNumpadInclude);

      // The cast works only if bind was given the ScrollView that the layout uses as its root.
      return new DialogLoyaltyJoinBinding((ScrollView) rootView, btnLoyaltyJoinNo,
          btnLoyaltyJoinYes, loyaltyPhoneCountdown, loyaltyPhoneDisplay,
          binding_loyaltyPhoneNumpadInclude);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
