/*
 * Binds the dialog_open_item_amount layout, whose LinearLayout root holds four TextViews, an
 * EditText and an included numpad layout. inflate builds the tree and hands it to bind. bind looks
 * up each child by id in a fixed order and stops at the first missing one with a
 * NullPointerException that names it; otherwise it stores every reference in a final field. The
 * included numpad is kept as its own ViewSplitNumpadBinding rather than as a plain View, so
 * callers reach its inner views through that nested object.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class DialogOpenItemAmountBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnOpenItemAdd;

  @NonNull
  public final TextView btnOpenItemCancel;

  @NonNull
  public final EditText openItemAmountInput;

  /**
   * Nested binding for the included numpad, created in bind from the include's root view once that
   * view has been found.
   */
  @NonNull
  public final ViewSplitNumpadBinding openItemNumpadInclude;

  @NonNull
  public final TextView openItemProductName;

  @NonNull
  public final TextView openItemTitle;

  private DialogOpenItemAmountBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnOpenItemAdd, @NonNull TextView btnOpenItemCancel,
      @NonNull EditText openItemAmountInput, @NonNull ViewSplitNumpadBinding openItemNumpadInclude,
      @NonNull TextView openItemProductName, @NonNull TextView openItemTitle) {
    this.rootView = rootView;
    this.btnOpenItemAdd = btnOpenItemAdd;
    this.btnOpenItemCancel = btnOpenItemCancel;
    this.openItemAmountInput = openItemAmountInput;
    this.openItemNumpadInclude = openItemNumpadInclude;
    this.openItemProductName = openItemProductName;
    this.openItemTitle = openItemTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogOpenItemAmountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogOpenItemAmountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here. Attaching happens in the separate addView
    // call, which requires a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_open_item_amount, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogOpenItemAmountBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block replaces nested ifs. Any null lookup breaks to the error path after the
    // block, with id left at the view that failed.
    missingId: {
      id = R.id.btnOpenItemAdd;
      TextView btnOpenItemAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenItemAdd == null) {
        break missingId;
      }

      id = R.id.btnOpenItemCancel;
      TextView btnOpenItemCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenItemCancel == null) {
        break missingId;
      }

      id = R.id.openItemAmountInput;
      EditText openItemAmountInput = ViewBindings.findChildViewById(rootView, id);
      if (openItemAmountInput == null) {
        break missingId;
      }

      id = R.id.openItemNumpadInclude;
      // The include is first found as a plain View so that its null check can end binding like
      // every other lookup. Only after that check is it handed to ViewSplitNumpadBinding.bind, so
      // that call never receives null.
      View openItemNumpadInclude = ViewBindings.findChildViewById(rootView, id);
      if (openItemNumpadInclude == null) {
        break missingId;
      }
      // This nested bind runs before openItemProductName and openItemTitle are looked up. The
      // numpad subtree is therefore processed even when one of those later lookups then fails and
      // the whole bind throws.
      ViewSplitNumpadBinding binding_openItemNumpadInclude = ViewSplitNumpadBinding.bind(openItemNumpadInclude);

      id = R.id.openItemProductName;
      TextView openItemProductName = ViewBindings.findChildViewById(rootView, id);
      if (openItemProductName == null) {
        break missingId;
      }

      id = R.id.openItemTitle;
      TextView openItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (openItemTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a LinearLayout. The nested numpad
      // binding is passed in place of the raw include view.
      return new DialogOpenItemAmountBinding((LinearLayout) rootView, btnOpenItemAdd,
          btnOpenItemCancel, openItemAmountInput, binding_openItemNumpadInclude,
          openItemProductName, openItemTitle);
    }
    // Reached only through a break. Example: if the EditText is absent, id holds
    // R.id.openItemAmountInput, and its resource name is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
