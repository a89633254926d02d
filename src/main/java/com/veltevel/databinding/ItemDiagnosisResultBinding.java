/*
 * Gives typed access to the views of the item_diagnosis_result layout: a LinearLayout root, a
 * nested LinearLayout and five TextViews. Callers get an instance in one of two ways: inflate the
 * layout through either inflate overload, or pass an already inflated view to bind. Both paths end
 * in bind, which finds each child by id and only then calls the private constructor. The fields
 * are final, so a holder can keep the binding and write to the views directly. If any of the six
 * ids is absent, bind throws a NullPointerException naming that id and no binding is built.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class ItemDiagnosisResultBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the view it is given to LinearLayout, so that view must be
   * one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout diagnosisDeepDive;

  @NonNull
  public final TextView diagnosisDetail;

  @NonNull
  public final TextView diagnosisExplanation;

  @NonNull
  public final TextView diagnosisLabel;

  @NonNull
  public final TextView diagnosisStatus;

  @NonNull
  public final TextView diagnosisSuggestedFix;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private ItemDiagnosisResultBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout diagnosisDeepDive, @NonNull TextView diagnosisDetail,
      @NonNull TextView diagnosisExplanation, @NonNull TextView diagnosisLabel,
      @NonNull TextView diagnosisStatus, @NonNull TextView diagnosisSuggestedFix) {
    this.rootView = rootView;
    this.diagnosisDeepDive = diagnosisDeepDive;
    this.diagnosisDetail = diagnosisDetail;
    this.diagnosisExplanation = diagnosisExplanation;
    this.diagnosisLabel = diagnosisLabel;
    this.diagnosisStatus = diagnosisStatus;
    this.diagnosisSuggestedFix = diagnosisSuggestedFix;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * A null parent leaves the inflater no container to build layout params from, so the root's
   * layout_ attributes are not applied.
   */
  @NonNull
  public static ItemDiagnosisResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDiagnosisResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always passed as false. With true, the inflater would return the parent instead of
    // the layout root, and bind would search the wrong view.
    View root = inflater.inflate(R.layout.item_diagnosis_result, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDiagnosisResultBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Lookups run in this fixed order and stop at the first miss, so only the first missing id is
    // reported. For example, if diagnosisDetail is absent, id still holds R.id.diagnosisDetail
    // when the break fires.
    missingId: {
      id = R.id.diagnosisDeepDive;
      LinearLayout diagnosisDeepDive = ViewBindings.findChildViewById(rootView, id);
      if (diagnosisDeepDive == null) {
        break missingId;
      }

      id = R.id.diagnosisDetail;
      TextView diagnosisDetail = ViewBindings.findChildViewById(rootView, id);
      if (diagnosisDetail == null) {
        break missingId;
      }

      id = R.id.diagnosisExplanation;
      TextView diagnosisExplanation = ViewBindings.findChildViewById(rootView, id);
      if (diagnosisExplanation == null) {
        break missingId;
      }

      id = R.id.diagnosisLabel;
      TextView diagnosisLabel = ViewBindings.findChildViewById(rootView, id);
      if (diagnosisLabel == null) {
        break missingId;
      }

      id = R.id.diagnosisStatus;
      TextView diagnosisStatus = ViewBindings.findChildViewById(rootView, id);
      if (diagnosisStatus == null) {
        break missingId;
      }

      id = R.id.diagnosisSuggestedFix;
      TextView diagnosisSuggestedFix = ViewBindings.findChildViewById(rootView, id);
      if (diagnosisSuggestedFix == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails here with a ClassCastException, after every child
      // was found.
      return new ItemDiagnosisResultBinding((LinearLayout) rootView, diagnosisDeepDive,
          diagnosisDetail, diagnosisExplanation, diagnosisLabel, diagnosisStatus,
          diagnosisSuggestedFix);
    }
    // getResourceName returns the package:type/entry form, for example
    // "com.veltevel:id/diagnosisLabel", which makes the message name the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
