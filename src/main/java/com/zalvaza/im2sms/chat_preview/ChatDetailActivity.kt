/*
 * Shows a preview of an exported chat for the platform named in the "platform" extra, and lets the
 * user pass the parsed messages on to the contact-selection import step. onCreate picks a
 * ChatParser, binds the views and builds the MessageAdapter, and then handleIntentData reads the
 * extras and starts a coroutine load from a file path or a content URI. loadMessagesFromUri reads
 * and parses on the IO dispatcher, submits the display items and reveals the list already scrolled
 * to the bottom. The user's own display names are stored in the "IM2SMS_Prefs" SharedPreferences
 * under a set key and an older single-name key. onResume and the name dialog push these names into
 * the adapter and reload the chat when they change, while landscape orientation sends the user
 * back to MainActivity with the same extras.
 */
package com.zalvaza.im2sms.chat_preview

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvaza.im2sms.MainActivity
import com.zalvaza.im2sms.R
import com.zalvaza.im2sms.chat_import.SelectContactActivity
import com.zalvaza.im2sms.platform.ChatMessage
import com.zalvaza.im2sms.platform.ChatParser
import com.zalvaza.im2sms.platform.ChatParserFactory
import com.zalvaza.im2sms.util.ChatDataHolder
import com.zalvaza.im2sms.util.Log
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import de.hdodenhof.circleimageview.CircleImageView
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ChatDetailActivity : AppCompatActivity() {

    /**
     * Intent extra keys this activity reads. redirectToMain copies every extra onward, so
     * MainActivity receives the same keys.
     */
    companion object {
        const val EXTRA_CHAT_FILE_PATH = "CHAT_FILE_PATH"
        const val EXTRA_CHAT_FILE_URI = "CHAT_FILE_URI"
        const val EXTRA_CHAT_DISPLAY_NAME = "CHAT_DISPLAY_NAME"
        const val EXTRA_CHAT_RAW_FILENAME = "CHAT_RAW_FILENAME"
        const val EXTRA_CHAT_DIRECTORY = "chat_file_path"
    }

    private var platform: String? = null

    /**
     * Set by the scroll listener and by scrollToBottom. It is true while the last or
     * second-to-last item is visible.
     */
    private var isScrolledToBottom = true
    /**
     * Saved in onSaveInstanceState so the display-name dialog can be shown again after the
     * activity is recreated.
     */
    private var isNamesDialogOpen = false
    /**
     * Replaced only after a non-empty parse in loadMessagesFromUri. handleImport hands this list
     * to the import step, and the name dialog checks senders against it.
     */
    var currentMessages: List<ChatMessage> = emptyList()
    lateinit var messageAdapter: MessageAdapter
    var currentChatName: String? = null
    var currentRawFileName: String? = null
    var isGroupChat: Boolean = false

    lateinit var parser: ChatParser

    lateinit var messagesRecyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyTextView: android.widget.TextView
    private lateinit var contactPhotoCircular: CircleImageView
    private lateinit var contactPhotoSquare: ImageView
    private lateinit var toolbarTitle: android.widget.TextView
    private lateinit var toolbarSubtitle: android.widget.TextView
    lateinit var importButton: MaterialButton
    private lateinit var scrollToBottomFab: FloatingActionButton
    /**
     * Assigned in this class only by the dialog's save handler. onResume compares the freshly read
     * names against it to decide whether to reload.
     */
    var lastLoadedSelfNames = emptySet<String>()

    private lateinit var toolbarInfoContainer: View
    private lateinit var contactPhotoContainer: View

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is drawn behind the system bars, so the inset listeners below must add the
        // padding and margins themselves.
        enableEdgeToEdge()

        // Disable the contrast scrim for the navigation bar pill (Android Q / API 29+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        // Prevent landscape: redirect to MainActivity in landscape mode
        if (resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            // This runs before setContentView, so no views are bound when the activity finishes in
            // landscape.
            redirectToMain()
            finish()
            return
        }

        setContentView(R.layout.individual_chat)

        platform = intent.getStringExtra("platform")
        // The parser must exist before setupViews, which reads parser.platformName. A missing
        // or unknown platform extra finishes here, and the return leaves onCreate before any view
        // is bound.
        parser = platform?.let { ChatParserFactory.getParserByPlatform(it) } ?: run {
            Toast.makeText(this, "Parser not found for $platform", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        setupViews()
        setupRecyclerView()
        handleIntentData()

        // Inset handling for the AppBar to prevent overlap with status bar
        val appBar = findViewById<com.google.android.material.appbar.AppBarLayout>(R.id.app_bar_layout_chat_detail)
        // Pads the app bar by the status-bar height so the toolbar content sits below it.
        ViewCompat.setOnApplyWindowInsetsListener(appBar) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(top = systemBars.top)
            insets
        }

        // Inset handling for the root layout (handling navigation bar at the bottom)
        val root = findViewById<View>(R.id.chat_detail_root)
        val recycler = findViewById<RecyclerView>(R.id.messages_recyclerview)
        val importBtn = findViewById<View>(R.id.btn_import_chat)
        val fab = findViewById<View>(R.id.fab_scroll_to_bottom)
        
        // One listener handles the list, the import button and the FAB together so that they all
        // agree on the bottom inset. For example, with density 2.75 and a 66px navigation bar,
        // fixedPadding is 352, so the list gets 418px of bottom padding, the import button a
        // 44+66=110px margin and the FAB a 352+66=418px margin.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            val density = resources.displayMetrics.density
            
            // Left/Right for landscape notch/punch-hole
            root.updatePadding(
                left = max(systemBars.left, displayCutout.left), 
                right = max(systemBars.right, displayCutout.right)
            )
            
            // Fixed RecyclerView bottom padding to accommodate the floating buttons at the bottom
            val fixedPadding = (128 * density).toInt()
            recycler.updatePadding(bottom = systemBars.bottom + fixedPadding)
            
            // Handle FABs bottom margin
            (importBtn.layoutParams as ViewGroup.MarginLayoutParams).apply {
                bottomMargin = (16 * density).toInt() + systemBars.bottom
                importBtn.layoutParams = this
            }
            (fab.layoutParams as ViewGroup.MarginLayoutParams).apply {
                bottomMargin = fixedPadding + systemBars.bottom
                fab.layoutParams = this
            }
            
            insets
        }

        // Sets the at-top colours before any scroll event arrives. The scroll listener switches
        // them afterwards.
        updateHeaderColors(false)


        // Restore dialog state and re-show it if open
        if (savedInstanceState != null) {
            // The dialog is rebuilt from scratch, so any text the user had typed into it is not
            // carried over.
            isNamesDialogOpen = savedInstanceState.getBoolean("is_names_dialog_open", false)
            if (isNamesDialogOpen) {
                showSetDisplayNameDialog()
            }
        }

        // Leaving by back always reports RESULT_OK to the caller before finishing.
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                setResult(android.app.Activity.RESULT_OK)
                finish()
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // Refresh names from SharedPreferences
        val prefs = getSharedPreferences("IM2SMS_Prefs", android.content.Context.MODE_PRIVATE)
        // The set is copied because an instance returned by getStringSet must not be modified. The
        // legacy single name is added only if no entry already matches it ignoring case.
        val namesSet = prefs.getStringSet("user_display_names", emptySet())?.toMutableSet() ?: mutableSetOf()
        prefs.getString("user_display_name", "")?.let {
            if (it.isNotBlank() && namesSet.none { n -> n.equals(it, ignoreCase = true) }) {
                namesSet.add(it)
            }
        }

        // Only reload if names changed
        if (namesSet != lastLoadedSelfNames) {
            messageAdapter.setSelfNames(namesSet)

            // Reload the messages
            val filePath = intent.getStringExtra(EXTRA_CHAT_FILE_PATH)
            if (filePath != null) {
                loadMessagesFromFile(filePath)
            } else {
                // The URI may have come as a String or as a Parcelable extra.
                val uriString = intent.getStringExtra(EXTRA_CHAT_FILE_URI)
                    ?: androidx.core.content.IntentCompat.getParcelableExtra(intent, EXTRA_CHAT_FILE_URI, Uri::class.java)?.toString()
                if (uriString != null) {
                    val fileUri = Uri.parse(uriString)
                    loadMessagesFromUri(fileUri)
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: android.os.Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("is_names_dialog_open", isNamesDialogOpen)
    }

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        // Redirect back to MainActivity when rotating to landscape
        if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            redirectToMain()
            // The finish is posted so that the MainActivity start is issued first.
            // finishAfterRotation skips the call when a finish is already under way.
            messagesRecyclerView.post { finishAfterRotation() }
        }
    }

    private fun finishAfterRotation() {
        if (!isFinishing) finish()
    }

    private fun redirectToMain() {
        val mainIntent = Intent(this, MainActivity::class.java).apply {
            // SINGLE_TOP with REORDER_TO_FRONT brings an existing MainActivity forward instead of
            // stacking a new one, and NO_ANIMATION plus the 0,0 custom animation remove the
            // transition.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION
            putExtra("show_last_selected", true)
            putExtras(intent) // Pass through chat file info
        }
        val options = androidx.core.app.ActivityOptionsCompat.makeCustomAnimation(this, 0, 0)
        startActivity(mainIntent, options.toBundle())
    }

    private fun setupViews() {
        setSupportActionBar(findViewById(R.id.toolbar_chat_detail))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        messagesRecyclerView = findViewById(R.id.messages_recyclerview)
        progressBar = findViewById(R.id.chat_detail_progressbar)
        emptyTextView = findViewById(R.id.chat_detail_empty_textview)
        contactPhotoCircular = findViewById(R.id.contact_photo_circular)
        contactPhotoSquare = findViewById(R.id.contact_photo_square)
        toolbarTitle = findViewById(R.id.toolbar_title)
        toolbarSubtitle = findViewById(R.id.toolbar_subtitle)
        importButton = findViewById(R.id.btn_import_chat)
        importButton.setOnClickListener { handleImport() }

        toolbarInfoContainer = findViewById(R.id.toolbar_text_container)
        contactPhotoContainer = findViewById(R.id.contact_photo_container)

        // isGroupChat is still false at this point, so the photo starts out clickable.
        // handleIntentData and loadMessagesFromUri call this again once the group state is known.
        updateHeaderClickability()

        // Set platform subtitle immediately
        toolbarSubtitle.text = parser.platformName
        toolbarSubtitle.visibility = View.VISIBLE
    }


    private fun handleIntentData() {
        val filePath = intent.getStringExtra(EXTRA_CHAT_FILE_PATH)
        // The typed Parcelable lookup is wrapped in try/catch. If it throws, the catch branch
        // retries the extra as a String.
        val fileUri = try {
            androidx.core.content.IntentCompat.getParcelableExtra(
                intent,
                EXTRA_CHAT_FILE_URI,
                Uri::class.java
            ) ?: run {
                // Fallback for a Uri passed as a string extra
                val uriString = intent.getStringExtra(EXTRA_CHAT_FILE_URI)
                if (uriString != null) Uri.parse(uriString) else null
            }
        } catch (e: Exception) {
            Log.w("ChatDetailActivity", "Failed to parse CHAT_FILE_URI: ${e.message}")
            val uriString = intent.getStringExtra(EXTRA_CHAT_FILE_URI)
            if (uriString != null) Uri.parse(uriString) else null
        }
        val chatDisplayName = intent.getStringExtra(EXTRA_CHAT_DISPLAY_NAME)
        val rawFileName = intent.getStringExtra(EXTRA_CHAT_RAW_FILENAME)
        val chatDirectoryName = intent.getStringExtra(EXTRA_CHAT_DIRECTORY)

        currentChatName = chatDisplayName
        currentRawFileName = rawFileName
        // setupRecyclerView ran with currentChatName still null, so the adapter receives the real
        // name only here.
        messageAdapter.setChatDisplayName(chatDisplayName)

        // A group chat detected from the file name is fixed before loading. loadMessagesFromUri
        // ORs this flag with the parser's result, so the flag cannot be turned back to false
        // there.
        if (rawFileName != null && parser.isGroupChatFromFileName(rawFileName)) {
            isGroupChat = true
            updateHeaderClickability()
        }

        if (chatDisplayName != null) {
            toolbarTitle.text =
                com.zalvaza.im2sms.util.ContactUtils.resolveDisplayName(this, chatDisplayName)
            loadContactPhoto(chatDisplayName)
        }

        if (filePath != null) {
            loadMessagesFromFile(filePath)
        } else if (fileUri != null) {
            loadMessagesFromUri(fileUri)
        } else {
            showError(getString(R.string.main_error_opening_url))
            // With neither a file path nor a URI there is nothing to show, so the activity closes
            // after the toast.
            finish()
        }
    }

    private fun setupRecyclerView() {
        messageAdapter = MessageAdapter().apply {
            setChatDisplayName(currentChatName)
        }

        val prefs = getSharedPreferences("IM2SMS_Prefs", android.content.Context.MODE_PRIVATE)
        val namesSet = prefs.getStringSet("user_display_names", emptySet()) ?: emptySet()
        // The name set is preferred. The legacy single name is used only when the set is empty,
        // whereas onResume merges both sources.
        if (namesSet.isNotEmpty()) {
            messageAdapter.setSelfNames(namesSet)
        } else {
            val old = prefs.getString("user_display_name", "")
            if (!old.isNullOrEmpty()) {
                messageAdapter.setSelfNames(setOf(old))
            }
        }

        messagesRecyclerView.layoutManager = LinearLayoutManager(this)
        messagesRecyclerView.adapter = messageAdapter

        // Handle scroll to show/hide FAB and toggle header elevation/colors
        messagesRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val totalItemCount = layoutManager.itemCount
                val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()

                // Logic for FAB
                isScrolledToBottom = lastVisibleItemPosition >= totalItemCount - 2
                if (isScrolledToBottom) {
                    scrollToBottomFab.hide()
                } else if (dy < 0) {
                    // Show on ANY upward scroll even if small
                    scrollToBottomFab.show()
                }

                // Toggle background colors based on scroll position vs top
                val canScrollUp = recyclerView.canScrollVertically(-1)
                updateHeaderColors(canScrollUp)
            }
        })

        scrollToBottomFab = findViewById(R.id.fab_scroll_to_bottom)

        // Add listener to account for system window insets (navigation bar, display cutout)
        ViewCompat.setOnApplyWindowInsetsListener(scrollToBottomFab) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())

            val rightInset = max(systemBars.right, displayCutout.right)
            val params = v.layoutParams as ViewGroup.MarginLayoutParams
            // Base margin is 16dp, add the right inset to avoid being covered by transient nav bar
            params.rightMargin = (16 * resources.displayMetrics.density).toInt() + rightInset
            v.layoutParams = params
            insets
        }

        scrollToBottomFab.setOnClickListener {
            scrollToBottom(animate = true)
        }
    }

    fun scrollToBottom(animate: Boolean) {
        val lastPosition = messageAdapter.itemCount - 1
        // With an empty adapter lastPosition is -1, and the call does nothing.
        if (lastPosition >= 0) {
            if (animate) {
                messagesRecyclerView.smoothScrollToPosition(lastPosition)
            } else {
                // Instant scroll for smooth entry without visible animation
                messagesRecyclerView.scrollToPosition(lastPosition)
            }
            // The FAB is hidden and the flag is set right away, even while a smooth scroll is
            // still moving.
            scrollToBottomFab.hide()
            isScrolledToBottom = true
        }
    }

    fun updateHeaderClickability() {
        // Group chats have no single contact to open, so the photo loses its ripple and its click
        // handler.
        val clickableHeader = !isGroupChat
        contactPhotoContainer.isClickable = clickableHeader
        contactPhotoContainer.isFocusable = clickableHeader

        if (clickableHeader) {
            val outValue = android.util.TypedValue()
            theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)
            contactPhotoContainer.setBackgroundResource(outValue.resourceId)
            contactPhotoContainer.setOnClickListener {
                com.zalvaza.im2sms.util.ContactUtils.openContactOrSms(this, currentChatName)
            }
        } else {
            contactPhotoContainer.background = null
            contactPhotoContainer.setOnClickListener(null)
        }

        // Tapping the app bar or the title block scrolls back to the first message. Running this
        // function again only replaces these same listeners.
        val scrollToTopListener = View.OnClickListener {
            if (messageAdapter.itemCount > 0) {
                messagesRecyclerView.smoothScrollToPosition(0)
            }
        }

        // Set to AppBarLayout (main header area) and the text container
        findViewById<com.google.android.material.appbar.AppBarLayout>(R.id.app_bar_layout_chat_detail)?.setOnClickListener(scrollToTopListener)

        // Make the text container clickable
        toolbarInfoContainer.isClickable = true
        toolbarInfoContainer.isFocusable = true
        toolbarInfoContainer.setOnClickListener(scrollToTopListener)
    }

    // The file loader (media map, own names, the other party's identities) runs in the
    // activity's scope.
    private fun loadMessagesFromFile(filePath: String) {
        showLoading(true)
        lifecycleScope.launch { loadMessagesFromFilePath(filePath) }
    }

    private fun loadMessagesFromUri(fileUri: Uri) {
        // The coroutine is tied to lifecycleScope, so it is cancelled when the activity is
        // destroyed.
        showLoading(true)
        lifecycleScope.launch {
            try {
                val content = kotlinx.coroutines.withContext(Dispatchers.IO) {
                    readChatContent(fileUri)
                } ?: throw IOException(getString(R.string.error_process_failed))

                val (group, messages, displayItems) = kotlinx.coroutines.withContext(Dispatchers.IO) {
                    // A chat marked as a group from its file name stays one.
                    val (parsedGroup, parsed, items) = loadParsedChat(content)
                    Triple(isGroupChat || parsedGroup, parsed, items)
                }

                // A chat that parses to no messages shows error_reading_preview, and the adapter
                // is left untouched.
                if (messages.isEmpty()) {
                    showLoading(false)
                    showError(getString(R.string.error_reading_preview))
                    return@launch
                }

                currentMessages = messages
                isGroupChat = group
                updateHeaderClickability()
                messageAdapter.setIsGroupChat(isGroupChat)

                messagesRecyclerView.visibility = View.VISIBLE
                // Set to transparent before submitting list to prevent visible scroll animation
                messagesRecyclerView.alpha = 0f
                
                // Wait for the adapter to finish diffing and then make it appear at bottom
                messageAdapter.submitList(displayItems) {
                    // Jump to bottom immediately
                    scrollToBottom(animate = false)

                    // Perform one more jump after a short delay
                    messagesRecyclerView.postDelayed({
                        // The delayed block can run after the activity has closed, so it touches
                        // views only while the activity is still alive.
                        if (!isDestroyed && !isFinishing) {
                            scrollToBottom(animate = false)
                            // Now reveal the list which is definitely at the bottom
                            showLoading(false)
                            // This is the only place in the code shown where the import button
                            // becomes visible, and it happens only after a successful URI load.
                            importButton.visibility = View.VISIBLE
                            messagesRecyclerView.animate().alpha(1f).setDuration(100).start()
                        }
                    }, 50)
                }

                if (isGroupChat) {
                    // Check if identity is missing
                    val prefs = getSharedPreferences("IM2SMS_Prefs", android.content.Context.MODE_PRIVATE)
                    val names = prefs.getStringSet("user_display_names", emptySet()) ?: emptySet()
                    val old = prefs.getString("user_display_name", "")?.takeIf { it.isNotBlank() }
                    // An identity counts as set if the name set has any entry or the legacy name
                    // is not blank.
                    val hasName = names.isNotEmpty() || old != null

                    if (!hasName) {
                        // Check if current messages contain "me" - if not, prompt to set name
                        if (messages.none { it.isSentByUser }) {
                            showSetDisplayNameDialog()
                        }
                    }
                }

            } catch (e: Exception) {
                // Cancellation is rethrown so that a lifecycle cancel ends the coroutine quietly
                // instead of being reported as a read failure.
                if (e is CancellationException) throw e
                Log.e("ChatDetailActivity", "Error loading messages from URI", e)
                showLoading(false)
                showError(getString(R.string.error_read_failed))
            }
        }
    }


    fun readTextFile(inputStream: InputStream): String {
        // Reads the whole stream as UTF-8, the Kotlin default for bufferedReader, and use closes
        // the stream even if reading fails.
        return inputStream.bufferedReader().use { it.readText() }
    }

    /**
     * Passing false only hides the progress bar. Passing true also hides the empty text and the
     * import button, and hides the list only when it has no items, so already-loaded messages stay
     * visible during a reload.
     */
    fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            emptyTextView.visibility = View.GONE
            if (messageAdapter.itemCount == 0) {
                messagesRecyclerView.visibility = View.GONE
            }
            importButton.visibility = View.GONE
        }
    }

    fun showError(message: String) {
        // The message is shown both in the empty-state text and as a toast.
        showLoading(false)
        emptyTextView.text = message
        emptyTextView.visibility = View.VISIBLE
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun loadContactPhoto(name: String) {
        val photoUri = com.zalvaza.im2sms.util.ContactUtils.getContactPhotoUriByName(this, name)
        // A contact photo goes into the circular view. Without one, the square view shows the
        // parser's platform icon instead.
        if (photoUri != null) {
            contactPhotoCircular.visibility = View.VISIBLE
            contactPhotoSquare.visibility = View.GONE
            com.bumptech.glide.Glide.with(this)
                .load(photoUri)
                .into(contactPhotoCircular)
        } else {
            contactPhotoCircular.visibility = View.GONE
            contactPhotoSquare.visibility = View.VISIBLE
            contactPhotoSquare.setImageResource(parser.getIconResId(this))
        }
    }

    private fun updateHeaderColors(isScrolled: Boolean) {
        val typedValue = android.util.TypedValue()
        val isNightMode = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES

        // Background: colorSecondaryContainer when scrolled, colorSurface when at top
        val bgAttr = if (isScrolled)
            com.google.android.material.R.attr.colorSecondaryContainer
        else
            com.google.android.material.R.attr.colorSurface
        // resolveAttribute with resolveRefs set to true leaves the final colour value in
        // typedValue.data, which is used directly as an ARGB int.
        theme.resolveAttribute(bgAttr, typedValue, true)
        val bgColor = typedValue.data

        // AppBarLayout: solid background, no tint, elevation when scrolled
        val appBar = findViewById<com.google.android.material.appbar.AppBarLayout>(R.id.app_bar_layout_chat_detail)
        appBar?.background = android.graphics.drawable.ColorDrawable(bgColor)
        appBar?.backgroundTintList = null
        // The header gets 4dp of elevation only while the list is scrolled away from the top. For
        // example, at density 3 that is 12px.
        appBar?.elevation = if (isScrolled) resources.displayMetrics.density * 4 else 0f

        // Status bar and navigation pill bar icons: dark or light based on theme
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // Light-appearance bars use dark icons, so icons are dark in day mode and light in
            // night mode.
            isAppearanceLightStatusBars = !isNightMode
            isAppearanceLightNavigationBars = !isNightMode
        }

        // Toolbar text: onSurface when at top or in night mode, onSecondaryContainer when scrolled
        val fgAttr = when {
            isNightMode -> com.google.android.material.R.attr.colorOnSurface
            isScrolled  -> com.google.android.material.R.attr.colorOnSecondaryContainer
            else        -> com.google.android.material.R.attr.colorOnSurface
        }
        theme.resolveAttribute(fgAttr, typedValue, true)
        val fgColor = typedValue.data

        toolbarTitle.setTextColor(fgColor)
        toolbarSubtitle.setTextColor(fgColor)

        // Back arrow icon
        findViewById<Toolbar>(R.id.toolbar_chat_detail)
            ?.navigationIcon?.setTint(fgColor)
    }

    private fun handleImport() {
        // Store messages in a singleton for the next activity
        ChatDataHolder.messages = currentMessages

        val intent = Intent(this, SelectContactActivity::class.java).apply {
            putExtra("chat_file_name", currentChatName)
            putExtra("is_group_chat", isGroupChat)
        }
        startActivity(intent)
    }

    fun showSetDisplayNameDialog() {
        isNamesDialogOpen = true
        val prefs = getSharedPreferences("IM2SMS_Prefs", android.content.Context.MODE_PRIVATE)

        // The previous names and the legacy name are merged into a copy, which is written back in
        // full on save.
        val namesSet = prefs.getStringSet("user_display_names", emptySet())?.toMutableSet() ?: mutableSetOf()
        prefs.getString("user_display_name", "")?.let {
            if (it.isNotBlank()) namesSet.add(it)
        }

        val binding = com.zalvaza.im2sms.databinding.DialogSetDisplayNamesBinding.inflate(LayoutInflater.from(this))
        // The chip list and the end icon of the shared layout are hidden, so the dialog shows only
        // one text field.
        binding.chipGroupNames.visibility = View.GONE
        binding.textInputLayout.endIconMode = com.google.android.material.textfield.TextInputLayout.END_ICON_NONE

        com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.set_display_name))
            .setView(binding.root)
            .setPositiveButton(getString(R.string.save)) { _, _ ->
                val newName = binding.editTextName.text.toString().trim()
                // An empty or whitespace-only entry saves nothing, and the dialog still closes.
                if (newName.isNotEmpty()) {
                    // The check ignores case. If no loaded message's sender matches the new name,
                    // a longer toast is shown.
                    val matchFound = currentMessages.any { it.sender.equals(newName, ignoreCase = true) }
                    
                    if (namesSet.none { it.equals(newName, ignoreCase = true) }) {
                        namesSet.add(newName)
                    }
                    // The new name is written both into the set and as the legacy single name.
                    // apply() saves in the background.
                    prefs.edit().apply {
                        putStringSet("user_display_names", namesSet)
                        putString("user_display_name", newName)
                        apply()
                    }

                    if (matchFound) {
                        Toast.makeText(this, getString(R.string.display_name_saved), Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, getString(R.string.display_name_saved_no_match), Toast.LENGTH_LONG).show()
                    }

                    messageAdapter.setSelfNames(namesSet)
                    // Recording the saved set means a later onResume that reads the same names
                    // does not reload a second time.
                    lastLoadedSelfNames = namesSet

                    // The chat is reloaded so the adapter can mark messages sent by the new name.
                    // The file path is again preferred over the URI.
                    val filePath = intent.getStringExtra(EXTRA_CHAT_FILE_PATH)
                    if (filePath != null) {
                        loadMessagesFromFile(filePath)
                    } else {
                        val fileUri = androidx.core.content.IntentCompat.getParcelableExtra(
                            intent,
                            EXTRA_CHAT_FILE_URI,
                            Uri::class.java
                        ) ?: intent.getStringExtra(EXTRA_CHAT_FILE_URI)?.let { Uri.parse(it) }
                        if (fileUri != null) {
                            loadMessagesFromUri(fileUri)
                        }
                    }
                }
                isNamesDialogOpen = false
            }
            .setNegativeButton(getString(R.string.cancel)) { _, _ ->
                isNamesDialogOpen = false
            }
            .setOnDismissListener {
                // The dismiss listener also clears the flag when the dialog is closed by back or
                // by an outside tap.
                isNamesDialogOpen = false
            }
            .show()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Treat toolbar back as a back press
            setResult(android.app.Activity.RESULT_OK)
            // The back dispatcher runs the callback registered in onCreate, which sets RESULT_OK
            // again and finishes.
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
