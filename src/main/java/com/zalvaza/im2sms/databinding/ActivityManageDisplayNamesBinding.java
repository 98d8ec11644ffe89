/*
 * Binds the display-name management screen's layout to typed fields. The inflate methods build the
 * tree from R.layout.activity_manage_display_names, and bind looks up each view by id under the
 * root. Eight child views are required, and the first one not found ends binding with a
 * NullPointerException naming it. landscapeContentContainer is optional and stays null when
 * absent. The root is cast to CoordinatorLayout only when the binding is constructed.
 */
package com.zalvaza.im2sms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ActivityManageDisplayNamesBinding implements ViewBinding {
  /**
   * Returned by getRoot; no other field holds the root.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayoutManageNames;

  @NonNull
  public final ChipGroup chipGroupNames;

  @NonNull
  public final TextInputEditText editTextName;

  /**
   * Looked up without a required check, so it is null whenever the bound tree has no view with
   * this id.
   */
  @Nullable
  public final LinearLayout landscapeContentContainer;

  @NonNull
  public final NestedScrollView scrollViewManageNames;

  @NonNull
  public final TextInputLayout textInputLayout;

  @NonNull
  public final TextView textViewPrompt;

  @NonNull
  public final Toolbar toolbarManageNames;

  @NonNull
  public final TextView toolbarTitle;

  private ActivityManageDisplayNamesBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBarLayoutManageNames, @NonNull ChipGroup chipGroupNames,
      @NonNull TextInputEditText editTextName, @Nullable LinearLayout landscapeContentContainer,
      @NonNull NestedScrollView scrollViewManageNames, @NonNull TextInputLayout textInputLayout,
      @NonNull TextView textViewPrompt, @NonNull Toolbar toolbarManageNames,
      @NonNull TextView toolbarTitle) {
    this.rootView = rootView;
    this.appBarLayoutManageNames = appBarLayoutManageNames;
    this.chipGroupNames = chipGroupNames;
    this.editTextName = editTextName;
    this.landscapeContentContainer = landscapeContentContainer;
    this.scrollViewManageNames = scrollViewManageNames;
    this.textInputLayout = textInputLayout;
    this.textViewPrompt = textViewPrompt;
    this.toolbarManageNames = toolbarManageNames;
    this.toolbarTitle = toolbarTitle;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityManageDisplayNamesBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, the root's XML layout parameters are not resolved
    // against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityManageDisplayNamesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; parent only supplies layout parameters, and a true
    // attachToParent needs a non-null parent because it is dereferenced below.
    View root = inflater.inflate(R.layout.activity_manage_display_names, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityManageDisplayNamesBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id, which is reported below.
    int id;
    // Lookups run in a fixed order; the first failure leaves the block with id still set to that
    // view's id, so only that one is reported.
    missingId: {
      id = R.id.appBarLayoutManageNames;
      AppBarLayout appBarLayoutManageNames = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayoutManageNames == null) {
        break missingId;
      }

      id = R.id.chipGroupNames;
      ChipGroup chipGroupNames = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupNames == null) {
        break missingId;
      }

      id = R.id.editTextName;
      // The generic lookup casts on assignment, so a view with this id that is not a
      // TextInputEditText throws ClassCastException instead of counting as missing.
      TextInputEditText editTextName = ViewBindings.findChildViewById(rootView, id);
      if (editTextName == null) {
        break missingId;
      }

      // No id assignment and no null check: absence of this view never stops binding.
      LinearLayout landscapeContentContainer = ViewBindings.findChildViewById(rootView, R.id.landscapeContentContainer);

      id = R.id.scrollViewManageNames;
      NestedScrollView scrollViewManageNames = ViewBindings.findChildViewById(rootView, id);
      if (scrollViewManageNames == null) {
        break missingId;
      }

      id = R.id.textInputLayout;
      TextInputLayout textInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayout == null) {
        break missingId;
      }

      id = R.id.textViewPrompt;
      TextView textViewPrompt = ViewBindings.findChildViewById(rootView, id);
      if (textViewPrompt == null) {
        break missingId;
      }

      id = R.id.toolbarManageNames;
      Toolbar toolbarManageNames = ViewBindings.findChildViewById(rootView, id);
      if (toolbarManageNames == null) {
        break missingId;
      }

      // This id differs in style from the others (toolbar_title), so it must match the layout
      // exactly as written.
      id = R.id.toolbar_title;
      TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      // The root cast happens only here, after every required lookup has passed; a root that is
      // not a CoordinatorLayout throws ClassCastException at this point.
      return new ActivityManageDisplayNamesBinding((CoordinatorLayout) rootView,
          appBarLayoutManageNames, chipGroupNames, editTextName, landscapeContentContainer,
          scrollViewManageNames, textInputLayout, textViewPrompt, toolbarManageNames, toolbarTitle);
    }
    // The message carries the full resource name, e.g. "com.zalvaza.im2sms:id/chipGroupNames"
    // if the chip group is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
