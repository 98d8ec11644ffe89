/*
 * Binds the import-progress screen's layout to typed fields. Either inflate method builds the view
 * tree from R.layout.activity_import_progress and passes its root to bind. bind looks up each view
 * by id and hands them all to the private constructor. Nine child views are required, and the
 * first one not found stops binding with a NullPointerException that names its id.
 * importDefaultExplanation and importTitle may be absent and then stay null. The root must be a
 * ConstraintLayout, and importRoot holds that same root object.
 */
package com.zalvaza.im2sms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvaza.im2sms.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityImportProgressBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same object as importRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout actionsContainer;

  @NonNull
  public final MaterialButton btnFinish;

  @NonNull
  public final MaterialButton btnOpenSms;

  @NonNull
  public final ImageView importCompleteIcon;

  @NonNull
  public final TextView importCompletionInstructions;

  /**
   * Looked up without a required check, so this is null whenever the bound tree has no view with
   * this id; callers must check before use.
   */
  @Nullable
  public final TextView importDefaultExplanation;

  @NonNull
  public final ProgressBar importProgressBar;

  /**
   * Not searched for by id: bind casts the root itself, so this is always the object getRoot
   * returns.
   */
  @NonNull
  public final ConstraintLayout importRoot;

  @NonNull
  public final TextView importStatusText;

  /**
   * Like importDefaultExplanation, this is null when the bound tree lacks this id.
   */
  @Nullable
  public final TextView importTitle;

  @NonNull
  public final LinearLayout summaryContainer;

  @NonNull
  public final TextView summaryDetails;

  private ActivityImportProgressBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout actionsContainer, @NonNull MaterialButton btnFinish,
      @NonNull MaterialButton btnOpenSms, @NonNull ImageView importCompleteIcon,
      @NonNull TextView importCompletionInstructions, @Nullable TextView importDefaultExplanation,
      @NonNull ProgressBar importProgressBar, @NonNull ConstraintLayout importRoot,
      @NonNull TextView importStatusText, @Nullable TextView importTitle,
      @NonNull LinearLayout summaryContainer, @NonNull TextView summaryDetails) {
    this.rootView = rootView;
    this.actionsContainer = actionsContainer;
    this.btnFinish = btnFinish;
    this.btnOpenSms = btnOpenSms;
    this.importCompleteIcon = importCompleteIcon;
    this.importCompletionInstructions = importCompletionInstructions;
    this.importDefaultExplanation = importDefaultExplanation;
    this.importProgressBar = importProgressBar;
    this.importRoot = importRoot;
    this.importStatusText = importStatusText;
    this.importTitle = importTitle;
    this.summaryContainer = summaryContainer;
    this.summaryDetails = summaryDetails;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityImportProgressBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflater has no container to resolve the root's XML layout
    // parameters against, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImportProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so parent only supplies layout parameters here;
    // attaching is done by hand below. When attachToParent is true, parent must be non-null,
    // because it is dereferenced.
    View root = inflater.inflate(R.layout.activity_import_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the root has been added, so a missing required view throws while the root is
    // already inside parent.
    return bind(root);
  }

  @NonNull
  public static ActivityImportProgressBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id, which is reported below.
    int id;
    // The lookups run in a fixed order, and the first one that fails leaves the block. If several
    // views are absent, only the earliest is reported, because id still holds the last id tried.
    missingId: {
      id = R.id.actions_container;
      // findChildViewById is generic, so this assignment casts; a view with this id but another
      // type throws ClassCastException instead of being reported as missing.
      LinearLayout actionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (actionsContainer == null) {
        break missingId;
      }

      id = R.id.btn_finish;
      MaterialButton btnFinish = ViewBindings.findChildViewById(rootView, id);
      if (btnFinish == null) {
        break missingId;
      }

      id = R.id.btn_open_sms;
      MaterialButton btnOpenSms = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenSms == null) {
        break missingId;
      }

      id = R.id.import_complete_icon;
      ImageView importCompleteIcon = ViewBindings.findChildViewById(rootView, id);
      if (importCompleteIcon == null) {
        break missingId;
      }

      id = R.id.import_completion_instructions;
      TextView importCompletionInstructions = ViewBindings.findChildViewById(rootView, id);
      if (importCompletionInstructions == null) {
        break missingId;
      }

      // id is neither set nor checked here, so absence of this view is allowed and never reported.
      TextView importDefaultExplanation = ViewBindings.findChildViewById(rootView, R.id.import_default_explanation);

      id = R.id.import_progress_bar;
      ProgressBar importProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (importProgressBar == null) {
        break missingId;
      }

      // A cast rather than a lookup; a root of any other type throws ClassCastException, not the
      // NullPointerException below.
      ConstraintLayout importRoot = (ConstraintLayout) rootView;

      id = R.id.import_status_text;
      TextView importStatusText = ViewBindings.findChildViewById(rootView, id);
      if (importStatusText == null) {
        break missingId;
      }

      // Optional like importDefaultExplanation: no null check, so the field may be null.
      TextView importTitle = ViewBindings.findChildViewById(rootView, R.id.import_title);

      id = R.id.summary_container;
      LinearLayout summaryContainer = ViewBindings.findChildViewById(rootView, id);
      if (summaryContainer == null) {
        break missingId;
      }

      id = R.id.summary_details;
      TextView summaryDetails = ViewBindings.findChildViewById(rootView, id);
      if (summaryDetails == null) {
        break missingId;
      }

      // Reached only when every required lookup succeeded; the root is passed twice, once as
      // rootView and once as importRoot.
      return new ActivityImportProgressBinding((ConstraintLayout) rootView, actionsContainer,
          btnFinish, btnOpenSms, importCompleteIcon, importCompletionInstructions,
          importDefaultExplanation, importProgressBar, importRoot, importStatusText, importTitle,
          summaryContainer, summaryDetails);
    }
    // The full resource name goes into the message, e.g. "com.zalvaza.im2sms:id/btn_finish"
    // when that button is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
