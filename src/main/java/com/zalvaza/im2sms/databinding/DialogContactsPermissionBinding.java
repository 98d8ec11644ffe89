/*
 * Binds the contacts-permission dialog layout, a LinearLayout root holding one required
 * MaterialCheckBox. Both inflate overloads delegate to bind, which finds the checkbox by id and
 * throws a NullPointerException naming that id if it is absent. As a result, a returned instance
 * has both fields non-null.
 */
package com.zalvaza.im2sms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvaza.im2sms.R;
import com.google.android.material.checkbox.MaterialCheckBox;

/**
 * Provides direct access to all of the views for the
 * __dialog_contacts_permission.xml__ layout.
 */
public final class DialogContactsPermissionBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialCheckBox checkboxDontShowAgain;

    private DialogContactsPermissionBinding(@NonNull LinearLayout rootView,
                                            @NonNull MaterialCheckBox checkboxDontShowAgain) {
        this.rootView = rootView;
        this.checkboxDontShowAgain = checkboxDontShowAgain;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogContactsPermissionBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent and false, so the tree is neither attached nor given layout params
        // by a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogContactsPermissionBinding inflate(@NonNull LayoutInflater inflater,
                                                          @Nullable ViewGroup parent, boolean attachToParent) {
        // With attachToRoot false, the parent only guides layout params; attaching happens below
        // and needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.dialog_contacts_permission, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogContactsPermissionBinding bind(@NonNull View rootView) {
        // Resolves the required child view; a missing one is reported by its resource name.
        int id;
        missingId:
        {
            id = R.id.checkbox_dont_show_again;
            MaterialCheckBox checkboxDontShowAgain = ViewBindings.findChildViewById(rootView, id);
            if (checkboxDontShowAgain == null) {
                break missingId;
            }

            return new DialogContactsPermissionBinding((LinearLayout) rootView, checkboxDontShowAgain);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
