/*
 * Binds R.layout.view_bottom_functions to typed fields. inflate creates the view tree and passes
 * its root to bind, which resolves twenty-five required descendants by id. bind then hands them,
 * together with the root, to the private constructor. Unlike the portrait bar binding, it has no
 * primary or secondary row fields and no discount button. Instead it adds a tertiary row, seven
 * numbered extra buttons, five fast-cash buttons and a logout button. An instance exists only when
 * every lookup succeeds; otherwise bind throws a NullPointerException naming the first missing id.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

/**
 * View-Binding fuer {@code view_bottom_functions.xml}. Enthaelt zusaetzlich
 * 7 Aktions-Buttons (btnExtra1–7) und 5 Schnellgeld-Buttons (btnFastCash5–100).
 */
public final class ViewBottomFunctionsBinding implements ViewBinding {
    /**
     * Holds the inflated root. Unlike the portrait bar, no public field aliases it, so getRoot is
     * the only way to reach it.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * The only row container bound here; this layout binds no primary or secondary row alongside
     * it.
     */
    @NonNull
    public final LinearLayout bottomFunctionsRowTertiary;

    @NonNull
    public final Button btnBarToggle;

    @NonNull
    public final FrameLayout btnBarToggleContainer;

    @NonNull
    public final Button btnCard;

    @NonNull
    public final Button btnCash;

    @NonNull
    public final Button btnChargeRoom;

    /**
     * btnExtra1 to btnExtra7 are seven separate fields, not an array, so code that wants to loop
     * over them has to collect them itself.
     */
    @NonNull
    public final Button btnExtra1;

    @NonNull
    public final Button btnExtra2;

    @NonNull
    public final Button btnExtra3;

    @NonNull
    public final Button btnExtra4;

    @NonNull
    public final Button btnExtra5;

    @NonNull
    public final Button btnExtra6;

    @NonNull
    public final Button btnExtra7;

    /**
     * The fast-cash fields are declared in name order (10, 100, 20, 5, 50), not by amount. The
     * constructor parameters and the new call in bind use the same order, and all three must stay
     * aligned.
     */
    @NonNull
    public final Button btnFastCash10;

    @NonNull
    public final Button btnFastCash100;

    @NonNull
    public final Button btnFastCash20;

    @NonNull
    public final Button btnFastCash5;

    @NonNull
    public final Button btnFastCash50;

    @NonNull
    public final Button btnLogout;

    @NonNull
    public final Button btnManager;

    @NonNull
    public final Button btnMember;

    @NonNull
    public final Button btnOther;

    @NonNull
    public final FrameLayout btnOtherContainer;

    @NonNull
    public final Button btnPay;

    @NonNull
    public final Button btnSplit;

    /**
     * Only bind calls this. Twenty-two of the twenty-six parameters are Buttons passed by
     * position, so swapping two of them here or in bind compiles and silently binds each field to
     * the other view.
     */
    private ViewBottomFunctionsBinding(
            @NonNull LinearLayout rootView,
            @NonNull LinearLayout bottomFunctionsRowTertiary,
            @NonNull Button btnBarToggle,
            @NonNull FrameLayout btnBarToggleContainer,
            @NonNull Button btnCard,
            @NonNull Button btnCash,
            @NonNull Button btnChargeRoom,
            @NonNull Button btnExtra1,
            @NonNull Button btnExtra2,
            @NonNull Button btnExtra3,
            @NonNull Button btnExtra4,
            @NonNull Button btnExtra5,
            @NonNull Button btnExtra6,
            @NonNull Button btnExtra7,
            @NonNull Button btnFastCash10,
            @NonNull Button btnFastCash100,
            @NonNull Button btnFastCash20,
            @NonNull Button btnFastCash5,
            @NonNull Button btnFastCash50,
            @NonNull Button btnLogout,
            @NonNull Button btnManager,
            @NonNull Button btnMember,
            @NonNull Button btnOther,
            @NonNull FrameLayout btnOtherContainer,
            @NonNull Button btnPay,
            @NonNull Button btnSplit) {
        this.rootView = rootView;
        this.bottomFunctionsRowTertiary = bottomFunctionsRowTertiary;
        this.btnBarToggle = btnBarToggle;
        this.btnBarToggleContainer = btnBarToggleContainer;
        this.btnCard = btnCard;
        this.btnCash = btnCash;
        this.btnChargeRoom = btnChargeRoom;
        this.btnExtra1 = btnExtra1;
        this.btnExtra2 = btnExtra2;
        this.btnExtra3 = btnExtra3;
        this.btnExtra4 = btnExtra4;
        this.btnExtra5 = btnExtra5;
        this.btnExtra6 = btnExtra6;
        this.btnExtra7 = btnExtra7;
        this.btnFastCash10 = btnFastCash10;
        this.btnFastCash100 = btnFastCash100;
        this.btnFastCash20 = btnFastCash20;
        this.btnFastCash5 = btnFastCash5;
        this.btnFastCash50 = btnFastCash50;
        this.btnLogout = btnLogout;
        this.btnManager = btnManager;
        this.btnMember = btnMember;
        this.btnOther = btnOther;
        this.btnOtherContainer = btnOtherContainer;
        this.btnPay = btnPay;
        this.btnSplit = btnSplit;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        // The covariant LinearLayout return type lets callers use LinearLayout methods without
        // casting.
        return rootView;
    }

    /**
     * Gives a detached instance; the caller must attach getRoot() to a container.
     */
    @NonNull
    public static ViewBottomFunctionsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewBottomFunctionsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Parent nur fuer LayoutParams; eingehaengt wird nur bei attachToParent.
        View root = inflater.inflate(R.layout.view_bottom_functions, parent, false);
        // With attachToParent true, parent must be non-null, because addView is called without a
        // check. The view is added before bind runs, so if a lookup then fails, the root stays
        // attached to parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewBottomFunctionsBinding bind(@NonNull View rootView) {
        // Assigned before every break, so when control reaches the throw it names the lookup that
        // failed.
        int id;
        missingId:
        {
            // Unlike the portrait binding, the root is not cast up front. A root that is not a
            // LinearLayout passes all twenty-five lookups and only fails with ClassCastException
            // at the final constructor call.
            id = R.id.bottomFunctionsRowTertiary;
            LinearLayout bottomFunctionsRowTertiary = ViewBindings.findChildViewById(rootView, id);
            if (bottomFunctionsRowTertiary == null) {
                break missingId;
            }

            id = R.id.btnBarToggle;
            Button btnBarToggle = ViewBindings.findChildViewById(rootView, id);
            if (btnBarToggle == null) {
                break missingId;
            }

            id = R.id.btnBarToggleContainer;
            FrameLayout btnBarToggleContainer = ViewBindings.findChildViewById(rootView, id);
            if (btnBarToggleContainer == null) {
                break missingId;
            }

            id = R.id.btnCard;
            Button btnCard = ViewBindings.findChildViewById(rootView, id);
            if (btnCard == null) {
                break missingId;
            }

            id = R.id.btnCash;
            Button btnCash = ViewBindings.findChildViewById(rootView, id);
            if (btnCash == null) {
                break missingId;
            }

            id = R.id.btnChargeRoom;
            Button btnChargeRoom = ViewBindings.findChildViewById(rootView, id);
            if (btnChargeRoom == null) {
                break missingId;
            }

            // The extras are resolved in ascending number. If btnExtra4 is missing, btnExtra1 to
            // btnExtra3 have been found, id is R.id.btnExtra4, and btnExtra5 onward are never
            // looked up.
            id = R.id.btnExtra1;
            Button btnExtra1 = ViewBindings.findChildViewById(rootView, id);
            if (btnExtra1 == null) {
                break missingId;
            }

            id = R.id.btnExtra2;
            Button btnExtra2 = ViewBindings.findChildViewById(rootView, id);
            if (btnExtra2 == null) {
                break missingId;
            }

            id = R.id.btnExtra3;
            Button btnExtra3 = ViewBindings.findChildViewById(rootView, id);
            if (btnExtra3 == null) {
                break missingId;
            }

            id = R.id.btnExtra4;
            Button btnExtra4 = ViewBindings.findChildViewById(rootView, id);
            if (btnExtra4 == null) {
                break missingId;
            }

            id = R.id.btnExtra5;
            Button btnExtra5 = ViewBindings.findChildViewById(rootView, id);
            if (btnExtra5 == null) {
                break missingId;
            }

            id = R.id.btnExtra6;
            Button btnExtra6 = ViewBindings.findChildViewById(rootView, id);
            if (btnExtra6 == null) {
                break missingId;
            }

            id = R.id.btnExtra7;
            Button btnExtra7 = ViewBindings.findChildViewById(rootView, id);
            if (btnExtra7 == null) {
                break missingId;
            }

            // The order follows the field declarations, so btnFastCash10 and btnFastCash100 are
            // checked before btnFastCash5. If both btnFastCash20 and btnFastCash5 are absent, the
            // error names btnFastCash20.
            id = R.id.btnFastCash10;
            Button btnFastCash10 = ViewBindings.findChildViewById(rootView, id);
            if (btnFastCash10 == null) {
                break missingId;
            }

            id = R.id.btnFastCash100;
            Button btnFastCash100 = ViewBindings.findChildViewById(rootView, id);
            if (btnFastCash100 == null) {
                break missingId;
            }

            id = R.id.btnFastCash20;
            Button btnFastCash20 = ViewBindings.findChildViewById(rootView, id);
            if (btnFastCash20 == null) {
                break missingId;
            }

            id = R.id.btnFastCash5;
            Button btnFastCash5 = ViewBindings.findChildViewById(rootView, id);
            if (btnFastCash5 == null) {
                break missingId;
            }

            id = R.id.btnFastCash50;
            Button btnFastCash50 = ViewBindings.findChildViewById(rootView, id);
            if (btnFastCash50 == null) {
                break missingId;
            }

            id = R.id.btnLogout;
            Button btnLogout = ViewBindings.findChildViewById(rootView, id);
            if (btnLogout == null) {
                break missingId;
            }

            id = R.id.btnManager;
            Button btnManager = ViewBindings.findChildViewById(rootView, id);
            if (btnManager == null) {
                break missingId;
            }

            id = R.id.btnMember;
            Button btnMember = ViewBindings.findChildViewById(rootView, id);
            if (btnMember == null) {
                break missingId;
            }

            id = R.id.btnOther;
            Button btnOther = ViewBindings.findChildViewById(rootView, id);
            if (btnOther == null) {
                break missingId;
            }

            id = R.id.btnOtherContainer;
            FrameLayout btnOtherContainer = ViewBindings.findChildViewById(rootView, id);
            if (btnOtherContainer == null) {
                break missingId;
            }

            id = R.id.btnPay;
            Button btnPay = ViewBindings.findChildViewById(rootView, id);
            if (btnPay == null) {
                break missingId;
            }

            id = R.id.btnSplit;
            Button btnSplit = ViewBindings.findChildViewById(rootView, id);
            if (btnSplit == null) {
                break missingId;
            }

            // The argument order mirrors the constructor exactly, and the root cast happens only
            // here, after all lookups.
            return new ViewBottomFunctionsBinding((LinearLayout) rootView, bottomFunctionsRowTertiary, btnBarToggle,
                    btnBarToggleContainer, btnCard, btnCash, btnChargeRoom, btnExtra1, btnExtra2, btnExtra3, btnExtra4,
                    btnExtra5, btnExtra6, btnExtra7, btnFastCash10, btnFastCash100, btnFastCash20, btnFastCash5,
                    btnFastCash50, btnLogout, btnManager, btnMember, btnOther, btnOtherContainer, btnPay, btnSplit);
        }
        // getResourceName yields the full package:id/entry name, for example one ending in
        // id/btnLogout when that button is the first missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
