/*
 * Binds the portrait bottom bar layout to typed fields. inflate builds the view tree from
 * R.layout.view_bottom_bar_portrait and hands its root to bind. bind looks up fourteen required
 * descendants by id and passes them, together with the root, to the private constructor. The root
 * must be a LinearLayout and fills both rootView and bottomBar. A binding is only created once
 * every lookup has succeeded; otherwise bind throws a NullPointerException naming the first id it
 * could not find.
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
 * View-Binding für {@code view_bottom_bar_portrait.xml}: Bottom-Bar mit zwei Button-Zeilen
 * ({@link #bottomBarRowPrimary}, {@link #bottomBarRowSecondary}).
 */
public final class ViewBottomBarPortraitBinding implements ViewBinding {
    /**
     * Same object as bottomBar, since bind passes the one root view for both; it is kept private,
     * so callers reach it through getRoot.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * bind takes this from the cast root itself rather than from an id lookup, so it needs no
     * check of its own.
     */
    @NonNull
    public final LinearLayout bottomBar;

    @NonNull
    public final LinearLayout bottomBarRowPrimary;

    @NonNull
    public final LinearLayout bottomBarRowSecondary;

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

    @NonNull
    public final Button btnDiscount;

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
     * Only bind calls this. The arguments are positional and most are Buttons, so a mismatch
     * between this list and the new call in bind still compiles but wires a field to the wrong
     * view. No null checks are made here because bind has already verified each view.
     */
    private ViewBottomBarPortraitBinding(
            @NonNull LinearLayout rootView,
            @NonNull LinearLayout bottomBar,
            @NonNull LinearLayout bottomBarRowPrimary,
            @NonNull LinearLayout bottomBarRowSecondary,
            @NonNull Button btnBarToggle,
            @NonNull FrameLayout btnBarToggleContainer,
            @NonNull Button btnCard,
            @NonNull Button btnCash,
            @NonNull Button btnChargeRoom,
            @NonNull Button btnDiscount,
            @NonNull Button btnManager,
            @NonNull Button btnMember,
            @NonNull Button btnOther,
            @NonNull FrameLayout btnOtherContainer,
            @NonNull Button btnPay,
            @NonNull Button btnSplit) {
        this.rootView = rootView;
        this.bottomBar = bottomBar;
        this.bottomBarRowPrimary = bottomBarRowPrimary;
        this.bottomBarRowSecondary = bottomBarRowSecondary;
        this.btnBarToggle = btnBarToggle;
        this.btnBarToggleContainer = btnBarToggleContainer;
        this.btnCard = btnCard;
        this.btnCash = btnCash;
        this.btnChargeRoom = btnChargeRoom;
        this.btnDiscount = btnDiscount;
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
        return rootView;
    }

    /**
     * Gives a detached bar; the caller must add getRoot() to a container itself.
     */
    @NonNull
    public static ViewBottomBarPortraitBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewBottomBarPortraitBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing false for attachToRoot makes inflate return the layout's own root rather than
        // parent, which is the view bind expects; parent, when given, still supplies LayoutParams.
        View root = inflater.inflate(R.layout.view_bottom_bar_portrait, parent, false);
        // Precondition: a true attachToParent needs a non-null parent, because addView is called
        // on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewBottomBarPortraitBinding bind(@NonNull View rootView) {
        // Left unassigned on purpose: every break follows an assignment, so after the block id
        // holds the id whose lookup failed.
        int id;
        missingId:
        {
            // The cast runs before any lookup, so a root that is not a LinearLayout fails with
            // ClassCastException instead of a missing-id error.
            LinearLayout bottomBar = (LinearLayout) rootView;
            id = R.id.bottomBarRowPrimary;
            // Lookups run in a fixed order and stop at the first null. For example, if btnCard is
            // present but btnCash is missing, id is R.id.btnCash when the block is left, and the
            // later buttons are never searched.
            LinearLayout bottomBarRowPrimary = ViewBindings.findChildViewById(rootView, id);
            if (bottomBarRowPrimary == null) {
                break missingId;
            }

            id = R.id.bottomBarRowSecondary;
            LinearLayout bottomBarRowSecondary = ViewBindings.findChildViewById(rootView, id);
            if (bottomBarRowSecondary == null) {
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

            id = R.id.btnDiscount;
            Button btnDiscount = ViewBindings.findChildViewById(rootView, id);
            if (btnDiscount == null) {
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

            // The root is passed twice, as rootView and as bottomBar; the remaining arguments must
            // follow the constructor's parameter order exactly.
            return new ViewBottomBarPortraitBinding((LinearLayout) rootView, bottomBar, bottomBarRowPrimary,
                    bottomBarRowSecondary, btnBarToggle, btnBarToggleContainer, btnCard, btnCash, btnChargeRoom,
                    btnDiscount, btnManager, btnMember, btnOther, btnOtherContainer, btnPay, btnSplit);
        }
        // Turns the failed id into its full resource name of the form package:id/entry, so the
        // message names the missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
