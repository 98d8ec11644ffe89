/*
 * Binds one exported-chat layout: a ConstraintLayout with contact name, last message and timestamp
 * texts, a circular and a square contact photo view, and a guideline. The inflate overloads
 * inflate that layout and pass it to bind. bind looks up the six children in turn and throws a
 * NullPointerException naming the first absent id, so a returned binding has every field non-null.
 * Unlike the other bindings here, bind throws at each failed lookup instead of breaking out of a
 * labeled block, with the same result.
 */
package com.zalvaza.im2sms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvaza.im2sms.R;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Provides direct access to the views for an exported_chats layout resource.
 */
public final class ExportedChatsBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Guideline guidelineImageEnd;

    /**
     * Both photo views are required; bind fails if either the circular or the square one is absent
     * from the layout.
     */
    @NonNull
    public final CircleImageView imageContactPhotoCircular;

    @NonNull
    public final ImageView imageContactPhotoSquare;

    @NonNull
    public final TextView textContactName;

    @NonNull
    public final TextView textLastMessage;

    @NonNull
    public final TextView textMessageTimestamp;

    /**
     * Private, so instances come only from bind after every view has been checked; the references
     * are stored as given.
     */
    private ExportedChatsBinding(@NonNull ConstraintLayout rootView,
                                 @NonNull Guideline guidelineImageEnd,
                                 @NonNull CircleImageView imageContactPhotoCircular,
                                 @NonNull ImageView imageContactPhotoSquare,
                                 @NonNull TextView textContactName,
                                 @NonNull TextView textLastMessage,
                                 @NonNull TextView textMessageTimestamp) {
        this.rootView = rootView;
        this.guidelineImageEnd = guidelineImageEnd;
        this.imageContactPhotoCircular = imageContactPhotoCircular;
        this.imageContactPhotoSquare = imageContactPhotoSquare;
        this.textContactName = textContactName;
        this.textLastMessage = textLastMessage;
        this.textMessageTimestamp = textMessageTimestamp;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates the ExportedChatsBinding class.
     */
    @NonNull
    public static ExportedChatsBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent and false, so the tree is neither attached nor given layout params
        // by a container.
        return inflate(inflater, null, false);
    }

    /**
     * Inflates the ExportedChatsBinding class.
     */
    @NonNull
    public static ExportedChatsBinding inflate(@NonNull LayoutInflater inflater,
                                               @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false, so the parent only guides layout params; attaching is done by
        // addView below, which needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.exported_chats, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Binds views from a View Hierarchy.
     */
    @NonNull
    public static ExportedChatsBinding bind(@NonNull View rootView) {
        // Each check builds its message from the id just assigned, so the error names the view
        // that failed. Lookups run in field order and the first miss ends the method; for example,
        // a missing name text is reported even if the timestamp is also absent.
        int id = R.id.guideline_image_end;
        Guideline guidelineImageEnd = ViewBindings.findChildViewById(rootView, id);
        if (guidelineImageEnd == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.image_contact_photo_circular;
        CircleImageView imageContactPhotoCircular = ViewBindings.findChildViewById(rootView, id);
        if (imageContactPhotoCircular == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.image_contact_photo_square;
        ImageView imageContactPhotoSquare = ViewBindings.findChildViewById(rootView, id);
        if (imageContactPhotoSquare == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.text_contact_name;
        TextView textContactName = ViewBindings.findChildViewById(rootView, id);
        if (textContactName == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.text_last_message;
        TextView textLastMessage = ViewBindings.findChildViewById(rootView, id);
        if (textLastMessage == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.text_message_timestamp;
        TextView textMessageTimestamp = ViewBindings.findChildViewById(rootView, id);
        if (textMessageTimestamp == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // Reached only after all six lookups succeed; the root is cast rather than searched for,
        // so a root of another type throws ClassCastException here.
        return new ExportedChatsBinding((ConstraintLayout) rootView,
                guidelineImageEnd, imageContactPhotoCircular, imageContactPhotoSquare,
                textContactName, textLastMessage, textMessageTimestamp);
    }
}
