/*
 * Binds the till-id entry layout to four typed views: a continue button, a QR scan button, an
 * error text and the input field. inflate builds R.layout.activity_till_id and passes its root to
 * bind. bind resolves each view by id and constructs the binding only when all four exist.
 * Otherwise it throws a NullPointerException naming the first missing id.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class ActivityTillIdBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnContinue;

  @NonNull
  public final Button btnScanQr;

  @NonNull
  public final TextView tillIdError;

  @NonNull
  public final EditText tillIdInput;

  private ActivityTillIdBinding(@NonNull LinearLayout rootView, @NonNull Button btnContinue,
      @NonNull Button btnScanQr, @NonNull TextView tillIdError, @NonNull EditText tillIdInput) {
    this.rootView = rootView;
    this.btnContinue = btnContinue;
    this.btnScanQr = btnScanQr;
    this.tillIdError = tillIdError;
    this.tillIdInput = tillIdInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTillIdBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTillIdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent contributes layout params for the root; the false flag keeps the inflater from
    // attaching, and the branch below does that instead.
    View root = inflater.inflate(R.layout.activity_till_id, parent, false);
    if (attachToParent) {
      // Throws NullPointerException when attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTillIdBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Order of checks: btnContinue, btnScanQr, tillIdError, tillIdInput. This order decides which
    // id appears in the error when more than one view is missing.
    missingId: {
      id = R.id.btnContinue;
      Button btnContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnContinue == null) {
        break missingId;
      }

      id = R.id.btnScanQr;
      Button btnScanQr = ViewBindings.findChildViewById(rootView, id);
      if (btnScanQr == null) {
        break missingId;
      }

      id = R.id.tillIdError;
      TextView tillIdError = ViewBindings.findChildViewById(rootView, id);
      if (tillIdError == null) {
        break missingId;
      }

      id = R.id.tillIdInput;
      EditText tillIdInput = ViewBindings.findChildViewById(rootView, id);
      if (tillIdInput == null) {
        break missingId;
      }

      // The root must be a LinearLayout; otherwise this cast throws ClassCastException.
      return new ActivityTillIdBinding((LinearLayout) rootView, btnContinue, btnScanQr,
          tillIdError, tillIdInput);
    }
    // For example, if only tillIdInput is absent, the first three checks pass and id ends as
    // R.id.tillIdInput, which is the name put into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
