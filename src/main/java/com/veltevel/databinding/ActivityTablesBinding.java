/*
 * Binds the tables screen. inflate builds R.layout.activity_tables and passes the root to bind,
 * which resolves thirteen views by id and keeps them in public final fields. These are the back
 * button, five action buttons, the action-button row, the empty text, the list, the loading
 * overlay, its optional text, the progress bar and the title. Twelve are required and stop the
 * bind with a NullPointerException naming the first one missing. tablesLoadingText alone may be
 * absent and then stays null, so code using it must check first.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

public final class ActivityTablesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final Button btnCreateTable;

  @NonNull
  public final Button btnSyncAll;

  @NonNull
  public final Button btnTableMerge;

  @NonNull
  public final Button btnTableOpen;

  @NonNull
  public final Button btnTablePrint;

  @NonNull
  public final LinearLayout tableActionButtons;

  @NonNull
  public final TextView tablesEmpty;

  @NonNull
  public final RecyclerView tablesList;

  @NonNull
  public final LinearLayout tablesLoadingOverlay;

  /**
   * The only field that can hold null; every other view field is checked in bind before the
   * constructor runs.
   */
  @Nullable
  public final TextView tablesLoadingText;

  @NonNull
  public final ProgressBar tablesProgress;

  @NonNull
  public final TextView tablesScreenTitle;

  /**
   * Private, so instances come only from bind, which supplies non-null values for every argument
   * except tablesLoadingText.
   */
  private ActivityTablesBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull Button btnCreateTable, @NonNull Button btnSyncAll, @NonNull Button btnTableMerge,
      @NonNull Button btnTableOpen, @NonNull Button btnTablePrint,
      @NonNull LinearLayout tableActionButtons, @NonNull TextView tablesEmpty,
      @NonNull RecyclerView tablesList, @NonNull LinearLayout tablesLoadingOverlay,
      @Nullable TextView tablesLoadingText, @NonNull ProgressBar tablesProgress,
      @NonNull TextView tablesScreenTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnCreateTable = btnCreateTable;
    this.btnSyncAll = btnSyncAll;
    this.btnTableMerge = btnTableMerge;
    this.btnTableOpen = btnTableOpen;
    this.btnTablePrint = btnTablePrint;
    this.tableActionButtons = tableActionButtons;
    this.tablesEmpty = tablesEmpty;
    this.tablesList = tablesList;
    this.tablesLoadingOverlay = tablesLoadingOverlay;
    this.tablesLoadingText = tablesLoadingText;
    this.tablesProgress = tablesProgress;
    this.tablesScreenTitle = tablesScreenTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTablesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTablesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for the root's layout params; attaching is handled separately so the
    // returned view is the layout root itself.
    View root = inflater.inflate(R.layout.activity_tables, parent, false);
    if (attachToParent) {
      // If attachToParent is true, parent must not be null, or addView throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTablesBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Required lookups run in field order, btnBack first and tablesScreenTitle last. Only the
    // first absent view in that order is reported, and later ones are not searched.
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCreateTable;
      Button btnCreateTable = ViewBindings.findChildViewById(rootView, id);
      if (btnCreateTable == null) {
        break missingId;
      }

      id = R.id.btnSyncAll;
      Button btnSyncAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncAll == null) {
        break missingId;
      }

      id = R.id.btnTableMerge;
      Button btnTableMerge = ViewBindings.findChildViewById(rootView, id);
      if (btnTableMerge == null) {
        break missingId;
      }

      id = R.id.btnTableOpen;
      Button btnTableOpen = ViewBindings.findChildViewById(rootView, id);
      if (btnTableOpen == null) {
        break missingId;
      }

      id = R.id.btnTablePrint;
      Button btnTablePrint = ViewBindings.findChildViewById(rootView, id);
      if (btnTablePrint == null) {
        break missingId;
      }

      id = R.id.tableActionButtons;
      LinearLayout tableActionButtons = ViewBindings.findChildViewById(rootView, id);
      if (tableActionButtons == null) {
        break missingId;
      }

      id = R.id.tablesEmpty;
      TextView tablesEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tablesEmpty == null) {
        break missingId;
      }

      id = R.id.tablesList;
      RecyclerView tablesList = ViewBindings.findChildViewById(rootView, id);
      if (tablesList == null) {
        break missingId;
      }

      id = R.id.tablesLoadingOverlay;
      LinearLayout tablesLoadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (tablesLoadingOverlay == null) {
        break missingId;
      }

      // Optional view: not present in every layout variant.
      TextView tablesLoadingText = ViewBindings.findChildViewById(rootView, R.id.tablesLoadingText);

      // The optional lookup above passes R.id.tablesLoadingText directly and leaves id untouched,
      // so its absence can never be the id reported. id is reassigned here before the next
      // required check.
      id = R.id.tablesProgress;
      ProgressBar tablesProgress = ViewBindings.findChildViewById(rootView, id);
      if (tablesProgress == null) {
        break missingId;
      }

      id = R.id.tablesScreenTitle;
      TextView tablesScreenTitle = ViewBindings.findChildViewById(rootView, id);
      if (tablesScreenTitle == null) {
        break missingId;
      }

      // Casts the root to LinearLayout; a layout with a different root type fails here with
      // ClassCastException after all lookups have succeeded.
      return new ActivityTablesBinding((LinearLayout) rootView, btnBack, btnCreateTable, btnSyncAll,
          btnTableMerge, btnTableOpen, btnTablePrint, tableActionButtons, tablesEmpty, tablesList,
          tablesLoadingOverlay, tablesLoadingText, tablesProgress, tablesScreenTitle);
    }
    // If tablesList and tablesProgress are both missing, the break happens at tablesList. Only
    // tablesList is named, and tablesProgress is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
