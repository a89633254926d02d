/*
 * Binds the customer display layout. inflate creates R.layout.view_customer_display, and bind
 * resolves two included layouts by id, wrapping each in its own nested binding: idle first, then
 * journal. The ConstraintLayout root fills both rootView and customerDisplayRoot. If either
 * include is missing, bind throws a NullPointerException naming that id.
 */
package com.veltevel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltevel.R;

/**
 * View-Binding für {@code view_customer_display.xml}: Kundenanzeige mit Leerzustand
 * ({@link #customerDisplayIdle}) und Journal ({@link #customerDisplayJournal}).
 */
public final class ViewCustomerDisplayBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ViewGatewayIdleBinding customerDisplayIdle;

    @NonNull
    public final ViewCustomerDisplayJournalBinding customerDisplayJournal;

    /**
     * Same object as the root returned by getRoot, because bind passes the cast root for both
     * parameters.
     */
    @NonNull
    public final ConstraintLayout customerDisplayRoot;

    private ViewCustomerDisplayBinding(@NonNull ConstraintLayout rootView,
            @NonNull ViewGatewayIdleBinding customerDisplayIdle,
            @NonNull ViewCustomerDisplayJournalBinding customerDisplayJournal,
            @NonNull ConstraintLayout customerDisplayRoot) {
        this.rootView = rootView;
        this.customerDisplayIdle = customerDisplayIdle;
        this.customerDisplayJournal = customerDisplayJournal;
        this.customerDisplayRoot = customerDisplayRoot;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewCustomerDisplayBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewCustomerDisplayBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing false for attachToRoot makes inflate return the layout root itself; parent only
        // supplies LayoutParams.
        View root = inflater.inflate(R.layout.view_customer_display, parent, false);
        // A true attachToParent requires a non-null parent, because addView is called on it
        // directly, and it happens before bind can fail.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewCustomerDisplayBinding bind(@NonNull View rootView) {
        int id;
        missingId:
        {
            id = R.id.customerDisplayIdle;
            View customerDisplayIdle = ViewBindings.findChildViewById(rootView, id);
            if (customerDisplayIdle == null) {
                break missingId;
            }
            // The idle include is wrapped before the journal is even searched, so any exception
            // from ViewGatewayIdleBinding.bind ends bind before the journal lookup.
            ViewGatewayIdleBinding customerDisplayIdleBinding = ViewGatewayIdleBinding.bind(customerDisplayIdle);

            // Reassigning id here means a missing journal is reported under its own name, not the
            // idle include's.
            id = R.id.customerDisplayJournal;
            View customerDisplayJournal = ViewBindings.findChildViewById(rootView, id);
            if (customerDisplayJournal == null) {
                break missingId;
            }
            ViewCustomerDisplayJournalBinding customerDisplayJournalBinding =
                    ViewCustomerDisplayJournalBinding.bind(customerDisplayJournal);

            // rootView is cast twice to the same ConstraintLayout; a root of another type fails
            // here with ClassCastException, after both nested binds have run.
            return new ViewCustomerDisplayBinding((ConstraintLayout) rootView, customerDisplayIdleBinding,
                    customerDisplayJournalBinding, (ConstraintLayout) rootView);
        }
        // Reached only through a break, with id still holding the include that was not found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
