/*
 * Wraps the inflated settings layout and holds typed references to its app bar, six buttons,
 * scroll view, toolbar, toolbar title text and about text. Callers either inflate the layout
 * through one of the two inflate methods or pass an already inflated tree to bind. Both paths end
 * in bind, which looks up every child by resource id and builds the instance through the private
 * constructor. A missing child stops construction with a NullPointerException, so a returned
 * binding has every field non-null. Every field is final and assigned once.
 */
package com.zalvaza.im2sms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvaza.im2sms.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.button.MaterialButton;

/**
 * Provides direct access to all the views for a SettingsActivity.
 */
public final class ActivitySettingsBinding implements ViewBinding {
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final AppBarLayout appBarLayoutSettings;

    @NonNull
    public final MaterialButton btnSettingsChangeFolder;
    @NonNull
    public final MaterialButton btnSettingsContactsAccess;
    @NonNull
    public final MaterialButton btnSettingsDonate;
    @NonNull
    public final MaterialButton btnSettingsPrivacyPolicy;
    @NonNull
    public final MaterialButton btnSettingsSetName;
    @NonNull
    public final MaterialButton btnSettingsSourceCode;

    @NonNull
    public final NestedScrollView scrollViewSettings;

    @NonNull
    public final Toolbar toolbarSettings;

    @NonNull
    public final TextView toolbarTitle;

    @NonNull
    public final TextView tvSettingsAbout;

    /**
     * Private, so instances come only from bind, which has already checked each argument for null;
     * the references are stored as given, with no further checks.
     */
    private ActivitySettingsBinding(@NonNull CoordinatorLayout rootView,
                                    @NonNull AppBarLayout appBarLayoutSettings,
                                    @NonNull MaterialButton btnSettingsChangeFolder,
                                    @NonNull MaterialButton btnSettingsContactsAccess,
                                    @NonNull MaterialButton btnSettingsDonate,
                                    @NonNull MaterialButton btnSettingsPrivacyPolicy,
                                    @NonNull MaterialButton btnSettingsSetName,
                                    @NonNull MaterialButton btnSettingsSourceCode,
                                    @NonNull NestedScrollView scrollViewSettings,
                                    @NonNull Toolbar toolbarSettings,
                                    @NonNull TextView toolbarTitle,
                                    @NonNull TextView tvSettingsAbout) {
        this.rootView = rootView;
        this.appBarLayoutSettings = appBarLayoutSettings;
        this.btnSettingsChangeFolder = btnSettingsChangeFolder;
        this.btnSettingsContactsAccess = btnSettingsContactsAccess;
        this.btnSettingsDonate = btnSettingsDonate;
        this.btnSettingsPrivacyPolicy = btnSettingsPrivacyPolicy;
        this.btnSettingsSetName = btnSettingsSetName;
        this.btnSettingsSourceCode = btnSettingsSourceCode;
        this.scrollViewSettings = scrollViewSettings;
        this.toolbarSettings = toolbarSettings;
        this.toolbarTitle = toolbarTitle;
        this.tvSettingsAbout = tvSettingsAbout;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is forced to false, so a non-null parent only supplies layout params here;
        // attaching is done separately below, before binding.
        View root = inflater.inflate(R.layout.activity_settings, parent, false);
        if (attachToParent) {
            // When attachToParent is true the parent must be non-null, since addView is called on
            // it directly.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivitySettingsBinding bind(@NonNull View rootView) {
        // Resolves each required child view; a missing one is reported by its resource name.
        int id;
        // The label and the later String local of the same name do not clash, because Java keeps
        // labels and variables in separate namespaces; a break skips the return and falls through
        // to the throw.
        missingId:
        {
            id = R.id.appBarLayoutSettings;
            AppBarLayout appBarLayoutSettings = ViewBindings.findChildViewById(rootView, id);
            if (appBarLayoutSettings == null) break missingId;

            id = R.id.btnSettingsChangeFolder;
            MaterialButton btnSettingsChangeFolder = ViewBindings.findChildViewById(rootView, id);
            if (btnSettingsChangeFolder == null) break missingId;

            id = R.id.btnSettingsContactsAccess;
            MaterialButton btnSettingsContactsAccess = ViewBindings.findChildViewById(rootView, id);
            if (btnSettingsContactsAccess == null) break missingId;

            id = R.id.btnSettingsDonate;
            MaterialButton btnSettingsDonate = ViewBindings.findChildViewById(rootView, id);
            if (btnSettingsDonate == null) break missingId;

            id = R.id.btnSettingsPrivacyPolicy;
            MaterialButton btnSettingsPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
            if (btnSettingsPrivacyPolicy == null) break missingId;

            id = R.id.btnSettingsSetName;
            MaterialButton btnSettingsSetName = ViewBindings.findChildViewById(rootView, id);
            if (btnSettingsSetName == null) break missingId;

            id = R.id.btnSettingsSourceCode;
            MaterialButton btnSettingsSourceCode = ViewBindings.findChildViewById(rootView, id);
            if (btnSettingsSourceCode == null) break missingId;

            id = R.id.scrollViewSettings;
            NestedScrollView scrollViewSettings = ViewBindings.findChildViewById(rootView, id);
            if (scrollViewSettings == null) break missingId;

            id = R.id.toolbarSettings;
            Toolbar toolbarSettings = ViewBindings.findChildViewById(rootView, id);
            if (toolbarSettings == null) break missingId;

            // This field is found through the snake-case id toolbar_title, unlike the camel-case
            // ids around it, so this constant has to follow that id if it is renamed in the
            // layout.
            id = R.id.toolbar_title;
            TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
            if (toolbarTitle == null) break missingId;

            id = R.id.tvSettingsAbout;
            TextView tvSettingsAbout = ViewBindings.findChildViewById(rootView, id);
            if (tvSettingsAbout == null) break missingId;


            // Reached only when all eleven lookups found their view. The root is cast rather than
            // looked up, so a root of another type throws ClassCastException here instead of the
            // missing-view error.
            return new ActivitySettingsBinding((CoordinatorLayout) rootView, appBarLayoutSettings,
                    btnSettingsChangeFolder, btnSettingsContactsAccess, btnSettingsDonate,
                    btnSettingsPrivacyPolicy, btnSettingsSetName, btnSettingsSourceCode,
                    scrollViewSettings, toolbarSettings, toolbarTitle, tvSettingsAbout);
        }
        // Reachable only through a break, so id is always the lookup that failed; the numeric id
        // is turned into its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
