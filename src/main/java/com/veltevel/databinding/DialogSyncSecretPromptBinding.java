/*
 * Binds the sync-secret prompt layout to a cancel button, a retry button, an error message text
 * and a secret input. The inflate overloads inflate R.layout.dialog_sync_secret_prompt and pass
 * the root to bind. bind checks the four ids in order and returns an instance only when all are
 * present. Otherwise it throws with the name of the first missing id.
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

/**
 * The constructor is private, so bind is the only way an instance is made.
 */
public final class DialogSyncSecretPromptBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnSecretCancel;

  @NonNull
  public final Button btnSecretRetry;

  @NonNull
  public final TextView syncErrorMessage;

  @NonNull
  public final EditText syncSecretInput;

  private DialogSyncSecretPromptBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnSecretCancel, @NonNull Button btnSecretRetry,
      @NonNull TextView syncErrorMessage, @NonNull EditText syncSecretInput) {
    this.rootView = rootView;
    this.btnSecretCancel = btnSecretCancel;
    this.btnSecretRetry = btnSecretRetry;
    this.syncErrorMessage = syncErrorMessage;
    this.syncSecretInput = syncSecretInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSyncSecretPromptBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSyncSecretPromptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; parent only gives layout parameters, and attaching happens
    // below when requested.
    View root = inflater.inflate(R.layout.dialog_sync_secret_prompt, parent, false);
    // A true attachToParent requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSyncSecretPromptBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Example: if btnSecretCancel is absent, the first check fails at once and the message names
      // btnSecretCancel, whatever else is missing.
      id = R.id.btnSecretCancel;
      Button btnSecretCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnSecretCancel == null) {
        break missingId;
      }

      id = R.id.btnSecretRetry;
      Button btnSecretRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnSecretRetry == null) {
        break missingId;
      }

      id = R.id.syncErrorMessage;
      TextView syncErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (syncErrorMessage == null) {
        break missingId;
      }

      id = R.id.syncSecretInput;
      EditText syncSecretInput = ViewBindings.findChildViewById(rootView, id);
      if (syncSecretInput == null) {
        break missingId;
      }

      // Succeeds only when rootView is a LinearLayout; any other root type fails this cast.
      return new DialogSyncSecretPromptBinding((LinearLayout) rootView, btnSecretCancel,
          btnSecretRetry, syncErrorMessage, syncSecretInput);
    }
    // getResourceName turns the failing id into a readable name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
