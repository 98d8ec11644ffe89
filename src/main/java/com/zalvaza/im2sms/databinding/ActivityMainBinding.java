/*
 * Binds the main screen's layout to typed fields. The inflate methods build the view tree from
 * R.layout.activity_main and hand its root to bind. bind resolves each id under that root and
 * builds the binding through the private constructor. Seventeen child views are required, and the
 * first one not found aborts with a NullPointerException carrying its resource name. No field here
 * is optional. The root must be a DrawerLayout, and drawerLayout is that same root object. The
 * fields are final, so a binding always refers to the views found when it was built.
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
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvaza.im2sms.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same object as the public drawerLayout field.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final AppBarLayout appBarMain;

  @NonNull
  public final MaterialButton btnNavSettings;

  @NonNull
  public final Button buttonBrowseNoFiles;

  /**
   * Declared as plain View, so any view type with this id satisfies bind.
   */
  @NonNull
  public final View chatFilterBackgroundView;

  @NonNull
  public final TabLayout chatFilterTabs;

  @NonNull
  public final RecyclerView conversationsRecyclerview;

  @NonNull
  public final FragmentContainerView detailContainer;

  /**
   * Not a child lookup: bind casts the root into this field, so it equals getRoot().
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final LinearLayout leftPaneContainer;

  /**
   * Also typed as plain View, so any kind of view with this id is accepted.
   */
  @NonNull
  public final View navStatusBarPadding;

  @NonNull
  public final LinearLayout navigationDrawerContainer;

  @NonNull
  public final NavigationView navigationView;

  @NonNull
  public final TextView noFilesInstructionTextView;

  @NonNull
  public final TextView noFilesMainMessageTextview;

  @NonNull
  public final ConstraintLayout noFilesMessageLayout;

  @NonNull
  public final SlidingPaneLayout slidingPaneLayout;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final Toolbar toolbarMain;

  private ActivityMainBinding(@NonNull DrawerLayout rootView, @NonNull AppBarLayout appBarMain,
      @NonNull MaterialButton btnNavSettings, @NonNull Button buttonBrowseNoFiles,
      @NonNull View chatFilterBackgroundView, @NonNull TabLayout chatFilterTabs,
      @NonNull RecyclerView conversationsRecyclerview, @NonNull FragmentContainerView detailContainer,
      @NonNull DrawerLayout drawerLayout, @NonNull LinearLayout leftPaneContainer,
      @NonNull View navStatusBarPadding, @NonNull LinearLayout navigationDrawerContainer,
      @NonNull NavigationView navigationView, @NonNull TextView noFilesInstructionTextView,
      @NonNull TextView noFilesMainMessageTextview,
      @NonNull ConstraintLayout noFilesMessageLayout,
      @NonNull SlidingPaneLayout slidingPaneLayout,
      @NonNull SwipeRefreshLayout swipeRefreshLayout, @NonNull Toolbar toolbarMain) {
    this.rootView = rootView;
    this.appBarMain = appBarMain;
    this.btnNavSettings = btnNavSettings;
    this.buttonBrowseNoFiles = buttonBrowseNoFiles;
    this.chatFilterBackgroundView = chatFilterBackgroundView;
    this.chatFilterTabs = chatFilterTabs;
    this.conversationsRecyclerview = conversationsRecyclerview;
    this.detailContainer = detailContainer;
    this.drawerLayout = drawerLayout;
    this.leftPaneContainer = leftPaneContainer;
    this.navStatusBarPadding = navStatusBarPadding;
    this.navigationDrawerContainer = navigationDrawerContainer;
    this.navigationView = navigationView;
    this.noFilesInstructionTextView = noFilesInstructionTextView;
    this.noFilesMainMessageTextview = noFilesMainMessageTextview;
    this.noFilesMessageLayout = noFilesMessageLayout;
    this.slidingPaneLayout = slidingPaneLayout;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.toolbarMain = toolbarMain;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root's XML layout parameters are not
    // resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is always left to the step below, so the inflater uses parent only to produce the
    // root's layout parameters. A true attachToParent requires a non-null parent, because it is
    // dereferenced there.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after any addView, so a layout missing a required id fails with the root
    // already inside parent.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id, which is reported below.
    int id;
    // Every lookup records its id before searching, so on leaving the block id names the first
    // required view not found; any later absent views go unreported.
    missingId: {
      id = R.id.app_bar_main;
      // findChildViewById returns a generic type, so this assignment casts; a view with this id
      // but a different class throws ClassCastException rather than being treated as missing.
      AppBarLayout appBarMain = ViewBindings.findChildViewById(rootView, id);
      if (appBarMain == null) {
        break missingId;
      }

      id = R.id.btn_nav_settings;
      MaterialButton btnNavSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnNavSettings == null) {
        break missingId;
      }

      id = R.id.button_browse_no_files;
      Button buttonBrowseNoFiles = ViewBindings.findChildViewById(rootView, id);
      if (buttonBrowseNoFiles == null) {
        break missingId;
      }

      id = R.id.chat_filter_background_view;
      // The target type is plain View, so no narrower cast can fail for this lookup.
      View chatFilterBackgroundView = ViewBindings.findChildViewById(rootView, id);
      if (chatFilterBackgroundView == null) {
        break missingId;
      }

      id = R.id.chat_filter_tabs;
      TabLayout chatFilterTabs = ViewBindings.findChildViewById(rootView, id);
      if (chatFilterTabs == null) {
        break missingId;
      }

      id = R.id.conversations_recyclerview;
      RecyclerView conversationsRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (conversationsRecyclerview == null) {
        break missingId;
      }

      id = R.id.detail_container;
      FragmentContainerView detailContainer = ViewBindings.findChildViewById(rootView, id);
      if (detailContainer == null) {
        break missingId;
      }

      // The root is cast, not searched for; a root that is not a DrawerLayout throws
      // ClassCastException here, before the remaining lookups run.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.left_pane_container;
      LinearLayout leftPaneContainer = ViewBindings.findChildViewById(rootView, id);
      if (leftPaneContainer == null) {
        break missingId;
      }

      id = R.id.nav_status_bar_padding;
      View navStatusBarPadding = ViewBindings.findChildViewById(rootView, id);
      if (navStatusBarPadding == null) {
        break missingId;
      }

      id = R.id.navigation_drawer_container;
      LinearLayout navigationDrawerContainer = ViewBindings.findChildViewById(rootView, id);
      if (navigationDrawerContainer == null) {
        break missingId;
      }

      id = R.id.navigation_view;
      NavigationView navigationView = ViewBindings.findChildViewById(rootView, id);
      if (navigationView == null) {
        break missingId;
      }

      id = R.id.no_files_instruction_text_view;
      TextView noFilesInstructionTextView = ViewBindings.findChildViewById(rootView, id);
      if (noFilesInstructionTextView == null) {
        break missingId;
      }

      id = R.id.no_files_main_message_textview;
      TextView noFilesMainMessageTextview = ViewBindings.findChildViewById(rootView, id);
      if (noFilesMainMessageTextview == null) {
        break missingId;
      }

      id = R.id.no_files_message_layout;
      // Typed as ConstraintLayout, so a view with this id of another layout class throws
      // ClassCastException here.
      ConstraintLayout noFilesMessageLayout = ViewBindings.findChildViewById(rootView, id);
      if (noFilesMessageLayout == null) {
        break missingId;
      }

      id = R.id.sliding_pane_layout;
      SlidingPaneLayout slidingPaneLayout = ViewBindings.findChildViewById(rootView, id);
      if (slidingPaneLayout == null) {
        break missingId;
      }

      id = R.id.swipe_refresh_layout;
      SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      id = R.id.toolbar_main;
      Toolbar toolbarMain = ViewBindings.findChildViewById(rootView, id);
      if (toolbarMain == null) {
        break missingId;
      }

      // Runs only when all seventeen lookups returned a view; the root is passed both as rootView
      // and as drawerLayout.
      return new ActivityMainBinding((DrawerLayout) rootView, appBarMain, btnNavSettings,
          buttonBrowseNoFiles, chatFilterBackgroundView, chatFilterTabs, conversationsRecyclerview,
          detailContainer, drawerLayout, leftPaneContainer, navStatusBarPadding,
          navigationDrawerContainer, navigationView, noFilesInstructionTextView,
          noFilesMainMessageTextview, noFilesMessageLayout, slidingPaneLayout, swipeRefreshLayout,
          toolbarMain);
    }
    // The message carries the full resource name, e.g. "com.zalvaza.im2sms:id/toolbar_main" if
    // the toolbar is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
