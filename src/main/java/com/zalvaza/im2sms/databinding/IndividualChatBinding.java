/*
 * Gives typed access to the views of the individual_chat layout so callers skip repeated lookups.
 * Both inflate methods inflate the layout and finish in bind, and a caller holding an existing
 * root can call bind directly. bind is the only place views are looked up and the only caller of
 * the private constructor, so every instance is built from a tree where all expected views were
 * found. Every field is final and set once, so a binding stays tied to the tree it was built from.
 * A layout missing any expected ID fails inside bind, with an exception naming that ID, not later
 * at first use.
 */
package com.zalvaza.im2sms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvaza.im2sms.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.hdodenhof.circleimageview.CircleImageView;

public final class IndividualChatBinding implements ViewBinding {
  /**
   * Private and reached through getRoot, which returns the view given to bind, typed as
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayoutChatDetail;

  @NonNull
  public final MaterialButton btnImportChat;

  @NonNull
  public final TextView chatDetailEmptyTextview;

  @NonNull
  public final ProgressBar chatDetailProgressbar;

  /**
   * Holds the same object as rootView. bind takes it by casting the root, not by a child lookup,
   * so it exists whenever bind succeeds.
   */
  @NonNull
  public final ConstraintLayout chatDetailRoot;

  @NonNull
  public final CircleImageView contactPhotoCircular;

  @NonNull
  public final FrameLayout contactPhotoContainer;

  @NonNull
  public final ImageView contactPhotoSquare;

  @NonNull
  public final FloatingActionButton fabScrollToBottom;

  @NonNull
  public final RecyclerView messagesRecyclerview;

  @NonNull
  public final MaterialToolbar toolbarChatDetail;

  @NonNull
  public final TextView toolbarSubtitle;

  @NonNull
  public final LinearLayout toolbarTextContainer;

  @NonNull
  public final TextView toolbarTitle;

  private IndividualChatBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppBarLayout appBarLayoutChatDetail, @NonNull MaterialButton btnImportChat,
      @NonNull TextView chatDetailEmptyTextview, @NonNull ProgressBar chatDetailProgressbar,
      @NonNull ConstraintLayout chatDetailRoot, @NonNull CircleImageView contactPhotoCircular,
      @NonNull FrameLayout contactPhotoContainer, @NonNull ImageView contactPhotoSquare,
      @NonNull FloatingActionButton fabScrollToBottom, @NonNull RecyclerView messagesRecyclerview,
      @NonNull MaterialToolbar toolbarChatDetail, @NonNull TextView toolbarSubtitle,
      @NonNull LinearLayout toolbarTextContainer, @NonNull TextView toolbarTitle) {
    this.rootView = rootView;
    this.appBarLayoutChatDetail = appBarLayoutChatDetail;
    this.btnImportChat = btnImportChat;
    this.chatDetailEmptyTextview = chatDetailEmptyTextview;
    this.chatDetailProgressbar = chatDetailProgressbar;
    this.chatDetailRoot = chatDetailRoot;
    this.contactPhotoCircular = contactPhotoCircular;
    this.contactPhotoContainer = contactPhotoContainer;
    this.contactPhotoSquare = contactPhotoSquare;
    this.fabScrollToBottom = fabScrollToBottom;
    this.messagesRecyclerview = messagesRecyclerview;
    this.toolbarChatDetail = toolbarChatDetail;
    this.toolbarSubtitle = toolbarSubtitle;
    this.toolbarTextContainer = toolbarTextContainer;
    this.toolbarTitle = toolbarTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root gets no layout params from a container, and the caller must add
   * it to a hierarchy itself.
   */
  @NonNull
  public static IndividualChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IndividualChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params because attachToRoot is false here. With true,
    // LayoutInflater would return the parent instead of the inflated root, and bind would then
    // search the wrong tree.
    View root = inflater.inflate(R.layout.individual_chat, parent, false);
    // A true attachToParent needs a non-null parent, because a null parent fails with a
    // NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IndividualChatBinding bind(@NonNull View rootView) {
    // Assigned just before each lookup, so after a break it holds the ID of the first view that
    // was not found, in the order listed below.
    int id;
    // A break from this labeled block skips the return and lands on the throw after it. Only a run
    // in which all lookups succeed returns a binding.
    missingId: {
      id = R.id.app_bar_layout_chat_detail;
      // findChildViewById returns null when no view beneath rootView has this ID, and that null is
      // the only trigger for the break.
      AppBarLayout appBarLayoutChatDetail = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayoutChatDetail == null) {
        break missingId;
      }

      id = R.id.btn_import_chat;
      MaterialButton btnImportChat = ViewBindings.findChildViewById(rootView, id);
      if (btnImportChat == null) {
        break missingId;
      }

      id = R.id.chat_detail_empty_textview;
      TextView chatDetailEmptyTextview = ViewBindings.findChildViewById(rootView, id);
      if (chatDetailEmptyTextview == null) {
        break missingId;
      }

      id = R.id.chat_detail_progressbar;
      ProgressBar chatDetailProgressbar = ViewBindings.findChildViewById(rootView, id);
      if (chatDetailProgressbar == null) {
        break missingId;
      }

      // A cast, not a search, so a root that is not a ConstraintLayout fails here with a
      // ClassCastException. Because the cast comes after the first four lookups, a missing view
      // among those is reported first.
      ConstraintLayout chatDetailRoot = (ConstraintLayout) rootView;

      id = R.id.contact_photo_circular;
      CircleImageView contactPhotoCircular = ViewBindings.findChildViewById(rootView, id);
      if (contactPhotoCircular == null) {
        break missingId;
      }

      id = R.id.contact_photo_container;
      FrameLayout contactPhotoContainer = ViewBindings.findChildViewById(rootView, id);
      if (contactPhotoContainer == null) {
        break missingId;
      }

      id = R.id.contact_photo_square;
      ImageView contactPhotoSquare = ViewBindings.findChildViewById(rootView, id);
      if (contactPhotoSquare == null) {
        break missingId;
      }

      id = R.id.fab_scroll_to_bottom;
      FloatingActionButton fabScrollToBottom = ViewBindings.findChildViewById(rootView, id);
      if (fabScrollToBottom == null) {
        break missingId;
      }

      id = R.id.messages_recyclerview;
      RecyclerView messagesRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (messagesRecyclerview == null) {
        break missingId;
      }

      id = R.id.toolbar_chat_detail;
      MaterialToolbar toolbarChatDetail = ViewBindings.findChildViewById(rootView, id);
      if (toolbarChatDetail == null) {
        break missingId;
      }

      id = R.id.toolbar_subtitle;
      TextView toolbarSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSubtitle == null) {
        break missingId;
      }

      id = R.id.toolbar_text_container;
      LinearLayout toolbarTextContainer = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTextContainer == null) {
        break missingId;
      }

      id = R.id.toolbar_title;
      TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order. rootView and chatDetailRoot are the
      // same object passed twice.
      return new IndividualChatBinding((ConstraintLayout) rootView, appBarLayoutChatDetail,
          btnImportChat, chatDetailEmptyTextview, chatDetailProgressbar, chatDetailRoot,
          contactPhotoCircular, contactPhotoContainer, contactPhotoSquare, fabScrollToBottom,
          messagesRecyclerview, toolbarChatDetail, toolbarSubtitle, toolbarTextContainer,
          toolbarTitle);
    }
    // Turns the numeric ID into its full resource name for the message. For example, if only
    // btn_import_chat is absent, the first lookup succeeds, id is set to R.id.btn_import_chat, the
    // second lookup returns null, and the message ends with that resource's name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
