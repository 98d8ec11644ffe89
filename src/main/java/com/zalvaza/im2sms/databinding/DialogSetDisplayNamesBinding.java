/*
 * Binds the display-names dialog layout: a NestedScrollView root holding a chip group, a text
 * input layout and an edit text. The inflate overloads inflate that layout and pass the tree to
 * bind. bind resolves the three children by id in a fixed order and, at the first one absent,
 * throws a NullPointerException that names it. Only bind calls the private constructor, so every
 * instance has all four references set.
 */
package com.zalvaza.im2sms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvaza.im2sms.R;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Provides direct access to all of the views for the
 * __dialog_set_display_names.xml__ layout.
 */
public final class DialogSetDisplayNamesBinding implements ViewBinding {
    @NonNull
    private final NestedScrollView rootView;

    @NonNull
    public final ChipGroup chipGroupNames;

    @NonNull
    public final TextInputEditText editTextName;

    @NonNull
    public final TextInputLayout textInputLayout;

    /**
     * Stores the references as given; callers reach them through the public final fields and
     * getRoot, none of which can be reassigned.
     */
    private DialogSetDisplayNamesBinding(@NonNull NestedScrollView rootView,
                                         @NonNull ChipGroup chipGroupNames, @NonNull TextInputEditText editTextName,
                                         @NonNull TextInputLayout textInputLayout) {
        this.rootView = rootView;
        this.chipGroupNames = chipGroupNames;
        this.editTextName = editTextName;
        this.textInputLayout = textInputLayout;
    }

    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogSetDisplayNamesBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent and false, so the tree is neither attached nor given layout params
        // by a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogSetDisplayNamesBinding inflate(@NonNull LayoutInflater inflater,
                                                       @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so that a present parent only supplies layout params; the
        // separate addView below needs a non-null parent whenever attachToParent is true.
        View root = inflater.inflate(R.layout.dialog_set_display_names, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogSetDisplayNamesBinding bind(@NonNull View rootView) {
        // Resolves each required child view; a missing one is reported by its resource name.
        int id;
        missingId:
        {
            id = R.id.chipGroupNames;
            ChipGroup chipGroupNames = ViewBindings.findChildViewById(rootView, id);
            if (chipGroupNames == null) {
                break missingId;
            }

            id = R.id.editTextName;
            TextInputEditText editTextName = ViewBindings.findChildViewById(rootView, id);
            if (editTextName == null) {
                break missingId;
            }

            id = R.id.textInputLayout;
            TextInputLayout textInputLayout = ViewBindings.findChildViewById(rootView, id);
            if (textInputLayout == null) {
                break missingId;
            }

            // The root is cast rather than searched for, so a root that is not a NestedScrollView
            // throws ClassCastException here even after all three children were found.
            return new DialogSetDisplayNamesBinding((NestedScrollView) rootView, chipGroupNames,
                    editTextName, textInputLayout);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
