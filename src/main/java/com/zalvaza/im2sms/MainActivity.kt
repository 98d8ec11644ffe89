/*
 * Shows the list of chat exports found in a folder the user picks, and opens the selected chat
 * beside the list in landscape or in ChatDetailActivity in portrait. A scan runs on an IO
 * coroutine and turns each file into a ChatConversation. It matches each file to a ChatParser,
 * unzips it if needed, samples it to detect group chats and parses its latest message. Files whose
 * name and lastModified match an earlier entry reuse that entry, and the scan result goes to
 * ConversationListUpdater on the main thread. The list is filtered by platform from the drawer and
 * by chat type from the tabs in getCurrentFilteredList, then shown by applyFilterAndRefreshUI. The
 * selection, both filters, the loaded list and the orientation are saved with the instance state,
 * so onCreate can restore them and tell a rotation from a fresh start.
 */
package com.zalvaza.im2sms

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.content.edit
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.os.BundleCompat
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.documentfile.provider.DocumentFile
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.slidingpanelayout.widget.SlidingPaneLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.transition.Fade
import androidx.transition.TransitionManager
import com.zalvaza.im2sms.chat_import.ImportService
import com.zalvaza.im2sms.chat_preview.ChatConversation
import com.zalvaza.im2sms.chat_preview.ChatConversationAdapter
import com.zalvaza.im2sms.chat_preview.ChatDetailActivity
import com.zalvaza.im2sms.chat_preview.ChatDetailEmptyFragment
import com.zalvaza.im2sms.chat_preview.ChatDetailFragment
import com.zalvaza.im2sms.onboarding.OnboardingActivity
import com.zalvaza.im2sms.platform.ChatParser
import com.zalvaza.im2sms.platform.ChatParserFactory
import com.zalvaza.im2sms.util.ContactUtils
import com.zalvaza.im2sms.util.ShortcutUtils
import com.zalvaza.im2sms.util.ZipUtils
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * handleIntent matches the three actions. PREFS_NAME names the SharedPreferences file that
     * holds the chosen folder URI, the onboarding flag, the contacts-prompt opt-out and the user
     * display names read while building previews.
     */
    companion object {
        const val ACTION_OPEN_CHAT = "com.zalvaza.im2sms.ACTION_OPEN_CHAT"
        const val ACTION_SET_DISPLAY_NAME = "com.zalvaza.im2sms.ACTION_SET_DISPLAY_NAME"
        const val ACTION_BROWSE_FOLDER = "com.zalvaza.im2sms.ACTION_BROWSE_FOLDER"
        const val PREFS_NAME = "IM2SMS_Prefs"
        const val KEY_SELECTED_FOLDER_URI = "selected_folder_uri"
        const val KEY_DONT_SHOW_CONTACTS_PROMPT = "dont_show_contacts_prompt"
    }

    private lateinit var slidingPaneLayout: SlidingPaneLayout
    /**
     * Nullable and always reached through safe calls, so the back handler and the home button work
     * even when no drawer is found.
     */
    private var drawerLayout: DrawerLayout? = null
    private var conversationsRecyclerView: RecyclerView? = null
    private var conversationsAdapter: ChatConversationAdapter? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * The unfiltered result of the last scan. The scan keys it by id (the file name) to reuse
     * unchanged entries. It is saved and restored across recreation, so the list can show before a
     * new scan ends.
     */
    internal var allLoadedConversations: MutableList<ChatConversation> = mutableListOf()
    /**
     * Either "all" or a lowercase platform name. getCurrentFilteredList compares it with each
     * conversation's platform, lowercased.
     */
    private var currentPlatformFilter: String = "all"
    /**
     * The running scan. loadConversationsFromUri cancels it before starting a new one.
     */
    private var loadingJob: Job? = null
    private var noFilesMessageLayout: View? = null
    /**
     * The chat in the detail view. Null means nothing is selected, and in landscape that makes the
     * empty detail fragment show instead of a chat.
     */
    private var lastSelectedConversation: ChatConversation? = null

    /**
     * The entry order must match the order in which setupChatFilterTabs adds the tabs, because tab
     * positions and entry indexes are converted into each other.
     */
    enum class ChatFilter { ALL, GROUPS, INDIVIDUALS }
    private var currentChatFilter: ChatFilter = ChatFilter.ALL

    /**
     * Both launchers are created in initializeActivityLaunchers, which onCreate calls. Until then
     * they are null and the safe-call launches do nothing.
     */
    private var openDirectoryLauncherSAF: ActivityResultLauncher<Intent>? = null
    private var requestContactsPermissionLauncher: ActivityResultLauncher<Array<String>>? = null
    /**
     * The tree URI of the chosen folder, taken from prefs or from the picker result. Whether it is
     * null is passed to the empty detail fragment as the "folder chosen" flag.
     */
    private var currentFolderUri: Uri? = null
    private lateinit var chatFilterTabLayout: TabLayout
    /**
     * Set true when a scan starts. While it is true, the empty detail fragment is created without
     * instructions.
     */
    internal var isCurrentlyLoading: Boolean = false

    /**
     * Registered as a property initializer, so registration happens before the activity reaches
     * STARTED, which the Activity Result API requires. A RESULT_OK return clears the selection, so
     * a later rotation to landscape does not reopen that chat.
     */
    private val chatDetailLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            lastSelectedConversation = null
        }
    }

    /**
     * Settings asks for a new folder by returning RESULT_CODE_CHANGE_FOLDER. Any other result is
     * ignored.
     */
    private val settingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == SettingsActivity.RESULT_CODE_CHANGE_FOLDER) {
            promptForFolderSelection()
        }
    }

    /**
     * The order matters. The layout is set before any lookup, and launchers are registered during
     * onCreate. Saved filters are restored before the tabs and list are set up so they start in
     * the restored state, and the folder scan and contacts prompt come last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // From Android Q on, this turns off the scrim the system draws behind a translucent
        // navigation bar, so edge-to-edge content shows through.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        setContentView(R.layout.activity_main)

        // A notification or shortcut can ask to stop ImportService. This happens before the
        // onboarding check, so the service stops even if onboarding then takes over.
        if (intent.getBooleanExtra("STOP_IMPORT_SERVICE", false)) {
            stopService(Intent(this, ImportService::class.java))
        }

        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // New Users: Onboarding check
        if (!prefs.getBoolean("onboarding_completed", false)) {
            // First run: the activity hands off to onboarding and finishes, returning before any
            // view setup. The prefs flag is read again on the next launch.
            startActivity(Intent(this, OnboardingActivity::class.java))
            finish()
            return
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar_main)
        setSupportActionBar(toolbar)

        drawerLayout = findViewById(R.id.drawer_layout)
        slidingPaneLayout = findViewById(R.id.sliding_pane_layout)
        val navigationView: NavigationView = findViewById(R.id.navigation_view)
        val navigationDrawerContainer = findViewById<View>(R.id.navigation_drawer_container)
        val drawerHeaderRoot = findViewById<View>(R.id.drawer_header_root)

        val navStatusBarPadding: View? = findViewById(R.id.nav_status_bar_padding)
        // Runs on every inset dispatch and recomputes the drawer width and the paddings of the
        // drawer, header, menu and settings button for the current orientation and layout
        // direction. It returns the insets unchanged, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(navigationDrawerContainer) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())

            val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            val isRtl = v.layoutDirection == View.LAYOUT_DIRECTION_RTL
            
            // Ensure the drawer width is res-dependent
            val density = resources.displayMetrics.density
            val lpDrawer = v.layoutParams

            // The spacer view's height equals the status bar inset, so the drawer header starts
            // just below the status bar.
            navStatusBarPadding?.layoutParams?.height = systemBars.top
            navStatusBarPadding?.requestLayout()

            // The bottom padding equals the navigation bar inset, so the last drawer items stay
            // above the gesture or button bar.
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, systemBars.bottom)

            if (isLandscape) {
                // The larger of the system-bar and cutout insets on the start edge. For example, a
                // left cutout of 80px with no left system bar gives 80px in LTR.
                val sideInset = if (isRtl) maxOf(systemBars.right, displayCutout.right) else maxOf(systemBars.left, displayCutout.left)
                
                // In landscape the drawer takes half the screen width.
                // Posted so the parent has been laid out and has a non-zero width.
                // Posted because the parent's width is 0 before its first layout; the drawer is
                // then sized to half of it, e.g. 2400px wide gives 1200px. layoutParams are
                // reassigned only when the width differs, so repeated inset passes do not request
                // layout again and again.
                v.post {
                    val parentView = v.parent as? View
                    if (parentView != null && parentView.width > 0) {
                        val lp = v.layoutParams
                        val halfWidth = parentView.width / 2
                        if (lp.width != halfWidth) {
                            lp.width = halfWidth
                            v.layoutParams = lp
                        }
                    }
                }

                // Reset padding of the drawer so it sits flush against the cut/status bar in landscape
                v.setPadding(0, v.paddingTop, 0, v.paddingBottom)

                // Only the header's start side takes the inset, so the header text clears the
                // cutout while its end side stays flush.
                if (isRtl) {
                    // Apply padding to the header
                    drawerHeaderRoot?.setPadding(0, drawerHeaderRoot.paddingTop, sideInset, drawerHeaderRoot.paddingBottom)
                } else {
                    drawerHeaderRoot?.setPadding(sideInset, drawerHeaderRoot.paddingTop, 0, drawerHeaderRoot.paddingBottom)
                }

                // In LTR: sideInset is left. In RTL: sideInset is right.
                // 16dp breathing room on the inner side
                val breathingRoom = (16 * density).toInt()
                if (isRtl) {
                    // The start side takes the cutout inset and the end side takes the fixed
                    // breathing room. With density 2.75 that room is 44px.
                    navigationView.setPadding(breathingRoom, navigationView.paddingTop, sideInset, navigationView.paddingBottom)
                } else {
                    navigationView.setPadding(sideInset, navigationView.paddingTop, breathingRoom, navigationView.paddingBottom)
                }

                // Settings button padding
                val settingsBtn = findViewById<View>(R.id.btn_nav_settings)
                // The settings button keeps its 28dp start indent plus the cutout inset. With
                // density 2 and an 80px inset, the start padding is 56 + 80 = 136px. Its bottom
                // padding is set to 0.
                val settingsPaddingToMaintain = (28 * density).toInt()
                
                if (isRtl) {
                    settingsBtn?.setPadding(breathingRoom, settingsBtn.paddingTop, settingsPaddingToMaintain + sideInset, 0)
                } else {
                    settingsBtn?.setPadding(settingsPaddingToMaintain + sideInset, settingsBtn.paddingTop, breathingRoom, 0)
                }
            } else {
                // Portrait: fixed 360dp drawer plus the side inset
                if (isRtl) {
                    // In portrait the drawer is 360dp plus the start inset, and the same inset is
                    // added as padding. For example, density 3 and a 0px inset give a 1080px
                    // drawer, so the menu content keeps a full 360dp.
                    lpDrawer.width = (360 * density).toInt() + systemBars.right
                    v.setPadding(0, v.paddingTop, systemBars.right, v.paddingBottom)
                } else {
                    lpDrawer.width = (360 * density).toInt() + systemBars.left
                    v.setPadding(systemBars.left, v.paddingTop, 0, v.paddingBottom)
                }

                // The landscape branch sets these paddings, so this branch zeroes them. That way
                // every inset pass sets each side it uses.
                drawerHeaderRoot?.setPadding(0, drawerHeaderRoot.paddingTop, 0, drawerHeaderRoot.paddingBottom)
                navigationView.setPadding(0, navigationView.paddingTop, 0, navigationView.paddingBottom)
                
                val settingsBtn = findViewById<View>(R.id.btn_nav_settings)
                // This 28dp is the same value as the landscape start indent, here without an inset
                // or breathing room.
                val navRailMargin = (28 * density).toInt()
                if (isRtl) {
                    settingsBtn?.setPadding(0, settingsBtn.paddingTop, navRailMargin, 0)
                } else {
                    settingsBtn?.setPadding(navRailMargin, settingsBtn.paddingTop, 0, 0)
                }
            }

            // lpDrawer is reassigned in both orientations. In landscape its width was not changed
            // here, and the half-width is applied later by the posted block.
            v.layoutParams = lpDrawer
            insets
        }

        // Locked, so the pane cannot be swiped open or closed. Only closeDetailPane changes it.
        slidingPaneLayout.lockMode = SlidingPaneLayout.LOCK_MODE_LOCKED

        // Left-pane insets: landscape pads only the outer side and the bottom, while portrait pads
        // both sides, each taking the larger of the system-bar and cutout inset.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.left_pane_container)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            val isRtl = v.layoutDirection == View.LAYOUT_DIRECTION_RTL

            if (isLandscape) {
                // In landscape only the outer side of the left pane gets the inset padding
                // (the right side in RTL, the left side otherwise).
                if (isRtl) {
                    val navInsets = maxOf(systemBars.right, displayCutout.right)
                    v.setPadding(0, v.paddingTop, navInsets, systemBars.bottom)
                } else {
                    val navInsets = maxOf(systemBars.left, displayCutout.left)
                    v.setPadding(navInsets, v.paddingTop, 0, systemBars.bottom)
                }
            } else {
                val left = maxOf(systemBars.left, displayCutout.left)
                val right = maxOf(systemBars.right, displayCutout.right)
                v.setPadding(left, v.paddingTop, right, systemBars.bottom)
            }

            insets
        }

        // The detail container needs only the cutout and side insets in portrait. Its bottom
        // padding is set to 0 in landscape.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.detail_container)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

            if (isLandscape) {
                // In landscape the detail pane extends to the very edge of the window.
                v.setPadding(0, v.paddingTop, 0, 0)
            } else {
                // In portrait, pad it to respect the system bars and cutouts.
                val left = maxOf(systemBars.left, displayCutout.left)
                val right = maxOf(systemBars.right, displayCutout.right)
                v.setPadding(left, v.paddingTop, right, systemBars.bottom)
            }

            insets
        }

        // Clearing the tint lets each platform icon in the menu keep its own colors.
        navigationView.itemIconTintList = null
        // Must run before the saved-state block below, which walks the menu to re-check the item
        // for the restored platform filter.
        setupDynamicNavigationMenu(navigationView)

        initializeActivityLaunchers()

        if (savedInstanceState != null) {
            currentPlatformFilter = savedInstanceState.getString("current_platform_filter", "all")
            val filterName = savedInstanceState.getString("current_chat_filter", ChatFilter.ALL.name)
            // valueOf throws for an unknown name, so any unknown value falls back to ALL instead
            // of stopping startup.
            currentChatFilter = try {
                ChatFilter.valueOf(filterName)
            } catch (e: Exception) {
                ChatFilter.ALL
            }

            // A recreation puts back the list from the last scan, so rows can show at once without
            // waiting for the rescan started by loadSavedFolder.
            val savedConversations = BundleCompat.getParcelableArrayList(savedInstanceState, "all_loaded_conversations", ChatConversation::class.java)
            if (savedConversations != null) {
                allLoadedConversations.clear()
                allLoadedConversations.addAll(savedConversations)
            }
        }

        // Back closes the drawer first, then an open slideable detail pane. Otherwise the callback
        // disables itself and dispatches again, so the next enabled callback or the activity's
        // default back handling runs.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val drawer = drawerLayout
                if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START)
                } else if (slidingPaneLayout.isSlideable && slidingPaneLayout.isOpen) {
                    closeDetailPane()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        // Passing the toolbar lets the toggle draw and handle the hamburger icon itself. The arrow
        // drawable is tinted with the theme's colorOnSurface so it matches the toolbar text.
        val toggle = ActionBarDrawerToggle(
            this, drawerLayout, toolbar,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        toggle.isDrawerIndicatorEnabled = true
        val typedValue = android.util.TypedValue()
        theme.resolveAttribute(com.google.android.material.R.attr.colorOnSurface, typedValue, true)
        toggle.drawerArrowDrawable.color = typedValue.data
        drawerLayout?.addDrawerListener(toggle)
        toggle.syncState()

        navigationView.setNavigationItemSelectedListener(this)

        chatFilterTabLayout = findViewById(R.id.chat_filter_tabs)

        val appBarLayout = findViewById<AppBarLayout>(R.id.app_bar_main)
        // Tapping the app bar scrolls the list back to the top.
        appBarLayout.setOnClickListener {
            conversationsRecyclerView?.smoothScrollToPosition(0)
        }

        ViewCompat.setOnApplyWindowInsetsListener(appBarLayout) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val density = v.resources.displayMetrics.density
            val dpToPx = { dp: Int -> (dp * density).toInt() }
            
            // Top padding is the status bar inset minus 4dp.
            val topOffset = systemBars.top - dpToPx(4)
            
            // The top padding is the status bar inset minus 4dp, clamped at zero. For example, a
            // 96px inset at density 3 gives 96 - 12 = 84px, and a 0px inset gives -12, which
            // becomes 0.
            v.setPadding(v.paddingLeft, maxOf(0, topOffset), v.paddingRight, v.paddingBottom)
            insets
        }

        noFilesMessageLayout = findViewById(R.id.no_files_message_layout)
        // The browse button in the empty-state layout opens the same folder picker as the menu.
        findViewById<Button?>(R.id.button_browse_no_files)?.setOnClickListener { promptForFolderSelection() }

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        conversationsRecyclerView = findViewById(R.id.conversations_recyclerview)

        // canScrollVertically(-1) is false only when the list is at its very top, so the header
        // switches to its raised colors as soon as any row scrolls under it.
        conversationsRecyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // 0 is the top. We update the colors whenever we scroll even by 1 pixel.
                updateHeaderColors(recyclerView.canScrollVertically(-1))
            }
        })

        // The adapter must exist before applyFilterAndRefreshUI can submit a list, and the tabs
        // must exist before updateHeaderColors styles them.
        setupRecyclerView()
        setupSwipeRefreshLayout()
        setupChatFilterTabs()
        // The list always starts at the top, so the initial colors are the unscrolled ones.
        updateHeaderColors(false)

        // A recreation restores its own state, so the launch action is not run again.
        if (savedInstanceState == null) handleIntent(intent)

        // Called here without a conversation. The list click handler calls it again with the
        // chosen one.
        ShortcutUtils.updateRecentShortcuts(this)

        // Restored rows are shown without item animations so they do not animate in after a
        // rotation. The saved animator is put back on the next frame through post, so later list
        // changes animate again.
        if (allLoadedConversations.isNotEmpty()) {
            val currentAnimator = conversationsRecyclerView?.itemAnimator
            conversationsRecyclerView?.itemAnimator = null
            applyFilterAndRefreshUI()
            conversationsRecyclerView?.post { conversationsRecyclerView?.itemAnimator = currentAnimator }
        }

        // Gives -1 on a fresh start. After a recreation it holds the orientation saved by
        // onSaveInstanceState, so the code below can tell a rotation from a new launch.
        val previousOrientation = savedInstanceState?.getInt("previous_orientation", -1) ?: -1
        val currentOrientation = resources.configuration.orientation

        if (savedInstanceState != null) {
            // The cleared flag forces null even if a parcelable was read, so a selection cleared
            // before saving stays cleared.
            lastSelectedConversation = BundleCompat.getParcelable(savedInstanceState, "last_selected_conversation", ChatConversation::class.java)
            if (savedInstanceState.getBoolean("last_selected_conversation_cleared", false)) {
                lastSelectedConversation = null
            }

            // Re-checks the drawer item for the restored platform filter. Titles are compared in
            // lowercase, so a title "WhatsApp" matches the filter "whatsapp". The All item is
            // matched by id because its title is not a platform name.
            val menu = navigationView.menu
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                var platformName = item.title?.toString()?.lowercase()
                if (item.itemId == R.id.nav_filter_all) {
                    platformName = "all"
                }
                if (platformName == currentPlatformFilter) {
                    item.isChecked = true
                    break
                }
            }
        } else {
            // On a fresh start the All item is checked, matching the default "all" filter.
            navigationView.setCheckedItem(R.id.nav_filter_all)
        }

        when (currentOrientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                // show_last_selected asks to reopen the last selection. A notification is
                // recognised by either file extra, the text path or the source URI.
                val openLastSelected = intent.getBooleanExtra("show_last_selected", false)
                val chatFileUri = IntentCompat.getParcelableExtra(intent, "CHAT_FILE_URI", Uri::class.java)
                val isOpeningNotification = intent.getStringExtra("CHAT_FILE_PATH") != null || chatFileUri != null

                // In portrait, a selection carried over from landscape (previous_orientation is
                // landscape) or asked for by show_last_selected reopens as a separate activity. A
                // rotation passes isRotation so the switch has no animation. The open-chat action
                // has already been opened by handleIntent.
                if (lastSelectedConversation != null && (previousOrientation == Configuration.ORIENTATION_LANDSCAPE || openLastSelected)) {
                    startChatDetailActivity(lastSelectedConversation!!, isRotation = previousOrientation == Configuration.ORIENTATION_LANDSCAPE)
                    intent.removeExtra("show_last_selected")
                } else if (isOpeningNotification && previousOrientation == -1 && intent.action != ACTION_OPEN_CHAT) {
                    // Built only from the intent extras. The id is null, so no scanned entry can
                    // ever match it by id.
                    val conversation = ChatConversation(
                        id = null,
                        displayName = intent.getStringExtra("CHAT_DISPLAY_NAME"),
                        lastMessagePreview = "",
                        lastMessageTimestamp = 0L,
                        contactPhotoUri = null,
                        extractedTxtFilePath = intent.getStringExtra("CHAT_FILE_PATH"),
                        sourceFilePath = chatFileUri?.toString(),
                        platform = intent.getStringExtra("platform") ?: ""
                    )
                    lastSelectedConversation = conversation
                    startChatDetailActivity(conversation, isRotation = false)
                }
            }
            Configuration.ORIENTATION_LANDSCAPE -> {
                // In landscape the detail pane is filled from the intent or the restored
                // selection, or else shows the empty fragment.
                updateLandscapeDetailFromIntent(intent)
            }
        }

        // Runs last so that the filters, the restored list and the selection are already set when
        // the scan starts and the empty fragment is drawn.
        loadSavedFolder()
        checkAndShowContactsPermissionPopup()
    }

    /**
     * setIntent makes later reads of intent, such as removeExtra in the list click handler, see
     * this intent. In landscape the detail pane is also rebuilt from it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            updateLandscapeDetailFromIntent(intent)
        }
    }

    /**
     * Each action is handled once. An intent with any other action, or with none, does nothing
     * here.
     */
    private fun handleIntent(intent: Intent) {
        when (intent.action) {
            ACTION_SET_DISPLAY_NAME -> {
                startActivity(Intent(this, ManageDisplayNamesActivity::class.java))
            }
            ACTION_BROWSE_FOLDER -> {
                promptForFolderSelection()
            }
            ACTION_OPEN_CHAT -> {
                val chatDisplayName = intent.getStringExtra("CHAT_DISPLAY_NAME")
                val platform = intent.getStringExtra("platform")
                val chatFileUriString = intent.getStringExtra("CHAT_FILE_URI")
                val extractedTxtFilePath = intent.getStringExtra("CHAT_FILE_PATH")

                // Both the display name and the platform are required. Without either, the
                // open-chat action does nothing. The display name also serves as the id, and the
                // chat is treated as an individual chat whose photo is looked up by that name.
                if (chatDisplayName != null && platform != null) {
                    val conversation = ChatConversation(
                        id = chatDisplayName,
                        displayName = chatDisplayName,
                        lastMessagePreview = "",
                        lastMessageTimestamp = 0L,
                        iconResId = 0,
                        contactPhotoUri = ContactUtils.getContactPhotoUriByName(this, chatDisplayName),
                        extractedTxtFilePath = extractedTxtFilePath,
                        sourceFilePath = chatFileUriString,
                        isGroupChat = false,
                        platform = platform
                    )

                    lastSelectedConversation = conversation
                    // In landscape the detail fragment is filled from this same intent. In
                    // portrait a separate activity opens.
                    if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        updateLandscapeDetailFromIntent(intent)
                    } else {
                        startChatDetailActivity(conversation)
                    }
                }
            }
        }
    }

    /**
     * Each value comes from the intent extra if present, or else from lastSelectedConversation.
     * For example, an intent carrying only CHAT_DISPLAY_NAME reuses the selection's file path,
     * source URI, id and platform.
     */
    private fun updateLandscapeDetailFromIntent(intent: Intent) {
        val openLastSelected = intent.getBooleanExtra("show_last_selected", false)

        // With show_last_selected set but no selection, every value must come from the intent. A
        // chat fragment is created only if a display name is found.
        if (openLastSelected || lastSelectedConversation != null) {
            val conversation = lastSelectedConversation
            val extractedTxtFilePath = intent.getStringExtra("CHAT_FILE_PATH") ?: conversation?.extractedTxtFilePath
            val chatFileUriFromIntent = IntentCompat.getParcelableExtra(intent, "CHAT_FILE_URI", Uri::class.java)
            val chatFileUriFinal = chatFileUriFromIntent ?: conversation?.sourceFilePath?.let { Uri.parse(it) }
            val chatDisplayName = intent.getStringExtra("CHAT_DISPLAY_NAME") ?: conversation?.displayName
            val chatRawFileName = intent.getStringExtra("CHAT_RAW_FILENAME") ?: conversation?.id
            val chatPlatform = intent.getStringExtra("platform") ?: conversation?.platform ?: ""

            if (chatDisplayName != null) {
                val fragment = ChatDetailFragment.newInstance(
                    extractedTxtFilePath,
                    chatFileUriFinal?.toString(),
                    chatDisplayName,
                    chatPlatform,
                    chatRawFileName
                )
                // Committed synchronously so the chat appears before this call returns. State loss
                // is allowed because onNewIntent can run after state was saved.
                supportFragmentManager.beginTransaction().replace(R.id.detail_container, fragment).commitNowAllowingStateLoss()
                intent.removeExtra("show_last_selected")
            }
        } else {
            // With nothing selected, the empty fragment shows, and the showInstructions rule below
            // is the same one used in applyFilterAndRefreshUI.
            val filteredList = getCurrentFilteredList()
            // Instructions are hidden while loading. Otherwise they show when a single platform is
            // filtered or the filtered list is empty.
            val showInstructions = !isCurrentlyLoading && (currentPlatformFilter != "all" || filteredList.isEmpty())
            val fragment = ChatDetailEmptyFragment.newInstance(currentPlatformFilter, showInstructions, currentFolderUri != null)
            supportFragmentManager.beginTransaction().replace(R.id.detail_container, fragment).commitNowAllowingStateLoss()

            // Clear extra to avoid re-triggering logic if intent is reused
            intent.removeExtra("show_last_selected")
        }
    }

    /**
     * Only one file source is passed. If extractedTxtFilePath is set, putExtra returns the
     * non-null intent and the elvis branch is skipped, so CHAT_FILE_URI is added only when there
     * is no extracted file.
     */
    private fun startChatDetailActivity(conversation: ChatConversation, isRotation: Boolean = false) {
        val intent = Intent(this, ChatDetailActivity::class.java).apply {
            putExtra("CHAT_DISPLAY_NAME", conversation.displayName)
            putExtra("platform", conversation.platform)
            conversation.extractedTxtFilePath?.let { putExtra("CHAT_FILE_PATH", it) }
                ?: putExtra("CHAT_FILE_URI", conversation.sourceFilePath)
        }

        // A rotation launches with zero enter and exit animations, so the switch from the
        // landscape pane to the activity looks seamless.
        if (isRotation) {
            val options = ActivityOptionsCompat.makeCustomAnimation(this, 0, 0)
            chatDetailLauncher.launch(intent, options)
        } else {
            chatDetailLauncher.launch(intent)
        }
    }

    /**
     * The selection is cleared even if the pane was not open, so a later landscape layout shows
     * the empty detail view.
     */
    private fun closeDetailPane() {
        lastSelectedConversation = null
        if (slidingPaneLayout.isSlideable && slidingPaneLayout.isOpen) {
            slidingPaneLayout.closePane()
        }
    }

    /**
     * The home button closes the drawer, or else closes an open slideable detail pane. It is
     * always reported as handled, even when neither applies.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val drawer = drawerLayout
        if (item.itemId == android.R.id.home) {
            if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START)
            } else if (slidingPaneLayout.isSlideable && slidingPaneLayout.isOpen) {
                closeDetailPane()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Removes any old platform items that share the All item's group, then adds one checkable item
     * per available parser, ordered from 1 by parser position. The ids are generated, so
     * onNavigationItemSelected has to match items by title.
     */
    private fun setupDynamicNavigationMenu(navView: NavigationView) {
        val settingsButton = findViewById<View>(R.id.btn_nav_settings)
        settingsButton?.setOnClickListener {
            val intent = Intent(this, SettingsActivity::class.java)
            settingsLauncher.launch(intent)
            drawerLayout?.closeDrawer(GravityCompat.START)
        }

        val menu = navView.menu
        val allItem = menu.findItem(R.id.nav_filter_all)
        if (allItem != null) {
            val groupId = allItem.groupId
            val toRemove = mutableListOf<Int>()
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                if (item.itemId != R.id.nav_filter_all && item.groupId == groupId) {
                    toRemove.add(item.itemId)
                }
            }
            toRemove.forEach { menu.removeItem(it) }

            val parsers = ChatParserFactory.getAvailableParsers()
            parsers.forEachIndexed { index, parser ->
                val platformName = parser.platformName
                val itemId = View.generateViewId()
                val titleId = getPlatformTitleResId(platformName)
                // A parser without a title resource shows its raw platformName.
                val title = if (titleId != 0) getString(titleId) else platformName
                val iconResId = parser.getIconResId(this)
                
                // Sharing the All item's group lets the drawer treat All and the platforms as one
                // checkable set.
                val menuItem = menu.add(groupId, itemId, index + 1, title)
                if (iconResId != 0) {
                    menuItem.setIcon(iconResId)
                }
                menuItem.isCheckable = true
            }
        }
    }

    /**
     * A platform item is matched to a parser by comparing its title with the parser's platformName
     * or its localized title string. If no parser matches, the drawer closes and the filter is
     * left unchanged.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val platformName = if (item.itemId == R.id.nav_filter_all) {
            "all"
        } else {
            val parser = ChatParserFactory.getAvailableParsers().find { p ->
                val titleId = getPlatformTitleResId(p.platformName)
                p.platformName == item.title || (titleId != 0 && getString(titleId) == item.title)
            }
            // The filter is stored in lowercase to match how conversations store their platform.
            parser?.platformName?.lowercase() ?: run {
                drawerLayout?.closeDrawer(GravityCompat.START)
                return true
            }
        }
        
        currentPlatformFilter = platformName
        applyFilterAndRefreshUI()
        drawerLayout?.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Returns 0 when no parser exists for the name or the parser has no title resource, and
     * callers treat 0 as "no title".
     */
    private fun getPlatformTitleResId(platformName: String): Int {
        return ChatParserFactory.getParserByPlatform(platformName)?.getPlatformTitleResId() ?: 0
    }

    /**
     * A conversation must pass both filters. For example, "all" with GROUPS keeps every group
     * chat, while "telegram" with INDIVIDUALS keeps only Telegram chats that are not groups.
     */
    private fun getCurrentFilteredList(): List<ChatConversation> {
        return allLoadedConversations.filter { conversation ->
            val platformMatch = currentPlatformFilter == "all" || conversation.platform.lowercase() == currentPlatformFilter

            val chatTypeMatch = when (currentChatFilter) {
                ChatFilter.ALL -> true
                ChatFilter.GROUPS -> conversation.isGroupChat
                ChatFilter.INDIVIDUALS -> !conversation.isGroupChat
            }

            platformMatch && chatTypeMatch
        }
    }

    /**
     * Builds a fresh filtered list on each call from allLoadedConversations, fades the container
     * and submits a sorted copy to the adapter. It then updates the empty state and the landscape
     * detail fragment, and stops the refresh spinner.
     */
    internal fun applyFilterAndRefreshUI() {
        val listToDisplay = getCurrentFilteredList()
        
        // Animate changes in the list
        val parent = conversationsRecyclerView?.parent as? ViewGroup
        // The 200ms fade covers the switch between the list and the empty-state layout. It also
        // covers row changes.
        if (parent != null) {
            val transition = Fade()
            transition.duration = 200L
            TransitionManager.beginDelayedTransition(parent, transition)
        }

        // The order comes from ConversationNameComparator, which is given a
        // ConversationRecencyComparator.
        val comparator = ConversationNameComparator(ConversationRecencyComparator())
        // The callback runs once the adapter has applied the new list, and the scroll is posted so
        // it happens after that layout.
        conversationsAdapter?.submitList(listToDisplay.sortedWith(comparator)) {
            // Scroll to top once the list is updated.
            conversationsRecyclerView?.post {
                conversationsRecyclerView?.scrollToPosition(0)
            }
        }

        val hasFiles = listToDisplay.isNotEmpty()
        // The empty-state layout is used only in portrait. In landscape the list stays visible
        // even when empty, and the detail pane shows the instructions instead.
        if (!hasFiles && resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            conversationsRecyclerView?.visibility = View.GONE
            noFilesMessageLayout?.visibility = View.VISIBLE
            updateEmptyStateUI()
        } else {
            conversationsRecyclerView?.visibility = View.VISIBLE
            noFilesMessageLayout?.visibility = View.GONE
        }

        val currentOrientation = resources.configuration.orientation
        // The empty detail fragment replaces the pane only when nothing is selected, so an open
        // chat is not replaced when filters change.
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE && lastSelectedConversation == null) {
            val showInstructions = !isCurrentlyLoading && (currentPlatformFilter != "all" || listToDisplay.isEmpty())
            val fragment = ChatDetailEmptyFragment.newInstance(currentPlatformFilter, showInstructions, currentFolderUri != null)
            // The empty fragment is swapped in asynchronously, unlike the commitNow calls used for
            // chat selection. A scan can finish after the app went to the background, when state
            // has been saved, so the loss is allowed.
            supportFragmentManager.beginTransaction().replace(R.id.detail_container, fragment).commitAllowingStateLoss()
        }

        // Every refresh ends the swipe spinner, including the one called after a scan finishes.
        swipeRefreshLayout?.isRefreshing = false
    }

    /**
     * Called from the scan's IO coroutine for each new or changed file. It returns null when the
     * file has no name or no parser claims it, and such files are left out of the list.
     */
    private fun createConversationFromFileDocument(file: DocumentFile): ChatConversation? {
        val fileName = file.name ?: return null
        val parser = ChatParserFactory.getParserForFile(fileName) ?: return null

        val rawName = parser.getDerivedDisplayName(fileName)
        // Zip exports are unpacked to a temporary text file and parsed from there. Any other file
        // is parsed straight from its document URI.
        val isZip = fileName.lowercase().endsWith(".zip")

        val localResult: MessagePreviewResult
        var extractedPath: String? = null
        val extractedTxtFile: File?

        val excludeNames = if (!parser.isGroupChatFromFileName(fileName)) {
            // Only chats whose file name does not mark them as groups get the contact's known
            // identities, which are passed to the parser as the other party's names.
            ContactUtils.getAllContactIdentities(this, rawName)
        } else {
            emptySet<String>()
        }

        if (isZip) {
            extractedTxtFile = ZipUtils.extractZipToTemp(this, file.uri)
            if (extractedTxtFile != null) {
                extractedPath = extractedTxtFile.absolutePath
                localResult = extractMostRecentMessagePreview(extractedTxtFile, parser, excludeNames)
            } else {
                // If extraction fails, the preview is the media-file label with no timestamp.
                // extractedPath stays null, so detail screens fall back to the source URI.
                localResult = MessagePreviewResult(getString(R.string.media_file), null)
            }
        } else {
            localResult = extractMostRecentMessagePreview(file.uri, parser, excludeNames)
        }

        // A chat counts as a group if either the sampled content or the file name says so. The
        // content check can find groups that the file name does not mark.
        val isGroup = localResult.isGroupChat || parser.isGroupChatFromFileName(fileName)
        val icon = parser.getIconResId(this)
        // Individual chats take the contact's resolved name, or else the raw derived name, plus a
        // photo. Groups keep the raw name and no photo.
        val (displayName, contactPhotoUri) = if (!isGroup) {
            (ContactUtils.resolveDisplayName(this, rawName) ?: rawName) to ContactUtils.getContactPhotoUriByName(this, rawName)
        } else {
            rawName to null
        }

        val preview = localResult.previewText
        // With no parsed message timestamp, the file's lastModified is used, so such files still
        // sort by date.
        val timestamp = localResult.timestampMillis ?: file.lastModified()

        // The id is the file name, which the next scan uses to find this entry again. lastModified
        // is kept so an unchanged file can be reused.
        return ChatConversation(
            id = fileName,
            displayName = displayName,
            lastMessagePreview = preview,
            lastMessageTimestamp = timestamp,
            iconResId = if (icon == 0) R.drawable.ic_menu_show_all else icon,
            extractedTxtFilePath = extractedPath,
            contactPhotoUri = contactPhotoUri,
            sourceFilePath = file.uri.toString(),
            isGroupChat = isGroup,
            platform = parser.platformName.lowercase(),
            lastModified = file.lastModified()
        )
    }

    /**
     * The preview of a file's latest message. A null timestampMillis means no message was parsed,
     * and isGroupChat defaults to false, which includes the error results.
     */
    class MessagePreviewResult(
        val previewText: String,
        var timestampMillis: Long?,
        val isGroupChat: Boolean = false
    )

    /**
     * Opens the URI twice: once for a sample used to detect groups, and once for a full parse
     * asking for one latest message. Any exception gives the error preview with no timestamp and a
     * non-group flag.
     */
    private fun extractMostRecentMessagePreview(
        uri: Uri,
        parser: ChatParser,
        otherPartyNames: Set<String>
    ): MessagePreviewResult {
        return try {
            val fileContentSample = readSampleFromUri(uri)
            val isGroup = parser.isGroupChat(fileContentSample)

            val sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val userDisplayNames = mutableSetOf<String>()
            // The saved name set and the single saved name are merged without case-insensitive
            // duplicates. For example, {"Me"} plus "me" stays {"Me"}, and a blank single name is
            // skipped.
            sharedPrefs.getStringSet("user_display_names", emptySet())?.forEach { name ->
                if (userDisplayNames.none { it.equals(name, ignoreCase = true) }) {
                    userDisplayNames.add(name)
                }
            }
            val singleName = sharedPrefs.getString("user_display_name", "") ?: ""
            if (singleName.isNotBlank()) {
                if (userDisplayNames.none { it.equals(singleName, ignoreCase = true) }) {
                    userDisplayNames.add(singleName)
                }
            }

            // A null stream gives an empty preview that still carries the sampled group flag.
            contentResolver.openInputStream(uri)?.use { messageStream ->
                val messages = parser.parseLatestMessages(
                    messageStream, 1, emptyMap(), userDisplayNames, otherPartyNames
                )
                if (messages.isNotEmpty()) {
                    val lastMessage = messages.last()
                    MessagePreviewResult(lastMessage.content, lastMessage.timestamp, isGroup)
                } else {
                    MessagePreviewResult("", null, isGroup)
                }
            } ?: MessagePreviewResult("", null, isGroup)
        } catch (e: Exception) {
            MessagePreviewResult(getString(R.string.error_reading_preview), null)
        }
    }

    /**
     * Works like the URI version, but reads an extracted temp file and returns from inside the try
     * block.
     */
    private fun extractMostRecentMessagePreview(
        file: File,
        parser: ChatParser,
        otherPartyNames: Set<String>
    ): MessagePreviewResult {
        try {
            val fileContentSample = readSampleFromFile(file)
            val isGroup = parser.isGroupChat(fileContentSample)

            val sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val userDisplayNames = mutableSetOf<String>()
            sharedPrefs.getStringSet("user_display_names", emptySet())?.forEach { name ->
                if (userDisplayNames.none { it.equals(name, ignoreCase = true) }) {
                    userDisplayNames.add(name)
                }
            }
            val singleName = sharedPrefs.getString("user_display_name", "") ?: ""
            if (singleName.isNotBlank()) {
                if (userDisplayNames.none { it.equals(singleName, ignoreCase = true) }) {
                    userDisplayNames.add(singleName)
                }
            }

            // Only the last message is used, even though the parser returns a list.
            return file.inputStream().use { stream ->
                val messages = parser.parseLatestMessages(
                    stream, 1, emptyMap(), userDisplayNames, otherPartyNames
                )
                if (messages.isNotEmpty()) {
                    val lastMessage = messages.last()
                    MessagePreviewResult(lastMessage.content, lastMessage.timestamp, isGroup)
                } else {
                    MessagePreviewResult("", null, isGroup)
                }
            }
        } catch (e: Exception) {
            return MessagePreviewResult(getString(R.string.error_reading_preview), null)
        }
    }

    /**
     * Returns up to the first 100 lines, each ending in "\n". An empty file, a null stream or any
     * read error gives an empty string.
     */
    private fun readSampleFromUri(uri: Uri): String {
        return try {
            contentResolver.openInputStream(uri)?.use { inputStream ->
                val reader = inputStream.bufferedReader()
                val sb = StringBuilder()
                // Read up to the first 100 lines as a sample.
                for (i in 0 until 100) {
                    val line = reader.readLine() ?: break
                    sb.append(line).append("\n")
                }
                sb.toString()
            } ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Same 100-line sample as readSampleFromUri, read from a local file. Any exception gives an
     * empty string.
     */
    private fun readSampleFromFile(file: File): String {
        return try {
            file.inputStream().bufferedReader().use { reader ->
                val sb = StringBuilder()
                for (i in 0 until 100) {
                    val line = reader.readLine() ?: break
                    sb.append(line).append("\n")
                }
                sb.toString()
            }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Cancels any earlier scan, marks loading, and shows the spinner only when asked. In landscape
     * with nothing selected, it swaps in an empty detail fragment without instructions before the
     * scan runs.
     */
    private fun loadConversationsFromUri(directoryUri: Uri, showLoadingIndicator: Boolean) {
        loadingJob?.cancel()
        isCurrentlyLoading = true
        if (showLoadingIndicator) {
            swipeRefreshLayout?.isRefreshing = true
        }

        val currentOrientation = resources.configuration.orientation
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE && lastSelectedConversation == null) {
            // While a scan runs, landscape with nothing selected shows the empty detail fragment
            // without instructions.
            val emptyFragment = ChatDetailEmptyFragment.newInstance(currentPlatformFilter, false, currentFolderUri != null)
            // A plain commit, unlike the other replacements. It is queued rather than run at once.
            supportFragmentManager.beginTransaction().replace(R.id.detail_container, emptyFragment).commit()
        }

        // Listing, unzipping and parsing all run on the IO dispatcher, and only the final update
        // goes back to the main thread.
        loadingJob = lifecycleScope.launch(Dispatchers.IO) {
            val directory = DocumentFile.fromTreeUri(this@MainActivity, directoryUri)
            // A null DocumentFile gives an empty array, so the updater receives an empty list.
            val files = directory?.listFiles() ?: emptyArray()
            // Keyed by file name. If ids repeat, the last entry wins.
            val currentConversationsMap = allLoadedConversations.associateBy { it.id }
            val processedConversations = mutableListOf<ChatConversation>()

            for (file in files) {
                val fileName = file.name
                // Directories, unnamed entries and dot-files are skipped.
                if (file.isFile && fileName != null && !fileName.startsWith(".")) {
                    val existing = currentConversationsMap[fileName]
                    // A file whose lastModified equals the stored value is reused without
                    // unzipping or parsing. For example, an unchanged export keeps its old entry,
                    // while an edited one is rebuilt.
                    if (existing != null && existing.lastModified == file.lastModified()) {
                        processedConversations.add(existing)
                    } else {
                        val newConversation = createConversationFromFileDocument(file)
                        if (newConversation != null) {
                            processedConversations.add(newConversation)
                        }
                    }
                }
            }
            withContext(Dispatchers.Main) {
                // Runs on the main thread with every processed conversation from this scan, in
                // folder listing order.
                ConversationListUpdater(this@MainActivity, processedConversations).run()
            }
        }
    }

    /**
     * A click stores the selection and removes show_last_selected from the activity intent, so a
     * later pass does not treat it as a request again. It also updates the recent shortcuts with
     * this conversation.
     */
    private fun setupRecyclerView() {
        conversationsAdapter = ChatConversationAdapter { conversation ->
            lastSelectedConversation = conversation
            intent.removeExtra("show_last_selected")

            ShortcutUtils.updateRecentShortcuts(this, conversation)

            val currentOrientation = resources.configuration.orientation
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                // fileUri is passed only when there is no extracted path, so the fragment gets
                // exactly one source.
                val fragment = ChatDetailFragment.newInstance(
                    filePath = conversation.extractedTxtFilePath,
                    fileUri = if (conversation.extractedTxtFilePath == null) conversation.sourceFilePath else null,
                    displayName = conversation.displayName,
                    platform = conversation.platform,
                    rawFileName = conversation.id
                )
                supportFragmentManager.beginTransaction().replace(R.id.detail_container, fragment).commitNowAllowingStateLoss()
            } else {
                startChatDetailActivity(conversation)
            }
        }
        conversationsRecyclerView?.layoutManager = LinearLayoutManager(this)
        conversationsRecyclerView?.adapter = conversationsAdapter
        // Reusing the same view holder for updates makes row changes animate in place.
        conversationsRecyclerView?.itemAnimator = object : DefaultItemAnimator() {
            override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean = true
        }
    }

    /**
     * A swipe reloads only when a folder is known, and no spinner flag is set here because the
     * layout turns its own spinner on.
     */
    private fun setupSwipeRefreshLayout() {
        swipeRefreshLayout?.setOnRefreshListener {
            currentFolderUri?.let { loadConversationsFromUri(it, true) }
        }
    }

    private fun setupChatFilterTabs() {
        chatFilterTabLayout.addTab(chatFilterTabLayout.newTab().setText(R.string.filter_all_chats))
        chatFilterTabLayout.addTab(chatFilterTabLayout.newTab().setText(R.string.filter_groups))
        chatFilterTabLayout.addTab(chatFilterTabLayout.newTab().setText(R.string.filter_individuals))

        // Set initial selection based on currentChatFilter
        val filterIndex = ChatFilter.entries.indexOf(currentChatFilter)
        // Selecting before the listener is attached keeps the restored filter from triggering an
        // extra refresh.
        if (filterIndex >= 0 && filterIndex < chatFilterTabLayout.tabCount) {
            chatFilterTabLayout.getTabAt(filterIndex)?.select()
        }

        chatFilterTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab is treated as position 0, which is ALL.
                currentChatFilter = ChatFilter.entries[tab?.position ?: 0]
                applyFilterAndRefreshUI()
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                // Tapping the current tab again scrolls the list to the top instead of
                // refiltering.
                conversationsRecyclerView?.smoothScrollToPosition(0)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
        })
    }

    /**
     * A saved folder is scanned only while its read grant is still persisted. The spinner shows
     * only when no restored list exists, so a recreation with rows already shown refreshes
     * quietly.
     */
    private fun loadSavedFolder() {
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val savedUriString = prefs.getString(KEY_SELECTED_FOLDER_URI, null)

        if (savedUriString != null) {
            val uri = Uri.parse(savedUriString)
            currentFolderUri = uri

            if (hasPersistedUriPermissions(uri)) {
                val hadNoFiles = allLoadedConversations.isEmpty()
                loadConversationsFromUri(uri, hadNoFiles)
            } else {
                // A saved URI whose grant was revoked is still kept in currentFolderUri, and the
                // UI is refreshed with the current filters.
                updateUIForNoFolderSelected()
            }
        } else {
            updateUIForNoFolderSelected()
        }
    }

    /**
     * No scan runs, so the refresh shows whatever list is loaded, or the empty state.
     */
    private fun updateUIForNoFolderSelected() {
        applyFilterAndRefreshUI()
    }

    private fun hasPersistedUriPermissions(uri: Uri?): Boolean {
        if (uri == null) return false
        // Matches on an exact URI with read access among the grants the app holds across restarts.
        return contentResolver.persistedUriPermissions.any { it.uri == uri && it.isReadPermission }
    }

    internal fun promptForFolderSelection() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        // Does nothing if the launcher is not registered yet.
        openDirectoryLauncherSAF?.launch(intent)
    }

    private fun saveFolderUri(uri: Uri?) {
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
            // SharedPreferences treats a null string value as removing the key.
            putString(KEY_SELECTED_FOLDER_URI, uri?.toString())
        }
    }

    private fun initializeActivityLaunchers() {
        // The picker result takes a persistable read grant, so the folder stays readable after
        // restarts, as hasPersistedUriPermissions checks. It then saves the URI and rescans with
        // the spinner.
        openDirectoryLauncherSAF = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                result.data?.data?.also { uri ->
                    contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    saveFolderUri(uri)
                    currentFolderUri = uri
                    loadConversationsFromUri(uri, true)
                }
            }
        }

        // Once both contact permissions are granted, the folder is rescanned without a spinner so
        // that names and photos can be resolved. If either permission is denied, nothing happens.
        requestContactsPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            if (permissions.values.all { it }) {
                refreshConversationsData()
            }
        }
    }

    private fun refreshConversationsData() {
        currentFolderUri?.let { loadConversationsFromUri(it, false) }
    }

    private fun updateEmptyStateUI() {
        val noFilesLayout = noFilesMessageLayout ?: return
        // Stops quietly if the layout or either text view is missing.
        val mainMessageTextView = noFilesLayout.findViewById<TextView>(R.id.no_files_main_message_textview) ?: return
        val instructionTextView = noFilesLayout.findViewById<TextView>(R.id.no_files_instruction_text_view) ?: return

        // With the "all" filter, the message depends on whether a readable folder is saved. With a
        // platform filter, the parser's own instructions are shown, or the no-folder message if it
        // has none.
        val (mainMessageText, instructionText) = if (currentPlatformFilter == "all") {
            if (hasPersistedUriPermissions(currentFolderUri)) {
                getString(R.string.no_relevant_files_found_title) to getString(R.string.no_relevant_files_found_instructions)
            } else {
                getString(R.string.no_source_folder_selected) to getString(R.string.select_folder)
            }
        } else {
            val parser = ChatParserFactory.getParserByPlatform(currentPlatformFilter)
            val message = if (parser != null && parser.getPlatformInstructionsResId() != 0) {
                getString(parser.getPlatformInstructionsResId())
            } else {
                getString(R.string.no_source_folder_selected)
            }
            message to getString(R.string.select_folder)
        }

        mainMessageTextView.text = mainMessageText
        instructionTextView.text = instructionText
        
        // The app icon is used for "all" or when no parser is found. A platform filter shows its
        // parser's icon.
        val iconResId = if (currentPlatformFilter == "all") {
            R.drawable.ic_launcher_foreground
        } else {
            ChatParserFactory.getParserByPlatform(currentPlatformFilter)?.getIconResId(this) ?: R.drawable.ic_launcher_foreground
        }
        
        // mutate gives this drawable its own state, so the tint does not change other uses of the
        // same resource.
        val icon = ContextCompat.getDrawable(this, iconResId)?.mutate()
        if (icon != null) {
            val typedValue = android.util.TypedValue()
            theme.resolveAttribute(android.R.attr.textColorSecondary, typedValue, true)
            // Uses the resolved resource id, so the attribute must point to a color resource
            // rather than an inline value.
            val color = ContextCompat.getColor(this, typedValue.resourceId)
            DrawableCompat.setTint(icon, color)
            mainMessageTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, icon, null, null)
        }
    }

    /**
     * Called on every scroll event and at startup. It colors the app bar and tab strip and sets
     * the system bar icon style, the toolbar content color and the tab colors and backgrounds.
     */
    private fun updateHeaderColors(isScrolled: Boolean) {
        val typedValue = android.util.TypedValue()
        val nightModeFlags = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        val isNight = nightModeFlags == Configuration.UI_MODE_NIGHT_YES

        // 1. Set backgrounds: secondary container when scrolled, surface otherwise.
        val containerColorAttr = if (isScrolled) {
            // The same container color is applied to both the app bar and the tab strip behind it,
            // so they read as one surface.
            com.google.android.material.R.attr.colorSecondaryContainer
        } else {
            com.google.android.material.R.attr.colorSurface
        }
        theme.resolveAttribute(containerColorAttr, typedValue, true)
        val containerColor = typedValue.data

        val appBarLayout = findViewById<AppBarLayout>(R.id.app_bar_main)
        val tabFilterBackgroundView = findViewById<View>(R.id.chat_filter_background_view)
        
        appBarLayout?.background = ColorDrawable(containerColor)
        appBarLayout?.backgroundTintList = null // Ensure no tint interferes
        
        // A 4dp elevation appears only while the list is scrolled, and is converted with the
        // display density.
        appBarLayout?.elevation = if (isScrolled) 4 * resources.displayMetrics.density else 0f

        tabFilterBackgroundView?.background = ColorDrawable(containerColor)
        tabFilterBackgroundView?.backgroundTintList = null

        // 2. Status and navigation bar icon appearance
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        // Dark icons are used in light mode and light icons in night mode, regardless of scroll
        // position.
        windowInsetsController.isAppearanceLightStatusBars = !isNight
        windowInsetsController.isAppearanceLightNavigationBars = !isNight

        // 3. Set Text and Icons Contrast
        val onSurfaceAttr = if (isScrolled && !isNight) {
            // If scrolled in light mode, containerColorAttr is SecondaryContainer 
            // so we should use OnSecondaryContainer for text.
            com.google.android.material.R.attr.colorOnSecondaryContainer
        } else {
            com.google.android.material.R.attr.colorOnSurface
        }
        theme.resolveAttribute(onSurfaceAttr, typedValue, true)
        val contentColor = typedValue.data

        val toolbar = findViewById<Toolbar>(R.id.toolbar_main)
        toolbar?.setTitleTextColor(contentColor)
        toolbar?.navigationIcon?.setTint(contentColor)

        // 4. Update individual tab backgrounds to match new container color
        val tabSelectorRes = if (isScrolled) R.drawable.tab_filter_background_selector_inverted else R.drawable.tab_filter_background_selector

        // Tab text colors: white/black when selected, onSurfaceVariant otherwise
        val selectedTabColor = if (isNight) Color.WHITE else Color.BLACK
        // Unselected tabs use colorOnSurfaceVariant, and the selected tab uses plain white in
        // night mode or black in light mode.
        theme.resolveAttribute(com.google.android.material.R.attr.colorOnSurfaceVariant, typedValue, true)
        val unselectedTabColor = typedValue.data
        chatFilterTabLayout.setTabTextColors(unselectedTabColor, selectedTabColor)
        val selector = ContextCompat.getDrawable(this, tabSelectorRes)
        for (i in 0 until chatFilterTabLayout.tabCount) {
            val tab = chatFilterTabLayout.getTabAt(i)
            // Each tab gets its own drawable from the shared constant state, so one tab's selected
            // state does not show on the others.
            tab?.view?.background = selector?.constantState?.newDrawable()
        }
    }

    private fun checkContactsPermission(): Boolean {
        val hasRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
        val hasWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED
        // Both read and write contact permissions are needed. Either one alone counts as not
        // granted.
        return hasRead && hasWrite
    }

    /**
     * Returns early when both contact permissions are held or the user opted out. Otherwise it
     * shows a dialog whose checkbox saves the opt-out from either button.
     */
    private fun checkAndShowContactsPermissionPopup() {
        if (checkContactsPermission()) return

        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_DONT_SHOW_CONTACTS_PROMPT, false)) return

        val dialogView = layoutInflater.inflate(R.layout.dialog_contacts_permission, null)
        val checkbox = dialogView.findViewById<com.google.android.material.checkbox.MaterialCheckBox>(R.id.checkbox_dont_show_again)

        com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.permissions_contacts_section_title))
            .setMessage(getString(R.string.permissions_contacts_explanation))
            .setView(dialogView)
            .setPositiveButton(getString(R.string.grant)) { _, _ ->
                if (checkbox.isChecked) {
                    // The opt-out is saved before the permission request, so it holds whatever the
                    // user answers.
                    prefs.edit { putBoolean(KEY_DONT_SHOW_CONTACTS_PROMPT, true) }
                }
                requestContactsPermissionLauncher?.launch(
                    arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
                )
            }
            .setNegativeButton(getString(R.string.close)) { _, _ ->
                 if (checkbox.isChecked) {
                    // Closing with the box checked also stops future prompts.
                    prefs.edit { putBoolean(KEY_DONT_SHOW_CONTACTS_PROMPT, true) }
                }
            }
            .show()
    }

    /**
     * Stores the selection with a cleared flag, both filters, the current orientation (read back
     * as previous_orientation) and a copy of the whole loaded list for the next onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("last_selected_conversation", lastSelectedConversation)
        outState.putBoolean("last_selected_conversation_cleared", lastSelectedConversation == null)
        outState.putString("current_platform_filter", currentPlatformFilter)
        outState.putString("current_chat_filter", currentChatFilter.name)
        outState.putInt("previous_orientation", resources.configuration.orientation)
        outState.putParcelableArrayList("all_loaded_conversations", ArrayList(allLoadedConversations))
    }
}
