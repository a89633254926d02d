/*
 * Gives typed access to the 20 required child views of the dialog_create_table layout, so callers
 * do not look them up by id themselves. inflate builds the view tree and passes its root to bind.
 * bind finds each child by id and calls the private constructor only when every view was found, so
 * a binding never holds a null field. If any view is absent, bind throws instead, naming the first
 * missing id.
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

public final class DialogCreateTableBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot. It holds the same view given to bind, cast to
   * LinearLayout there.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnChangeToNumber;

  @NonNull
  public final Button btnChangeToText;

  @NonNull
  public final Button btnCreate;

  @NonNull
  public final Button btnNum0;

  @NonNull
  public final Button btnNum1;

  @NonNull
  public final Button btnNum2;

  @NonNull
  public final Button btnNum3;

  @NonNull
  public final Button btnNum4;

  @NonNull
  public final Button btnNum5;

  @NonNull
  public final Button btnNum6;

  @NonNull
  public final Button btnNum7;

  @NonNull
  public final Button btnNum8;

  @NonNull
  public final Button btnNum9;

  @NonNull
  public final Button btnNumClear;

  @NonNull
  public final LinearLayout calculatorMode;

  @NonNull
  public final EditText inputTableName;

  @NonNull
  public final TextView paymentDialogTitle;

  @NonNull
  public final TextView tableDisplay;

  @NonNull
  public final LinearLayout textMode;

  /**
   * Private, so bind is the only way to build an instance, and bind calls it only after each
   * lookup succeeded. Every field is final and set once here, so a binding stays tied to the one
   * view tree it was bound to.
   */
  private DialogCreateTableBinding(@NonNull LinearLayout rootView, @NonNull Button btnCancel,
      @NonNull Button btnChangeToNumber, @NonNull Button btnChangeToText, @NonNull Button btnCreate,
      @NonNull Button btnNum0, @NonNull Button btnNum1, @NonNull Button btnNum2,
      @NonNull Button btnNum3, @NonNull Button btnNum4, @NonNull Button btnNum5,
      @NonNull Button btnNum6, @NonNull Button btnNum7, @NonNull Button btnNum8,
      @NonNull Button btnNum9, @NonNull Button btnNumClear, @NonNull LinearLayout calculatorMode,
      @NonNull EditText inputTableName, @NonNull TextView paymentDialogTitle,
      @NonNull TextView tableDisplay, @NonNull LinearLayout textMode) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnChangeToNumber = btnChangeToNumber;
    this.btnChangeToText = btnChangeToText;
    this.btnCreate = btnCreate;
    this.btnNum0 = btnNum0;
    this.btnNum1 = btnNum1;
    this.btnNum2 = btnNum2;
    this.btnNum3 = btnNum3;
    this.btnNum4 = btnNum4;
    this.btnNum5 = btnNum5;
    this.btnNum6 = btnNum6;
    this.btnNum7 = btnNum7;
    this.btnNum8 = btnNum8;
    this.btnNum9 = btnNum9;
    this.btnNumClear = btnNumClear;
    this.calculatorMode = calculatorMode;
    this.inputTableName = inputTableName;
    this.paymentDialogTitle = paymentDialogTitle;
    this.tableDisplay = tableDisplay;
    this.textMode = textMode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Overrides the ViewBinding return type with LinearLayout, so callers get the root's concrete
    // type without a cast.
    return rootView;
  }

  @NonNull
  public static DialogCreateTableBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes get no container to resolve against.
    // Nothing is attached, so the caller must add getRoot() to a window or parent itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCreateTableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed here even when attaching. Passing true would make inflate return parent
    // rather than the layout's root, and bind would then receive the wrong view. With false,
    // parent still supplies layout params.
    View root = inflater.inflate(R.layout.dialog_create_table, parent, false);
    if (attachToParent) {
      // Needs a non-null parent: inflate(inflater, null, true) throws NullPointerException on this
      // call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCreateTableBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each step sets id before its lookup, so after a break id still holds the id that failed.
    // Lookups run in this fixed order, so when several views are missing only the first is
    // reported. Example: if btnNum5 and textMode are both absent, btnCancel through btnNum4
    // resolve, the break happens with id = R.id.btnNum5, and textMode is never checked.
    missingId: {
      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnChangeToNumber;
      Button btnChangeToNumber = ViewBindings.findChildViewById(rootView, id);
      if (btnChangeToNumber == null) {
        break missingId;
      }

      id = R.id.btnChangeToText;
      Button btnChangeToText = ViewBindings.findChildViewById(rootView, id);
      if (btnChangeToText == null) {
        break missingId;
      }

      id = R.id.btnCreate;
      Button btnCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnCreate == null) {
        break missingId;
      }

      id = R.id.btnNum0;
      Button btnNum0 = ViewBindings.findChildViewById(rootView, id);
      if (btnNum0 == null) {
        break missingId;
      }

      id = R.id.btnNum1;
      Button btnNum1 = ViewBindings.findChildViewById(rootView, id);
      if (btnNum1 == null) {
        break missingId;
      }

      id = R.id.btnNum2;
      Button btnNum2 = ViewBindings.findChildViewById(rootView, id);
      if (btnNum2 == null) {
        break missingId;
      }

      id = R.id.btnNum3;
      Button btnNum3 = ViewBindings.findChildViewById(rootView, id);
      if (btnNum3 == null) {
        break missingId;
      }

      id = R.id.btnNum4;
      Button btnNum4 = ViewBindings.findChildViewById(rootView, id);
      if (btnNum4 == null) {
        break missingId;
      }

      id = R.id.btnNum5;
      Button btnNum5 = ViewBindings.findChildViewById(rootView, id);
      if (btnNum5 == null) {
        break missingId;
      }

      id = R.id.btnNum6;
      Button btnNum6 = ViewBindings.findChildViewById(rootView, id);
      if (btnNum6 == null) {
        break missingId;
      }

      id = R.id.btnNum7;
      Button btnNum7 = ViewBindings.findChildViewById(rootView, id);
      if (btnNum7 == null) {
        break missingId;
      }

      id = R.id.btnNum8;
      Button btnNum8 = ViewBindings.findChildViewById(rootView, id);
      if (btnNum8 == null) {
        break missingId;
      }

      id = R.id.btnNum9;
      Button btnNum9 = ViewBindings.findChildViewById(rootView, id);
      if (btnNum9 == null) {
        break missingId;
      }

      id = R.id.btnNumClear;
      Button btnNumClear = ViewBindings.findChildViewById(rootView, id);
      if (btnNumClear == null) {
        break missingId;
      }

      id = R.id.calculatorMode;
      LinearLayout calculatorMode = ViewBindings.findChildViewById(rootView, id);
      if (calculatorMode == null) {
        break missingId;
      }

      id = R.id.inputTableName;
      EditText inputTableName = ViewBindings.findChildViewById(rootView, id);
      if (inputTableName == null) {
        break missingId;
      }

      id = R.id.paymentDialogTitle;
      TextView paymentDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (paymentDialogTitle == null) {
        break missingId;
      }

      id = R.id.tableDisplay;
      TextView tableDisplay = ViewBindings.findChildViewById(rootView, id);
      if (tableDisplay == null) {
        break missingId;
      }

      id = R.id.textMode;
      LinearLayout textMode = ViewBindings.findChildViewById(rootView, id);
      if (textMode == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a layout whose root is another view type fails here
      // with ClassCastException even though every child was found.
      return new DialogCreateTableBinding((LinearLayout) rootView, btnCancel, btnChangeToNumber,
          btnChangeToText, btnCreate, btnNum0, btnNum1, btnNum2, btnNum3, btnNum4, btnNum5, btnNum6,
          btnNum7, btnNum8, btnNum9, btnNumClear, calculatorMode, inputTableName, paymentDialogTitle,
          tableDisplay, textMode);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/entry form, for example com.veltevel:id/btnNum5, so the message names the view
    // rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // No partial binding is returned; the caller gets either a complete binding or this exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
