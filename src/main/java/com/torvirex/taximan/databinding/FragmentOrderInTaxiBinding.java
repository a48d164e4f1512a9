/*
 * Binds the views of the fragment_order_in_taxi layout, which includes two EditText fields and
 * several extra views tied to receipts, into one object of typed fields. inflate builds the tree
 * from that layout and passes its root to bind. bind looks up each child by id, throws on the
 * first required one that is absent, and otherwise hands every view to the private constructor.
 * getRoot returns the top of the tree, and the public final fields give direct access to the
 * children.
 */
package com.torvirex.taximan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
 * Only barrier5 and the four guidelines may be null here; textView15 is required, so bind throws
 * when it is missing.
 */
public final class FragmentOrderInTaxiBinding implements ViewBinding {
    /**
     * Top of the bound tree, exposed only through getRoot; bind fills it by casting its argument
     * to ConstraintLayout.
     */
    @NonNull
    private final ConstraintLayout rootView;
    @Nullable
    public final Barrier barrier5;
    @NonNull
    public final Button btnEndCourse;
    @NonNull
    public final Button btnNewMessage1;
    /**
     * Typed as plain View rather than Button, so callers get only View methods such as click
     * listeners and visibility; btnViewReceipt is typed the same way.
     */
    @NonNull
    public final View btnRemoveReceipt;
    @NonNull
    public final Button btnScanReceipt;
    @NonNull
    public final View btnViewReceipt;
    /**
     * A nested ConstraintLayout found by the id constraintLayout, distinct from the root.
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
    /**
     * A required nested ConstraintLayout, separate from both the root and constraintLayout.
     */
    @NonNull
    public final ConstraintLayout imageAdditionalActionsContainer;
    @NonNull
    public final TextView lblEndAddress;
    @NonNull
    public final TextView lblOrderNumber;
    @NonNull
    public final TextView lblReceipt;
    @NonNull
    public final TextView lblStartAddress;
    @NonNull
    public final TextView textView15;
    /**
     * An EditText rather than a TextView, so the user can type into it and the caller can read the
     * input back; txtPrice is the other editable field.
     */
    @NonNull
    public final EditText txtDistance;
    @NonNull
    public final TextView txtFromAddress;
    @NonNull
    public final EditText txtPrice;
    @NonNull
    public final TextView txtToAddress;

    /**
     * Private, so objects come only from bind once every NonNull view has been found; it only
     * stores the references.
     */
    private FragmentOrderInTaxiBinding(@NonNull ConstraintLayout rootView, @Nullable Barrier barrier5,
        @NonNull Button btnEndCourse, @NonNull Button btnNewMessage1,
        @NonNull View btnRemoveReceipt, @NonNull Button btnScanReceipt,
        @NonNull View btnViewReceipt, @NonNull ConstraintLayout constraintLayout,
        @Nullable Guideline guideline, @Nullable Guideline guideline5, @Nullable Guideline guideline6,
        @Nullable Guideline guideline7, @NonNull ConstraintLayout imageAdditionalActionsContainer,
        @NonNull TextView lblEndAddress, @NonNull TextView lblOrderNumber,
        @NonNull TextView lblReceipt, @NonNull TextView lblStartAddress,
        @NonNull TextView textView15, @NonNull EditText txtDistance,
        @NonNull TextView txtFromAddress, @NonNull EditText txtPrice,
        @NonNull TextView txtToAddress) {
        this.rootView = rootView;
        this.barrier5 = barrier5;
        this.btnEndCourse = btnEndCourse;
        this.btnNewMessage1 = btnNewMessage1;
        this.btnRemoveReceipt = btnRemoveReceipt;
        this.btnScanReceipt = btnScanReceipt;
        this.btnViewReceipt = btnViewReceipt;
        this.constraintLayout = constraintLayout;
        this.guideline = guideline;
        this.guideline5 = guideline5;
        this.guideline6 = guideline6;
        this.guideline7 = guideline7;
        this.imageAdditionalActionsContainer = imageAdditionalActionsContainer;
        this.lblEndAddress = lblEndAddress;
        this.lblOrderNumber = lblOrderNumber;
        this.lblReceipt = lblReceipt;
        this.lblStartAddress = lblStartAddress;
        this.textView15 = textView15;
        this.txtDistance = txtDistance;
        this.txtFromAddress = txtFromAddress;
        this.txtPrice = txtPrice;
        this.txtToAddress = txtToAddress;
    }

    /**
     * Returns the view given to bind, which after inflate is the root built from the layout.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, leaving the root detached and without layout params from any
     * container.
     */
    @NonNull
    public static FragmentOrderInTaxiBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with attachToRoot false so the parent only provides layout params, then adds the
     * root itself when attachToParent is true; a true flag with a null parent fails at addView
     * with a NullPointerException.
     */
    @NonNull
    public static FragmentOrderInTaxiBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        final View root = inflater.inflate(R.layout.fragment_order_in_taxi, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Accepts any already inflated tree whose root is a ConstraintLayout; a root of another type
     * makes the cast in the final return throw ClassCastException once all lookups pass.
     */
    @NonNull
    public static FragmentOrderInTaxiBinding bind(@NonNull View rootView) {
        // Assigned before each lookup so that, when a check breaks out, it still names the view
        // that was not found.
        int id;
        // Any break jumps past the return to the throw below; lookups run in field order, so the
        // first missing required view is the one reported.
        missingId:
        {
            // barrier5 and the guidelines are optional
            id = R.id.barrier5;
            Barrier barrier5 = ViewBindings.findChildViewById(rootView, id);
            id = R.id.btnEndCourse;
            // A view that has this id but is not a Button fails the cast on assignment with
            // ClassCastException rather than reaching the null check.
            Button btnEndCourse = ViewBindings.findChildViewById(rootView, id);
            if (btnEndCourse == null) {
                break missingId;
            }
            id = R.id.btnNewMessage1;
            Button btnNewMessage1 = ViewBindings.findChildViewById(rootView, id);
            if (btnNewMessage1 == null) {
                break missingId;
            }
            id = R.id.btnRemoveReceipt;
            // Looked up as a plain View, so a view of any type with this id passes the check.
            View btnRemoveReceipt = ViewBindings.findChildViewById(rootView, id);
            if (btnRemoveReceipt == null) {
                break missingId;
            }
            id = R.id.btnScanReceipt;
            Button btnScanReceipt = ViewBindings.findChildViewById(rootView, id);
            if (btnScanReceipt == null) {
                break missingId;
            }
            id = R.id.btnViewReceipt;
            View btnViewReceipt = ViewBindings.findChildViewById(rootView, id);
            if (btnViewReceipt == null) {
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
            id = R.id.imageAdditionalActionsContainer;
            ConstraintLayout imageAdditionalActionsContainer = ViewBindings.findChildViewById(rootView, id);
            if (imageAdditionalActionsContainer == null) {
                break missingId;
            }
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
            id = R.id.lblReceipt;
            TextView lblReceipt = ViewBindings.findChildViewById(rootView, id);
            if (lblReceipt == null) {
                break missingId;
            }
            id = R.id.lblStartAddress;
            TextView lblStartAddress = ViewBindings.findChildViewById(rootView, id);
            if (lblStartAddress == null) {
                break missingId;
            }
            // Required in this layout, unlike the guidelines above, so its absence stops binding
            // here.
            id = R.id.textView15;
            TextView textView15 = ViewBindings.findChildViewById(rootView, id);
            if (textView15 == null) {
                break missingId;
            }
            id = R.id.txtDistance;
            EditText txtDistance = ViewBindings.findChildViewById(rootView, id);
            if (txtDistance == null) {
                break missingId;
            }
            id = R.id.txtFromAddress;
            TextView txtFromAddress = ViewBindings.findChildViewById(rootView, id);
            if (txtFromAddress == null) {
                break missingId;
            }
            id = R.id.txtPrice;
            EditText txtPrice = ViewBindings.findChildViewById(rootView, id);
            if (txtPrice == null) {
                break missingId;
            }
            id = R.id.txtToAddress;
            TextView txtToAddress = ViewBindings.findChildViewById(rootView, id);
            if (txtToAddress == null) {
                break missingId;
            }
            // Reached only when all required lookups succeeded; barrier5 and the guidelines are
            // passed as null if they were not found.
            return new FragmentOrderInTaxiBinding((ConstraintLayout) rootView, barrier5, btnEndCourse,
                btnNewMessage1, btnRemoveReceipt, btnScanReceipt, btnViewReceipt, constraintLayout,
                guideline, guideline5, guideline6, guideline7, imageAdditionalActionsContainer,
                lblEndAddress, lblOrderNumber, lblReceipt, lblStartAddress, textView15,
                txtDistance, txtFromAddress, txtPrice, txtToAddress);
        }
        // Example: if txtPrice is the first required view not found, id is R.id.txtPrice here,
        // getResourceName gives a full name of the form package:id/txtPrice, and that name ends
        // the NullPointerException message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
