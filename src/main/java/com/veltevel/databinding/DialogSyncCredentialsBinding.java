/*
 * Binds the sync-credentials dialog layout to a save button and two text inputs. The inflate
 * overloads inflate R.layout.dialog_sync_credentials and pass the root to bind. bind checks the
 * three ids in turn, then builds the object through the private constructor, or throws naming the
 * first id it could not find.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class DialogSyncCredentialsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnSyncSave;

  @NonNull
  public final EditText syncTokenInput;

  @NonNull
  public final EditText syncUrlInput;

  private DialogSyncCredentialsBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnSyncSave, @NonNull EditText syncTokenInput,
      @NonNull EditText syncUrlInput) {
    this.rootView = rootView;
    this.btnSyncSave = btnSyncSave;
    this.syncTokenInput = syncTokenInput;
    this.syncUrlInput = syncUrlInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSyncCredentialsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSyncCredentialsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is used only for layout parameters; attaching, when asked for, is done by addView
    // below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_sync_credentials, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSyncCredentialsBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Example: with btnSyncSave present but syncTokenInput absent, id stays at
      // R.id.syncTokenInput and the exception names it.
      id = R.id.btnSyncSave;
      Button btnSyncSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncSave == null) {
        break missingId;
      }

      id = R.id.syncTokenInput;
      EditText syncTokenInput = ViewBindings.findChildViewById(rootView, id);
      if (syncTokenInput == null) {
        break missingId;
      }

      id = R.id.syncUrlInput;
      EditText syncUrlInput = ViewBindings.findChildViewById(rootView, id);
      if (syncUrlInput == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root; any other root type fails here with a
      // ClassCastException.
      return new DialogSyncCredentialsBinding((LinearLayout) rootView, btnSyncSave, syncTokenInput,
          syncUrlInput);
    }
    // Reached only through a break, and getResourceName renders the id as its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
