/*
 * Binds the empty chat-detail layout, a ConstraintLayout with a folder-selection button, two text
 * views and two guidelines. Both inflate overloads end in bind, which looks up the five children
 * by id in field order. At the first one missing, bind breaks out of its labeled block and throws
 * a NullPointerException carrying that id's resource name. Construction is private to bind, so
 * every returned instance has all six references set.
 */
package com.zalvaza.im2sms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvaza.im2sms.R;

/**
 * Provides direct access to the views for the fragment_chat_detail_empty.xml layout.
 */
public final class FragmentChatDetailEmptyBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button btnSelectFolderEmpty;

    @NonNull
    public final TextView emptyDetailInstructions;

    @NonNull
    public final TextView emptyDetailText;

    /**
     * Both guidelines draw nothing but are required fields, so bind fails if either id is dropped
     * from the layout.
     */
    @NonNull
    public final Guideline guidelineButtonAnchor;

    @NonNull
    public final Guideline guidelineHeaderAnchor;

    /**
     * Private, so instances come only from bind after every view has been checked; the references
     * are stored as given.
     */
    private FragmentChatDetailEmptyBinding(@NonNull ConstraintLayout rootView,
                                           @NonNull Button btnSelectFolderEmpty,
                                           @NonNull TextView emptyDetailInstructions,
                                           @NonNull TextView emptyDetailText,
                                           @NonNull Guideline guidelineButtonAnchor,
                                           @NonNull Guideline guidelineHeaderAnchor) {
        this.rootView = rootView;
        this.btnSelectFolderEmpty = btnSelectFolderEmpty;
        this.emptyDetailInstructions = emptyDetailInstructions;
        this.emptyDetailText = emptyDetailText;
        this.guidelineButtonAnchor = guidelineButtonAnchor;
        this.guidelineHeaderAnchor = guidelineHeaderAnchor;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentChatDetailEmptyBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent and false, so the tree is neither attached nor given layout params
        // by a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentChatDetailEmptyBinding inflate(@NonNull LayoutInflater inflater,
                                                         @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false, so a non-null parent only supplies layout params; the addView
        // below needs a non-null parent whenever attachToParent is true.
        final View root = inflater.inflate(R.layout.fragment_chat_detail_empty, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentChatDetailEmptyBinding bind(@NonNull View rootView) {
        // Resolves each required child view; a missing one is reported by its resource name.
        int id;
        // The label and the later String local of the same name do not clash, because Java keeps
        // labels and variables apart; a break skips the return and falls through to the throw.
        missingId:
        {
            id = R.id.btn_select_folder_empty;
            Button btnSelectFolderEmpty = ViewBindings.findChildViewById(rootView, id);
            if (btnSelectFolderEmpty == null) {
                break missingId;
            }

            id = R.id.empty_detail_instructions;
            TextView emptyDetailInstructions = ViewBindings.findChildViewById(rootView, id);
            if (emptyDetailInstructions == null) {
                break missingId;
            }

            id = R.id.empty_detail_text;
            TextView emptyDetailText = ViewBindings.findChildViewById(rootView, id);
            if (emptyDetailText == null) {
                break missingId;
            }

            id = R.id.guideline_button_anchor;
            Guideline guidelineButtonAnchor = ViewBindings.findChildViewById(rootView, id);
            if (guidelineButtonAnchor == null) {
                break missingId;
            }

            id = R.id.guideline_header_anchor;
            Guideline guidelineHeaderAnchor = ViewBindings.findChildViewById(rootView, id);
            if (guidelineHeaderAnchor == null) {
                break missingId;
            }

            // Reached only when all five lookups succeed; the root is cast, so a root of another
            // type throws ClassCastException here instead of the missing-view error.
            return new FragmentChatDetailEmptyBinding((ConstraintLayout) rootView,
                    btnSelectFolderEmpty,
                    emptyDetailInstructions,
                    emptyDetailText,
                    guidelineButtonAnchor,
                    guidelineHeaderAnchor);
        }
        // Reachable only through a break, so id is the lookup that failed; its numeric value is
        // turned into the resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
