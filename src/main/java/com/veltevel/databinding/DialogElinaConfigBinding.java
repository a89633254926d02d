/*
 * Gives typed access to the eight required views of the dialog_elina_config layout: three buttons
 * (cancel, save, test), four EditTexts (url, username, password, test name) and one result
 * TextView. inflate builds the tree and passes the root to bind. bind resolves each view by id and
 * constructs the binding only when none is missing; otherwise it throws with the resource name of
 * the first missing id. The root must be a LinearLayout.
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

public final class DialogElinaConfigBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnElinaCancel;

  @NonNull
  public final Button btnElinaSave;

  @NonNull
  public final Button btnElinaTest;

  @NonNull
  public final EditText elinaPasswordInput;

  @NonNull
  public final EditText elinaTestNameInput;

  @NonNull
  public final TextView elinaTestResult;

  @NonNull
  public final EditText elinaUrlInput;

  @NonNull
  public final EditText elinaUsernameInput;

  /**
   * Private, so instances come only from bind, which passes views it has already checked for null.
   * Fields are final and never reassigned.
   */
  private DialogElinaConfigBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnElinaCancel, @NonNull Button btnElinaSave, @NonNull Button btnElinaTest,
      @NonNull EditText elinaPasswordInput, @NonNull EditText elinaTestNameInput,
      @NonNull TextView elinaTestResult, @NonNull EditText elinaUrlInput,
      @NonNull EditText elinaUsernameInput) {
    this.rootView = rootView;
    this.btnElinaCancel = btnElinaCancel;
    this.btnElinaSave = btnElinaSave;
    this.btnElinaTest = btnElinaTest;
    this.elinaPasswordInput = elinaPasswordInput;
    this.elinaTestNameInput = elinaTestNameInput;
    this.elinaTestResult = elinaTestResult;
    this.elinaUrlInput = elinaUrlInput;
    this.elinaUsernameInput = elinaUsernameInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogElinaConfigBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root unattached with its layout_ attributes unresolved against any
    // container. The caller adds getRoot() where needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogElinaConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps inflate returning the layout's root instead of parent; attaching, if asked for,
    // happens on the next lines.
    View root = inflater.inflate(R.layout.dialog_elina_config, parent, false);
    if (attachToParent) {
      // parent must be non-null here, or attachToParent = true ends in NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogElinaConfigBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups follow this fixed order, and id is set before each one so that a break leaves the
    // failing id in place. Example: if both elinaTestResult and elinaUrlInput are missing, the
    // five views before elinaTestResult resolve, the break happens there, and only elinaTestResult
    // is reported.
    missingId: {
      id = R.id.btnElinaCancel;
      Button btnElinaCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnElinaCancel == null) {
        break missingId;
      }

      id = R.id.btnElinaSave;
      Button btnElinaSave = ViewBindings.findChildViewById(rootView, id);
      if (btnElinaSave == null) {
        break missingId;
      }

      id = R.id.btnElinaTest;
      Button btnElinaTest = ViewBindings.findChildViewById(rootView, id);
      if (btnElinaTest == null) {
        break missingId;
      }

      id = R.id.elinaPasswordInput;
      EditText elinaPasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (elinaPasswordInput == null) {
        break missingId;
      }

      id = R.id.elinaTestNameInput;
      EditText elinaTestNameInput = ViewBindings.findChildViewById(rootView, id);
      if (elinaTestNameInput == null) {
        break missingId;
      }

      id = R.id.elinaTestResult;
      TextView elinaTestResult = ViewBindings.findChildViewById(rootView, id);
      if (elinaTestResult == null) {
        break missingId;
      }

      id = R.id.elinaUrlInput;
      EditText elinaUrlInput = ViewBindings.findChildViewById(rootView, id);
      if (elinaUrlInput == null) {
        break missingId;
      }

      id = R.id.elinaUsernameInput;
      EditText elinaUsernameInput = ViewBindings.findChildViewById(rootView, id);
      if (elinaUsernameInput == null) {
        break missingId;
      }

      // The cast to LinearLayout fails with ClassCastException if the layout's root is another
      // type, even after all children were found.
      return new DialogElinaConfigBinding((LinearLayout) rootView, btnElinaCancel, btnElinaSave,
          btnElinaTest, elinaPasswordInput, elinaTestNameInput, elinaTestResult, elinaUrlInput,
          elinaUsernameInput);
    }
    // Turns the failing int id into its package:type/entry name so the exception message
    // identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
