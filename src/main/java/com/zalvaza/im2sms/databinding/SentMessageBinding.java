/*
 * Binds the sent_message layout, whose LinearLayout root holds a bubble container, a text view, an
 * image view, a video container with a thumbnail and a play button, and two more text views.
 * Callers inflate through inflate, which ends in bind, or pass an existing root to bind. bind
 * looks up eight views in the listed order and passes them, with the root, to the private
 * constructor. The first view not found stops the process with a NullPointerException naming its
 * ID. The field names and ID names match those in SingleMessageBinding, but this class inflates a
 * different layout.
 */
package com.zalvaza.im2sms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvaza.im2sms.R;

public final class SentMessageBinding implements ViewBinding {
  /**
   * Returned by getRoot as the LinearLayout passed to bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ConstraintLayout messageBubbleContainer;

  @NonNull
  public final TextView messageContentTextview;

  @NonNull
  public final ImageView messageImageView;

  @NonNull
  public final FrameLayout messageVideoContainer;

  @NonNull
  public final ImageView messageVideoPlayButton;

  @NonNull
  public final ImageView messageVideoThumbnail;

  @NonNull
  public final TextView textContactName;

  @NonNull
  public final TextView textLastMessage;

  /**
   * Private, so only bind creates instances, after every lookup has produced a non-null view.
   */
  private SentMessageBinding(@NonNull LinearLayout rootView,
      @NonNull ConstraintLayout messageBubbleContainer,
      @NonNull TextView messageContentTextview, @NonNull ImageView messageImageView,
      @NonNull FrameLayout messageVideoContainer, @NonNull ImageView messageVideoPlayButton,
      @NonNull ImageView messageVideoThumbnail, @NonNull TextView textContactName,
      @NonNull TextView textLastMessage) {
    this.rootView = rootView;
    this.messageBubbleContainer = messageBubbleContainer;
    this.messageContentTextview = messageContentTextview;
    this.messageImageView = messageImageView;
    this.messageVideoContainer = messageVideoContainer;
    this.messageVideoPlayButton = messageVideoPlayButton;
    this.messageVideoThumbnail = messageVideoThumbnail;
    this.textContactName = textContactName;
    this.textLastMessage = textLastMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SentMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so no layout params come from a container, and the caller must attach the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SentMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the inflated root, not the parent, which is the view
    // bind must search. When attachToParent is true, parent must not be null, or addView throws.
    View root = inflater.inflate(R.layout.sent_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SentMessageBinding bind(@NonNull View rootView) {
    // Reassigned before each lookup so that it still names the failing view after a break.
    int id;
    // Exiting this labeled block by break skips the return, so the only way past it is the throw
    // below.
    missingId: {
      id = R.id.message_bubble_container;
      // findChildViewById searches below rootView and returns null when no view has this ID.
      ConstraintLayout messageBubbleContainer = ViewBindings.findChildViewById(rootView, id);
      if (messageBubbleContainer == null) {
        break missingId;
      }

      id = R.id.message_content_textview;
      TextView messageContentTextview = ViewBindings.findChildViewById(rootView, id);
      if (messageContentTextview == null) {
        break missingId;
      }

      id = R.id.message_image_view;
      ImageView messageImageView = ViewBindings.findChildViewById(rootView, id);
      if (messageImageView == null) {
        break missingId;
      }

      id = R.id.message_video_container;
      FrameLayout messageVideoContainer = ViewBindings.findChildViewById(rootView, id);
      if (messageVideoContainer == null) {
        break missingId;
      }

      id = R.id.message_video_play_button;
      ImageView messageVideoPlayButton = ViewBindings.findChildViewById(rootView, id);
      if (messageVideoPlayButton == null) {
        break missingId;
      }

      id = R.id.message_video_thumbnail;
      ImageView messageVideoThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (messageVideoThumbnail == null) {
        break missingId;
      }

      id = R.id.text_contact_name;
      TextView textContactName = ViewBindings.findChildViewById(rootView, id);
      if (textContactName == null) {
        break missingId;
      }

      id = R.id.text_last_message;
      TextView textLastMessage = ViewBindings.findChildViewById(rootView, id);
      if (textLastMessage == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order. The cast throws a ClassCastException
      // if the root is not a LinearLayout.
      return new SentMessageBinding((LinearLayout) rootView, messageBubbleContainer,
          messageContentTextview, messageImageView, messageVideoContainer, messageVideoPlayButton,
          messageVideoThumbnail, textContactName, textLastMessage);
    }
    // For example, if only message_video_thumbnail is missing, the first five lookups succeed, id
    // is left at R.id.message_video_thumbnail, and its full resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
