/*
 * Binds the single_message layout, which has a LinearLayout root holding a bubble container, text,
 * image and video views, and two other text views. inflate inflates the layout and calls bind, and
 * bind also accepts an existing root. bind searches for eight views in a fixed order and builds
 * the binding only when all of them exist. Otherwise it throws a NullPointerException naming the
 * first one not found. The fields and ID names mirror SentMessageBinding, but the layout inflated
 * is single_message.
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

public final class SingleMessageBinding implements ViewBinding {
  /**
   * Exposed through getRoot, typed as the LinearLayout given to bind.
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
   * Private. It is reached only from bind, which first makes sure none of the eight views is null.
   */
  private SingleMessageBinding(@NonNull LinearLayout rootView,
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
  public static SingleMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // Because no parent is given, the root gets no container layout params, and attaching is left
    // to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SingleMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the inflated root that bind searches, not
    // the parent. A true attachToParent needs a non-null parent, or addView throws.
    View root = inflater.inflate(R.layout.single_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SingleMessageBinding bind(@NonNull View rootView) {
    // Set before each search so that, once a break happens, it identifies the view that was
    // absent.
    int id;
    missingId: {
      id = R.id.message_bubble_container;
      // A null result means no view under rootView has this ID. The break then skips every later
      // lookup and the return.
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

      // Positional arguments must match the constructor order. A root that is not a LinearLayout
      // makes the cast throw a ClassCastException.
      return new SingleMessageBinding((LinearLayout) rootView, messageBubbleContainer,
          messageContentTextview, messageImageView, messageVideoContainer, messageVideoPlayButton,
          messageVideoThumbnail, textContactName, textLastMessage);
    }
    // For example, if only text_last_message is missing, the seven earlier lookups succeed, id
    // remains R.id.text_last_message, and its resource name is placed in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
