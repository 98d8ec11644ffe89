/*
 * Binds the navigation drawer header layout and exposes its ConstraintLayout root, the app name
 * and subtitle text views, and the card that holds the icon. Construction always goes through
 * bind, called directly or from the inflate overloads. bind finds the three children by id and
 * throws a NullPointerException naming the first one absent. The root is exposed twice, through
 * getRoot and through drawerHeaderRoot, and both refer to the same object.
 */
package com.zalvaza.im2sms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvaza.im2sms.R;
import com.google.android.material.card.MaterialCardView;

/**
 * Provides direct access to all of the views for the
 * __drawer_header.xml__ layout.
 */
public final class DrawerHeaderBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ConstraintLayout drawerHeaderRoot;

    @NonNull
    public final TextView navHeaderAppName;

    @NonNull
    public final MaterialCardView navHeaderIconContainer;

    @NonNull
    public final TextView navHeaderSubtitle;

    private DrawerHeaderBinding(@NonNull ConstraintLayout rootView,
                                @NonNull ConstraintLayout drawerHeaderRoot, @NonNull TextView navHeaderAppName,
                                @NonNull MaterialCardView navHeaderIconContainer,
                                @NonNull TextView navHeaderSubtitle) {
        this.rootView = rootView;
        this.drawerHeaderRoot = drawerHeaderRoot;
        this.navHeaderAppName = navHeaderAppName;
        this.navHeaderIconContainer = navHeaderIconContainer;
        this.navHeaderSubtitle = navHeaderSubtitle;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DrawerHeaderBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent and false, so the tree is neither attached nor given layout params
        // by a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DrawerHeaderBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent, boolean attachToParent) {
        // With attachToRoot false, the parent only guides layout params; the addView below needs a
        // non-null parent whenever attachToParent is true.
        View root = inflater.inflate(R.layout.drawer_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DrawerHeaderBinding bind(@NonNull View rootView) {
        // Resolves each required child view; a missing one is reported by its resource name.
        int id;
        missingId:
        {
            // The root view itself is the header root.
            ConstraintLayout drawerHeaderRoot = (ConstraintLayout) rootView;

            id = R.id.nav_header_app_name;
            TextView navHeaderAppName = ViewBindings.findChildViewById(rootView, id);
            if (navHeaderAppName == null) {
                break missingId;
            }

            id = R.id.nav_header_icon_container;
            MaterialCardView navHeaderIconContainer = ViewBindings.findChildViewById(rootView, id);
            if (navHeaderIconContainer == null) {
                break missingId;
            }

            id = R.id.nav_header_subtitle;
            TextView navHeaderSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (navHeaderSubtitle == null) {
                break missingId;
            }

            // The same root reference goes in twice, once as rootView and once as
            // drawerHeaderRoot.
            return new DrawerHeaderBinding((ConstraintLayout) rootView, drawerHeaderRoot,
                    navHeaderAppName, navHeaderIconContainer, navHeaderSubtitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
