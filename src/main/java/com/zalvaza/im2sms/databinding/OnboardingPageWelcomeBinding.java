/*
 * Binds the onboarding_page_welcome layout: a logo ImageView plus a title and a subtitle TextView
 * under a ConstraintLayout root. Both inflate methods finish in bind. bind finds the three views
 * in order and builds the binding, or throws a NullPointerException that names the first missing
 * ID.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvaza.im2sms.R;

public final class OnboardingPageWelcomeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView appLogoWelcome;

  @NonNull
  public final TextView welcomeSubtitle;

  @NonNull
  public final TextView welcomeTitle;

  /**
   * Private. bind calls it only once all three views are found.
   */
  private OnboardingPageWelcomeBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView appLogoWelcome, @NonNull TextView welcomeSubtitle,
      @NonNull TextView welcomeTitle) {
    this.rootView = rootView;
    this.appLogoWelcome = appLogoWelcome;
    this.welcomeSubtitle = welcomeSubtitle;
    this.welcomeTitle = welcomeTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OnboardingPageWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root has no container layout params, and the caller must add it to a
    // hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OnboardingPageWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached during inflation, so the inflated root, not the parent, reaches bind. A true
    // attachToParent with a null parent throws at addView.
    View root = inflater.inflate(R.layout.onboarding_page_welcome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OnboardingPageWelcomeBinding bind(@NonNull View rootView) {
    // Updated before each lookup so that, on a break, the message reports the ID that failed.
    int id;
    missingId: {
      id = R.id.app_logo_welcome;
      ImageView appLogoWelcome = ViewBindings.findChildViewById(rootView, id);
      if (appLogoWelcome == null) {
        // Breaking skips the remaining lookups and the return, and goes straight to the throw.
        break missingId;
      }

      id = R.id.welcome_subtitle;
      TextView welcomeSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (welcomeSubtitle == null) {
        break missingId;
      }

      id = R.id.welcome_title;
      TextView welcomeTitle = ViewBindings.findChildViewById(rootView, id);
      if (welcomeTitle == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout makes this cast throw a ClassCastException after all
      // lookups have passed.
      return new OnboardingPageWelcomeBinding((ConstraintLayout) rootView, appLogoWelcome,
          welcomeSubtitle, welcomeTitle);
    }
    // For example, if only welcome_title is missing, the first two lookups succeed, id ends as
    // R.id.welcome_title, and its resource name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
