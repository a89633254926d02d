/*
 * Gives typed, final references to the views of the dialog_castle_pay_session_log layout: an OK
 * button, a scroll view, and log text and title texts. inflate creates the view tree and passes it
 * to bind. bind looks up the four views by id and builds the instance through the private
 * constructor, or throws NullPointerException naming the first id it cannot find.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class DialogCastlePaySessionLogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCastlePayLogOk;

  @NonNull
  public final ScrollView castlePayLogScroll;

  @NonNull
  public final TextView castlePayLogText;

  @NonNull
  public final TextView castlePayLogTitle;

  private DialogCastlePaySessionLogBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnCastlePayLogOk, @NonNull ScrollView castlePayLogScroll,
      @NonNull TextView castlePayLogText, @NonNull TextView castlePayLogTitle) {
    this.rootView = rootView;
    this.btnCastlePayLogOk = btnCastlePayLogOk;
    this.castlePayLogScroll = castlePayLogScroll;
    this.castlePayLogText = castlePayLogText;
    this.castlePayLogTitle = castlePayLogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCastlePaySessionLogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the caller must place getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCastlePaySessionLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_castle_pay_session_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCastlePaySessionLogBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one breaks out with its id.
    int id;
    // Lookups run in the order written, so if both castlePayLogText and castlePayLogTitle are
    // missing, only castlePayLogText is named.
    missingId: {
      id = R.id.btnCastlePayLogOk;
      Button btnCastlePayLogOk = ViewBindings.findChildViewById(rootView, id);
      if (btnCastlePayLogOk == null) {
        break missingId;
      }

      id = R.id.castlePayLogScroll;
      ScrollView castlePayLogScroll = ViewBindings.findChildViewById(rootView, id);
      if (castlePayLogScroll == null) {
        break missingId;
      }

      id = R.id.castlePayLogText;
      TextView castlePayLogText = ViewBindings.findChildViewById(rootView, id);
      if (castlePayLogText == null) {
        break missingId;
      }

      id = R.id.castlePayLogTitle;
      TextView castlePayLogTitle = ViewBindings.findChildViewById(rootView, id);
      if (castlePayLogTitle == null) {
        break missingId;
      }

      // The root is cast, not looked up, so a root of any type other than LinearLayout throws
      // ClassCastException here.
      return new DialogCastlePaySessionLogBinding((LinearLayout) rootView, btnCastlePayLogOk,
          castlePayLogScroll, castlePayLogText, castlePayLogTitle);
    }
    // id still holds the failed lookup's id, and getResourceName turns it into the full name such
    // as "<package>:id/btnCastlePayLogOk".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
