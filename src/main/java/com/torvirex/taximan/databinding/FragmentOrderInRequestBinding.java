/*
 * Binds the views of the fragment_order_in_request layout into one object of typed fields. inflate
 * builds the view tree from that layout and hands its root to bind. bind looks up each child by
 * id, stops at the first required view that is absent and throws, and otherwise passes every found
 * view to the private constructor. Callers reach the top of the tree through getRoot and the
 * children through public final fields, which are fixed once the object exists.
 */
package com.torvirex.taximan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvirex.taximan.R;

/**
 * Holds one reference per view with an id in the layout; NonNull fields were checked by bind
 * before construction, while Nullable fields may be null when the inflated tree lacks that id.
 */
public final class FragmentOrderInRequestBinding implements ViewBinding {
    /**
     * Top of the bound tree, kept private and exposed only through getRoot; bind fills it by
     * casting the view it was given to ConstraintLayout.
     */
    @NonNull
    private final ConstraintLayout rootView;
    /**
     * Callers must null-check this barrier and the guidelines below before use, since bind accepts
     * them as null.
     */
    @Nullable
    public final Barrier barrier5;
    @NonNull
    public final Button btnArrived;
    @NonNull
    public final Button btnNewMessage1;
    @NonNull
    public final Button btnRoute;
    /**
     * A nested ConstraintLayout found by the id constraintLayout; it is a separate view from the
     * root.
     */
    @NonNull
    public final ConstraintLayout constraintLayout;
    @Nullable
    public final Guideline guideline;
    @Nullable
    public final Guideline guideline5;
    @Nullable
    public final Guideline guideline6;
    @Nullable
    public final Guideline guideline7;
    @NonNull
    public final TextView lblEndAddress;
    @NonNull
    public final TextView lblOrderNumber;
    @NonNull
    public final TextView lblStartAddress;
    @NonNull
    public final TextView lblTimeRemaining;
    @NonNull
    public final TextView lblTimeSpecified;
    /**
     * Bound from the id minutes_remaining, as minutesToArrive is bound from minutes_to_arrive, so
     * renaming either id in the layout means changing the lookup in bind as well.
     */
    @NonNull
    public final TextView minutesRemaining;
    @NonNull
    public final TextView minutesToArrive;
    /**
     * Nullable here, so setting its text needs a null check first.
     */
    @Nullable
    public final TextView textView15;
    @NonNull
    public final TextView txtFromAddress;
    @NonNull
    public final TextView txtToAddress;

    /**
     * Private, so instances come only from bind, after every NonNull argument has been found; it
     * only stores the references.
     */
    private FragmentOrderInRequestBinding(@NonNull ConstraintLayout rootView, @Nullable Barrier barrier5,
        @NonNull Button btnArrived, @NonNull Button btnNewMessage1, @NonNull Button btnRoute,
        @NonNull ConstraintLayout constraintLayout, @Nullable Guideline guideline,
        @Nullable Guideline guideline5, @Nullable Guideline guideline6, @Nullable Guideline guideline7,
        @NonNull TextView lblEndAddress, @NonNull TextView lblOrderNumber,
        @NonNull TextView lblStartAddress, @NonNull TextView lblTimeRemaining,
        @NonNull TextView lblTimeSpecified, @NonNull TextView minutesRemaining,
        @NonNull TextView minutesToArrive, @Nullable TextView textView15,
        @NonNull TextView txtFromAddress, @NonNull TextView txtToAddress) {
        this.rootView = rootView;
        this.barrier5 = barrier5;
        this.btnArrived = btnArrived;
        this.btnNewMessage1 = btnNewMessage1;
        this.btnRoute = btnRoute;
        this.constraintLayout = constraintLayout;
        this.guideline = guideline;
        this.guideline5 = guideline5;
        this.guideline6 = guideline6;
        this.guideline7 = guideline7;
        this.lblEndAddress = lblEndAddress;
        this.lblOrderNumber = lblOrderNumber;
        this.lblStartAddress = lblStartAddress;
        this.lblTimeRemaining = lblTimeRemaining;
        this.lblTimeSpecified = lblTimeSpecified;
        this.minutesRemaining = minutesRemaining;
        this.minutesToArrive = minutesToArrive;
        this.textView15 = textView15;
        this.txtFromAddress = txtFromAddress;
        this.txtToAddress = txtToAddress;
    }

    /**
     * Returns the view that was passed to bind, which after inflate is the root inflated from the
     * layout.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no layout params from a container and stays
     * detached.
     */
    @NonNull
    public static FragmentOrderInRequestBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The layout is inflated with attachToRoot false, so the parent only supplies layout params;
     * the root is then added by hand when attachToParent is true. A true flag with a null parent
     * fails at addView with a NullPointerException.
     */
    @NonNull
    public static FragmentOrderInRequestBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        final View root = inflater.inflate(R.layout.fragment_order_in_request, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Works on any already inflated tree whose root is a ConstraintLayout; if every required view
     * is found but the root is of another type, the cast in the return throws ClassCastException.
     */
    @NonNull
    public static FragmentOrderInRequestBinding bind(@NonNull View rootView) {
        // Set just before each lookup so that, after a break, it still holds the id of the view
        // that was not found.
        int id;
        // A break leaves this labelled block, skips the return and reaches the throw below; checks
        // run in field order, so only the first missing required view is reported.
        missingId:
        {
            // barrier5, the guidelines and textView15 are optional
            id = R.id.barrier5;
            Barrier barrier5 = ViewBindings.findChildViewById(rootView, id);
            id = R.id.btnArrived;
            Button btnArrived = ViewBindings.findChildViewById(rootView, id);
            if (btnArrived == null) {
                break missingId;
            }
            id = R.id.btnNewMessage1;
            Button btnNewMessage1 = ViewBindings.findChildViewById(rootView, id);
            if (btnNewMessage1 == null) {
                break missingId;
            }
            id = R.id.btnRoute;
            Button btnRoute = ViewBindings.findChildViewById(rootView, id);
            if (btnRoute == null) {
                break missingId;
            }
            id = R.id.constraintLayout;
            ConstraintLayout constraintLayout = ViewBindings.findChildViewById(rootView, id);
            if (constraintLayout == null) {
                break missingId;
            }
            id = R.id.guideline;
            Guideline guideline = ViewBindings.findChildViewById(rootView, id);
            id = R.id.guideline5;
            Guideline guideline5 = ViewBindings.findChildViewById(rootView, id);
            id = R.id.guideline6;
            Guideline guideline6 = ViewBindings.findChildViewById(rootView, id);
            id = R.id.guideline7;
            Guideline guideline7 = ViewBindings.findChildViewById(rootView, id);
            id = R.id.lblEndAddress;
            TextView lblEndAddress = ViewBindings.findChildViewById(rootView, id);
            if (lblEndAddress == null) {
                break missingId;
            }
            id = R.id.lblOrderNumber;
            TextView lblOrderNumber = ViewBindings.findChildViewById(rootView, id);
            if (lblOrderNumber == null) {
                break missingId;
            }
            id = R.id.lblStartAddress;
            TextView lblStartAddress = ViewBindings.findChildViewById(rootView, id);
            if (lblStartAddress == null) {
                break missingId;
            }
            id = R.id.lblTimeRemaining;
            TextView lblTimeRemaining = ViewBindings.findChildViewById(rootView, id);
            if (lblTimeRemaining == null) {
                break missingId;
            }
            id = R.id.lblTimeSpecified;
            TextView lblTimeSpecified = ViewBindings.findChildViewById(rootView, id);
            if (lblTimeSpecified == null) {
                break missingId;
            }
            id = R.id.minutes_remaining;
            TextView minutesRemaining = ViewBindings.findChildViewById(rootView, id);
            if (minutesRemaining == null) {
                break missingId;
            }
            id = R.id.minutes_to_arrive;
            TextView minutesToArrive = ViewBindings.findChildViewById(rootView, id);
            if (minutesToArrive == null) {
                break missingId;
            }
            id = R.id.textView15;
            TextView textView15 = ViewBindings.findChildViewById(rootView, id);
            id = R.id.txtFromAddress;
            TextView txtFromAddress = ViewBindings.findChildViewById(rootView, id);
            if (txtFromAddress == null) {
                break missingId;
            }
            id = R.id.txtToAddress;
            TextView txtToAddress = ViewBindings.findChildViewById(rootView, id);
            if (txtToAddress == null) {
                break missingId;
            }
            // Reached only when every required lookup succeeded; the optional views are passed on
            // as null if they were absent.
            return new FragmentOrderInRequestBinding((ConstraintLayout) rootView, barrier5, btnArrived, btnNewMessage1, btnRoute, constraintLayout, guideline, guideline5, guideline6, guideline7, lblEndAddress, lblOrderNumber, lblStartAddress, lblTimeRemaining, lblTimeSpecified, minutesRemaining, minutesToArrive, textView15, txtFromAddress, txtToAddress);
        }
        // Example: if btnArrived is found but btnNewMessage1 is not, id holds R.id.btnNewMessage1
        // here, and getResourceName turns it into a full name of the form
        // package:id/btnNewMessage1 that ends the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
