/*
 * Binds the onboarding_page_permissions layout: two buttons, the LinearLayout that contains them,
 * and a title, under a ConstraintLayout root. Callers either inflate through inflate, which ends
 * in bind, or hand an existing root to bind. bind looks up the four views in a fixed order and
 * builds the binding only when all are found. Otherwise it throws a NullPointerException naming
 * the first missing ID.
 */
package com.zalvaza.im2sms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvaza.im2sms.R;

public final class OnboardingPagePermissionsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button buttonGrantPermissions;

  @NonNull
  public final Button buttonSkipStorage;

  @NonNull
  public final LinearLayout onboardingButtonsContainer;

  @NonNull
  public final TextView permissionsPageTitle;

  /**
   * Private, so instances come only from bind after every lookup returned non-null.
   */
  private OnboardingPagePermissionsBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button buttonGrantPermissions, @NonNull Button buttonSkipStorage,
      @NonNull LinearLayout onboardingButtonsContainer, @NonNull TextView permissionsPageTitle) {
    this.rootView = rootView;
    this.buttonGrantPermissions = buttonGrantPermissions;
    this.buttonSkipStorage = buttonSkipStorage;
    this.onboardingButtonsContainer = onboardingButtonsContainer;
    this.permissionsPageTitle = permissionsPageTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OnboardingPagePermissionsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so no container layout params are applied, and the caller attaches the
    // root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OnboardingPagePermissionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that bind gets the new root rather than the parent. If
    // attachToParent is true, parent must not be null, or addView throws.
    View root = inflater.inflate(R.layout.onboarding_page_permissions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OnboardingPagePermissionsBinding bind(@NonNull View rootView) {
    // Set before each lookup so that, after a break, it names the view that was missing.
    int id;
    missingId: {
      // The lookup searches beneath rootView. A null result leaves the labeled block at once, so
      // later views are not searched.
      id = R.id.button_grant_permissions;
      Button buttonGrantPermissions = ViewBindings.findChildViewById(rootView, id);
      if (buttonGrantPermissions == null) {
        break missingId;
      }

      id = R.id.button_skip_storage;
      Button buttonSkipStorage = ViewBindings.findChildViewById(rootView, id);
      if (buttonSkipStorage == null) {
        break missingId;
      }

      id = R.id.onboarding_buttons_container;
      LinearLayout onboardingButtonsContainer = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButtonsContainer == null) {
        break missingId;
      }

      id = R.id.permissions_page_title;
      TextView permissionsPageTitle = ViewBindings.findChildViewById(rootView, id);
      if (permissionsPageTitle == null) {
        break missingId;
      }

      // The cast throws a ClassCastException if the root is not a ConstraintLayout. It runs only
      // after all four lookups succeed.
      return new OnboardingPagePermissionsBinding((ConstraintLayout) rootView,
          buttonGrantPermissions, buttonSkipStorage, onboardingButtonsContainer,
          permissionsPageTitle);
    }
    // For example, if only button_skip_storage is missing, id holds R.id.button_skip_storage when
    // the second lookup breaks, and its full resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
