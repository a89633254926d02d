/*
 * Gives typed access to the dialog_message layout, a LinearLayout root with two Buttons and two
 * TextViews. The inflate methods build the tree and pass its root to bind, which looks up the four
 * views by id in order and throws, naming the first one absent. Only a complete set reaches the
 * private constructor, so no field is ever null.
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

public final class DialogMessageBinding implements ViewBinding {
  /**
   * Exposed by getRoot as a LinearLayout, the type bind casts the root to.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnMessageOk;

  @NonNull
  public final Button btnMessageShare;

  @NonNull
  public final TextView messageDialogBody;

  @NonNull
  public final TextView messageDialogTitle;

  private DialogMessageBinding(@NonNull LinearLayout rootView, @NonNull Button btnMessageOk,
      @NonNull Button btnMessageShare, @NonNull TextView messageDialogBody,
      @NonNull TextView messageDialogTitle) {
    this.rootView = rootView;
    this.btnMessageOk = btnMessageOk;
    this.btnMessageShare = btnMessageShare;
    this.messageDialogBody = messageDialogBody;
    this.messageDialogTitle = messageDialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no LayoutParams from its XML and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_message, parent, false);
    // With attachToParent true, a null parent makes addView throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMessageBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the first missing one can be named.
    int id;
    // Any null lookup breaks out of this block with id left on that view, skipping the
    // constructor.
    missingId: {
      id = R.id.btnMessageOk;
      Button btnMessageOk = ViewBindings.findChildViewById(rootView, id);
      if (btnMessageOk == null) {
        break missingId;
      }

      id = R.id.btnMessageShare;
      Button btnMessageShare = ViewBindings.findChildViewById(rootView, id);
      if (btnMessageShare == null) {
        break missingId;
      }

      id = R.id.messageDialogBody;
      TextView messageDialogBody = ViewBindings.findChildViewById(rootView, id);
      if (messageDialogBody == null) {
        break missingId;
      }

      id = R.id.messageDialogTitle;
      TextView messageDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (messageDialogTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's root is not a LinearLayout, even when all four
      // views exist.
      return new DialogMessageBinding((LinearLayout) rootView, btnMessageOk, btnMessageShare,
          messageDialogBody, messageDialogTitle);
    }
    // If btnMessageShare and messageDialogTitle are both absent, btnMessageShare is checked first,
    // so the message ends in :id/btnMessageShare.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
