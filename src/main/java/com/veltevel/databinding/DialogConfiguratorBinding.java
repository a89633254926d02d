/*
 * Gives typed, final references to the views of the dialog_configurator layout: confirm and
 * dismiss buttons, an options grid and step title and subtitle texts. inflate creates the view
 * tree and passes it to bind. bind looks up the five views by id and builds the instance through
 * the private constructor. A missing view makes bind throw NullPointerException with the id's full
 * resource name.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class DialogConfiguratorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnConfiguratorConfirm;

  @NonNull
  public final Button btnConfiguratorDismiss;

  /**
   * A RecyclerView; nothing in this class sets its adapter or layout manager.
   */
  @NonNull
  public final RecyclerView configuratorOptionsGrid;

  @NonNull
  public final TextView configuratorStepSubtitle;

  @NonNull
  public final TextView configuratorStepTitle;

  private DialogConfiguratorBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnConfiguratorConfirm, @NonNull Button btnConfiguratorDismiss,
      @NonNull RecyclerView configuratorOptionsGrid, @NonNull TextView configuratorStepSubtitle,
      @NonNull TextView configuratorStepTitle) {
    this.rootView = rootView;
    this.btnConfiguratorConfirm = btnConfiguratorConfirm;
    this.btnConfiguratorDismiss = btnConfiguratorDismiss;
    this.configuratorOptionsGrid = configuratorOptionsGrid;
    this.configuratorStepSubtitle = configuratorStepSubtitle;
    this.configuratorStepTitle = configuratorStepTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogConfiguratorBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root is neither attached nor given parent-built
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogConfiguratorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_configurator, parent, false);
    if (attachToParent) {
      // Runs only when attachToParent is true, and then parent must be non-null or this throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogConfiguratorBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one breaks out with its id.
    int id;
    // A complete pass returns from inside the block; a break skips the return, so the lines after
    // the block see id set to the view that was not found.
    missingId: {
      id = R.id.btnConfiguratorConfirm;
      Button btnConfiguratorConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfiguratorConfirm == null) {
        break missingId;
      }

      id = R.id.btnConfiguratorDismiss;
      Button btnConfiguratorDismiss = ViewBindings.findChildViewById(rootView, id);
      if (btnConfiguratorDismiss == null) {
        break missingId;
      }

      id = R.id.configuratorOptionsGrid;
      RecyclerView configuratorOptionsGrid = ViewBindings.findChildViewById(rootView, id);
      if (configuratorOptionsGrid == null) {
        break missingId;
      }

      id = R.id.configuratorStepSubtitle;
      TextView configuratorStepSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (configuratorStepSubtitle == null) {
        break missingId;
      }

      id = R.id.configuratorStepTitle;
      TextView configuratorStepTitle = ViewBindings.findChildViewById(rootView, id);
      if (configuratorStepTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException even though all
      // five child lookups succeeded.
      return new DialogConfiguratorBinding((LinearLayout) rootView, btnConfiguratorConfirm,
          btnConfiguratorDismiss, configuratorOptionsGrid, configuratorStepSubtitle,
          configuratorStepTitle);
    }
    // E.g. with configuratorStepTitle absent, the last lookup breaks and the message reads
    // "Missing required view with ID: <package>:id/configuratorStepTitle".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
