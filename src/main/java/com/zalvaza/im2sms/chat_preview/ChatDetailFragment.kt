/*
 * Shows a read-only preview of one exported chat transcript and lets the user pass the parsed
 * messages on to the contact-selection import screen. onCreate reads the arguments that
 * newInstance stored and picks a ChatParser for the platform. onCreateView builds the views, then
 * posts a call to loadChatMessages, which reads the file or content URI off the main thread,
 * parses it using the user's saved self names and the contact's identities, and submits
 * date-headed items to MessageAdapter. The self names live in the "IM2SMS_Prefs"
 * SharedPreferences, as a name set plus a single last-saved name; onResume, loadChatMessages and
 * the name dialog each merge the two. lastLoadedSelfNames records the set used by the last parse,
 * so that onResume can reparse when it changes.
 */
package com.zalvaza.im2sms.chat_preview

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.zalvaza.im2sms.R
import com.zalvaza.im2sms.chat_import.SelectContactActivity
import com.zalvaza.im2sms.databinding.DialogSetDisplayNamesBinding
import com.zalvaza.im2sms.platform.ChatMessage
import com.zalvaza.im2sms.platform.ChatParser
import com.zalvaza.im2sms.platform.ChatParserFactory
import com.zalvaza.im2sms.util.ChatDataHolder
import com.zalvaza.im2sms.util.ContactUtils
import com.zalvaza.im2sms.util.Log
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CancellationException

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatDetailFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyTextView: TextView
    private lateinit var toolbarTitle: TextView
    private lateinit var toolbarSubtitle: TextView
    private lateinit var contactPhotoCircular: CircleImageView
    private lateinit var contactPhotoSquare: ImageView
    private lateinit var toolbarInfoContainer: View
    private lateinit var contactPhotoContainer: View

    private lateinit var btnImport: MaterialButton
    private lateinit var scrollToBottomFab: FloatingActionButton
    /**
     * Set by the scroll listener and by scrollToBottom; true while the last visible row is within
     * two items of the end.
     */
    private var isScrolledToBottom = true
    
    private lateinit var adapter: MessageAdapter
    /**
     * Filtered messages from the last successful parse, without date headers. The name dialog
     * checks senders against this list, and the import flow receives this same list.
     */
    private val messages = mutableListOf<ChatMessage>()
    /**
     * The self-name set used by the most recent parse. It is null until the first load has read
     * the preferences, and it is written only on the main thread.
     */
    internal var lastLoadedSelfNames: Set<String>? = null
    
    /**
     * In loadChatMessages the file path takes precedence, and the URI is only read when the path
     * is null.
     */
    internal var chatFilePath: String? = null
    internal var chatFileUri: Uri? = null
    internal var chatDisplayName: String? = null
    internal var chatRawFileName: String? = null
    /**
     * First guessed from the raw file name in setupViews, then replaced by the content-based
     * result after each successful load. It decides header clickability and is passed to the
     * import screen.
     */
    private var isGroupChat = false
    /**
     * Stays null when no platform argument was given, and loadChatMessages then returns at once
     * without loading anything.
     */
    private var chatParser: ChatParser? = null
    private var platform: String? = null

    companion object {
        private const val TAG = "ChatDetailFragment"
        const val ARG_CHAT_FILE_PATH = "CHAT_FILE_PATH"
        const val ARG_CHAT_FILE_URI = "CHAT_FILE_URI"
        const val ARG_CHAT_DISPLAY_NAME = "CHAT_DISPLAY_NAME"
        const val ARG_CHAT_RAW_FILENAME = "CHAT_RAW_FILENAME"
        const val ARG_PLATFORM = "platform"

        /**
         * Every value is stored as a nullable string; the URI travels as text and onCreate parses
         * it back with Uri.parse.
         */
        fun newInstance(
            filePath: String?,
            fileUri: String?,
            displayName: String?,
            platform: String?,
            rawFileName: String? = null
        ): ChatDetailFragment {
            val fragment = ChatDetailFragment()
            val args = Bundle()
            args.putString(ARG_CHAT_FILE_PATH, filePath)
            args.putString(ARG_CHAT_FILE_URI, fileUri)
            args.putString(ARG_CHAT_DISPLAY_NAME, displayName)
            args.putString(ARG_PLATFORM, platform)
            args.putString(ARG_CHAT_RAW_FILENAME, rawFileName)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments bundle every source field stays null, no parser is chosen and nothing
        // is loaded.
        arguments?.let {
            chatFilePath = it.getString(ARG_CHAT_FILE_PATH)
            val uriString = it.getString(ARG_CHAT_FILE_URI)
            chatFileUri = uriString?.let { u -> Uri.parse(u) }
            chatDisplayName = it.getString(ARG_CHAT_DISPLAY_NAME)
            chatRawFileName = it.getString(ARG_CHAT_RAW_FILENAME)
            this.platform = it.getString(ARG_PLATFORM)
        }
        this.platform?.let {
            chatParser = ChatParserFactory.getParserByPlatform(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.individual_chat, container, false)
        
        ViewCompat.setOnApplyWindowInsetsListener(view.findViewById(R.id.app_bar_layout_chat_detail)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            val orientation = resources.configuration.orientation
            val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
            val isRtl = v.layoutDirection == View.LAYOUT_DIRECTION_RTL
            
            val density = v.resources.displayMetrics.density
            val padding = (4 * density).toInt()
            
            val left = if (isLandscape && !isRtl) 0 else max(systemBars.left, cutout.left)
            val right = if (isLandscape && isRtl) 0 else max(systemBars.right, cutout.right)
            v.setPadding(left, systemBars.top + padding, right, v.paddingBottom)
            insets
        }
        
        setupViews(view)
        
        // Posting defers the first load until the view is attached. The isAdded check skips it if
        // the fragment was removed before the runnable ran.
        view.post {
            if (isAdded) {
                loadChatMessages()
            }
        }
        
        return view
    }

    override fun onResume() {
        super.onResume()
        if (isAdded) {
            // This merge must match the one in loadChatMessages exactly, or the two sets would
            // always differ and every resume would trigger a reparse. The case-insensitive check
            // keeps the last-saved name out when the set already holds it in another case.
            val sharedPrefs = requireContext().getSharedPreferences("IM2SMS_Prefs", Context.MODE_PRIVATE)
            val currentNamesSet = sharedPrefs.getStringSet("user_display_names", emptySet())?.toMutableSet() ?: mutableSetOf()
            val lastSaved = sharedPrefs.getString("user_display_name", "") ?: ""
            if (lastSaved.isNotBlank() && currentNamesSet.none { it.equals(lastSaved, true) }) {
                currentNamesSet.add(lastSaved)
            }

            // The set is compared with lastLoadedSelfNames, which loadChatMessages records. A
            // reparse happens only when names were changed elsewhere while this screen was paused.
            // Set equality is case-sensitive. Before the first load has recorded a set, the posted
            // initial load reads the names itself.
            if (lastLoadedSelfNames != null && currentNamesSet != lastLoadedSelfNames) {
                // The adapter gets the new names first, then the transcript is parsed again with
                // them.
                adapter.setSelfNames(currentNamesSet)
                loadChatMessages()
            }
        }
    }

    private fun setupViews(view: View) {
        recyclerView = view.findViewById(R.id.messages_recyclerview)
        progressBar = view.findViewById(R.id.chat_detail_progressbar)
        emptyTextView = view.findViewById(R.id.chat_detail_empty_textview)
        toolbarTitle = view.findViewById(R.id.toolbar_title)
        toolbarSubtitle = view.findViewById(R.id.toolbar_subtitle)
        contactPhotoCircular = view.findViewById(R.id.contact_photo_circular)
        contactPhotoSquare = view.findViewById(R.id.contact_photo_square)
        toolbarInfoContainer = view.findViewById(R.id.toolbar_text_container)
        contactPhotoContainer = view.findViewById(R.id.contact_photo_container)

        btnImport = view.findViewById(R.id.btn_import_chat)
        scrollToBottomFab = view.findViewById(R.id.fab_scroll_to_bottom)
        
        adapter = MessageAdapter()
        adapter.setChatDisplayName(chatDisplayName)
        
        // This only ever sets the flag to true; the content-based check in loadChatMessages can
        // later correct it either way.
        chatRawFileName?.let { 
            if (chatParser?.isGroupChatFromFileName(it) == true) {
                isGroupChat = true
            }
        }
        
        val sharedPrefs = requireContext().getSharedPreferences("IM2SMS_Prefs", Context.MODE_PRIVATE)
        // Unlike the merge elsewhere, the last-saved name is used only when the name set is empty,
        // so this first adapter state can differ from the names used by the parse.
        val savedNames = sharedPrefs.getStringSet("user_display_names", emptySet()) ?: emptySet()
        if (savedNames.isNotEmpty()) {
            adapter.setSelfNames(savedNames)
        } else {
            val lastSaved = sharedPrefs.getString("user_display_name", "") ?: ""
            if (lastSaved.isNotEmpty()) adapter.setSelfNames(setOf(lastSaved))
        }
        
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter

        // The root's horizontal padding is zeroed so that the list, button and FAB each apply the
        // side insets themselves. Example: density 3 and a 48px bottom bar give baseMargin 384,
        // list bottom padding 432, button margin 96 and FAB bottom margin 432.
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            
            val orientation = resources.configuration.orientation
            val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
            val isRtl = view.layoutDirection == View.LAYOUT_DIRECTION_RTL
            
            val density = resources.displayMetrics.density
            // Bottom space reserved below the list for the bottom controls
            val baseMargin = (128 * density).toInt()

            // This follows the same landscape rule as the app-bar listener, so the list lines up
            // with the header.
            val leftInset = if (isLandscape && !isRtl) 0 else max(systemBars.left, cutout.left)
            val rightInset = if (isLandscape && isRtl) 0 else max(systemBars.right, cutout.right)

            view.setPadding(0, view.paddingTop, 0, view.paddingBottom)
            
            // Large bottom padding on the RecyclerView leaves scroll space above the bottom controls.
            recyclerView.setPadding(leftInset, recyclerView.paddingTop, rightInset, systemBars.bottom + baseMargin)
            
            // Position import button at the very bottom: 16dp + systemBars.bottom
            val btnLp = btnImport.layoutParams as ViewGroup.MarginLayoutParams
            btnLp.bottomMargin = systemBars.bottom + (16 * density).toInt()
            btnLp.leftMargin = leftInset
            btnLp.rightMargin = rightInset
            btnImport.layoutParams = btnLp

            // Position scroll FAB above the reserved bottom space
            val fabLp = scrollToBottomFab.layoutParams as ViewGroup.MarginLayoutParams
            fabLp.bottomMargin = baseMargin + systemBars.bottom
            // In landscape the FAB keeps 8dp past the inset on its end side and a fixed 16dp on
            // the other side, mirrored for RTL. In portrait both sides get the inset plus 16dp.
            if (isLandscape) {
                if (isRtl) {
                    fabLp.leftMargin = leftInset + (8 * density).toInt()
                    fabLp.rightMargin = (16 * density).toInt()
                } else {
                    fabLp.rightMargin = rightInset + (8 * density).toInt()
                    fabLp.leftMargin = (16 * density).toInt()
                }
            } else {
                fabLp.leftMargin = leftInset + (16 * density).toInt()
                fabLp.rightMargin = rightInset + (16 * density).toInt()
            }
            scrollToBottomFab.layoutParams = fabLp
            
            insets
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Example: with 50 items, a last visible position of 48 counts as bottom. With no
                // items, findLastVisibleItemPosition gives -1, and -1 >= -2 still counts as
                // bottom.
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val totalItemCount = layoutManager.itemCount
                val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                
                // Consider we are at bottom if we are within 2 items of the end
                isScrolledToBottom = lastVisibleItem >= totalItemCount - 2
                
                // The FAB appears only while the user drags upward; scrolling down short of the
                // bottom leaves it as it was.
                if (isScrolledToBottom) {
                    scrollToBottomFab.hide()
                } else if (dy < 0) {
                    // Show FAB when scrolling up
                    scrollToBottomFab.show()
                }
                
                // canScrollVertically(-1) is true whenever the list is not at its top, which
                // switches the header to its scrolled colors.
                updateHeaderColors(recyclerView.canScrollVertically(-1))
            }
        })

        scrollToBottomFab.setOnClickListener {
            scrollToBottom(true)
        }

        // When the name cannot be resolved, the title falls back to the unknown string.
        val contactName = ContactUtils.resolveDisplayName(requireContext(), chatDisplayName) ?: getString(R.string.unknown)
        toolbarTitle.text = contactName
        
        // The subtitle prefers the parser's platform name, then the raw platform argument, and is
        // hidden when both are absent.
        val platformDisplayName = chatParser?.platformName ?: platform ?: ""
        toolbarSubtitle.text = platformDisplayName
        toolbarSubtitle.visibility = if (platformDisplayName.isNotEmpty()) View.VISIBLE else View.GONE

        updateHeaderClickability(view)
        loadContactPhoto(chatDisplayName ?: "")
        btnImport.setOnClickListener { startImportProcess() }

        // The header starts in its unscrolled look until the first scroll event.
        updateHeaderColors(false)
    }

    /**
     * Theme attributes are resolved on every call, and the method returns early once the fragment
     * has no context. Elevation is 4dp only when scrolled. System bar icons follow night mode
     * alone, not the chosen background.
     */
    private fun updateHeaderColors(isScrolled: Boolean) {
        val typedValue = TypedValue()
        val context = context ?: return
        val isNightMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        
        // Background color: 
        // Not scrolled (at top): use colorSurface
        // Scrolled: use colorSecondaryContainer
        val backgroundAttr = if (isScrolled) {
            com.google.android.material.R.attr.colorSecondaryContainer
        } else {
            com.google.android.material.R.attr.colorSurface
        }
        
        // resolveRefs is true, so typedValue.data holds the final color value and not a reference.
        context.theme.resolveAttribute(backgroundAttr, typedValue, true)
        val backgroundColor = typedValue.data
        
        val appBarLayout = view?.findViewById<AppBarLayout>(R.id.app_bar_layout_chat_detail)
        appBarLayout?.background = ColorDrawable(backgroundColor)
        appBarLayout?.backgroundTintList = null
        appBarLayout?.elevation = if (isScrolled) 4 * resources.displayMetrics.density else 0f
        
        // Status bar and Navigation bar icon colors (Toggle based on night mode)
        val windowInsetsController = WindowCompat.getInsetsController(requireActivity().window, requireActivity().window.decorView)
        val isBackgroundLight = !isNightMode
        windowInsetsController.isAppearanceLightStatusBars = isBackgroundLight
        windowInsetsController.isAppearanceLightNavigationBars = isBackgroundLight

        // Text and Icon colors
        val onColorAttr = if (isNightMode) {
            com.google.android.material.R.attr.colorOnSurface
        } else if (isScrolled) {
            com.google.android.material.R.attr.colorOnSecondaryContainer
        } else {
            com.google.android.material.R.attr.colorOnSurface
        }

        context.theme.resolveAttribute(onColorAttr, typedValue, true)
        val onColor = typedValue.data

        toolbarTitle.setTextColor(onColor)
        toolbarSubtitle.setTextColor(onColor)
        
        val toolbar = view?.findViewById<Toolbar>(R.id.toolbar_chat_detail)
        toolbar?.navigationIcon?.setTint(onColor)
    }
    
    /**
     * adapter.itemCount includes date headers, so with 10 items the target is index 9, the last
     * row of any kind. On an empty list nothing happens, and the FAB and flag are left unchanged.
     */
    private fun scrollToBottom(animate: Boolean) {
        val lastIndex = adapter.itemCount - 1
        if (lastIndex >= 0) {
            if (animate) recyclerView.smoothScrollToPosition(lastIndex)
            else recyclerView.scrollToPosition(lastIndex)
            scrollToBottomFab.hide()
            isScrolledToBottom = true
        }
    }

    /**
     * During setupViews the fragment's view is still null because onCreateView has not returned,
     * so the caller passes the root explicitly. Each call replaces the earlier listeners.
     */
    private fun updateHeaderClickability(rootView: View? = null) {
        val clickable = !isGroupChat
        val context = context ?: return
        val targetView = rootView ?: view ?: return
        contactPhotoContainer.isClickable = clickable
        contactPhotoContainer.isFocusable = clickable
        
        // Only one-to-one chats get a ripple and a tap that opens the contact or SMS thread; for
        // group chats both are cleared.
        if (clickable) {
            val typedValue = TypedValue()
            val theme = context.theme
            theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, typedValue, true)
            contactPhotoContainer.setBackgroundResource(typedValue.resourceId)
            
            contactPhotoContainer.setOnClickListener {
                ContactUtils.openContactOrSms(context, chatDisplayName)
            }
        } else {
            contactPhotoContainer.background = null
            contactPhotoContainer.setOnClickListener(null)
        }

        // Tapping the title area or the app bar scrolls smoothly back to the first row.
        val listener = View.OnClickListener {
            if (adapter.itemCount > 0) {
                recyclerView.smoothScrollToPosition(0)
            }
        }
        targetView.findViewById<View>(R.id.app_bar_layout_chat_detail)?.setOnClickListener(listener)
        toolbarInfoContainer.isClickable = true
        toolbarInfoContainer.isFocusable = true
        toolbarInfoContainer.setOnClickListener(listener)
    }

    /**
     * The shown controls reset to a loading state first. The work runs in the view lifecycle
     * scope, so it is cancelled when the view is destroyed. The dialog and onResume may call this
     * again to reparse.
     */
    private fun loadChatMessages() {
        val parser = chatParser ?: return
        progressBar.visibility = View.VISIBLE
        btnImport.visibility = View.GONE
        emptyTextView.visibility = View.GONE

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val context = context ?: return@launch
                val result = withContext(Dispatchers.IO) {
                    val mediaFilePaths = mutableMapOf<String, String>()
                    // Media lookup only works for a file path: sibling files in the transcript's
                    // folder with a known image or video extension are mapped by name to their
                    // absolute path. A content URI gets an empty map.
                    val content = chatFilePath?.let { path ->
                        val file = File(path)
                        file.parentFile?.listFiles()?.filter { f ->
                            val name = f.name.lowercase()
                            name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") ||
                            name.endsWith(".mp4") || name.endsWith(".3gp") || name.endsWith(".mov") || name.endsWith(".gif")
                        }?.forEach { mediaFile ->
                            mediaFilePaths[mediaFile.name] = mediaFile.absolutePath
                        }
                        // The whole transcript is read into memory as UTF-8 text.
                        FileInputStream(file).use { stream -> stream.bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() } }
                    } ?: chatFileUri?.let { uri ->
                        context.contentResolver.openInputStream(uri)?.use { stream -> stream.bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() } }
                    }

                    // When neither source yields text, for example when openInputStream returns
                    // null, result is null and the error text is shown.
                    content?.let { c ->
                        val isGroup = parser.isGroupChat(c)
                        
                        val sharedPrefs = context.getSharedPreferences("IM2SMS_Prefs", Context.MODE_PRIVATE)
                        val currentNamesSet = sharedPrefs.getStringSet("user_display_names", emptySet())?.toMutableSet() ?: mutableSetOf()
                        val lastSaved = sharedPrefs.getString("user_display_name", "") ?: ""
                        // This is the same merge as in onResume, so that the recorded set compares
                        // equal there.
                        if (lastSaved.isNotBlank() && currentNamesSet.none { it.equals(lastSaved, true) }) {
                            currentNamesSet.add(lastSaved)
                        }
                        
                        // The set is recorded before parsing, so it stays recorded even if parsing
                        // later throws.
                        withContext(Dispatchers.Main) {
                            lastLoadedSelfNames = currentNamesSet
                        }
                        
                        val contactIdentities = mutableSetOf<String>()
                        // Contact identities are only expanded for one-to-one chats; group chats
                        // rely on the user's display names alone.
                        if (!isGroup) {
                            chatDisplayName?.let { 
                                contactIdentities.addAll(ContactUtils.getAllContactIdentities(context, it))
                            }
                            // The name derived from the file name is looked up only when it
                            // differs from the display name, which avoids a repeated identity
                            // lookup for the same name.
                            chatRawFileName?.let { fileName ->
                                val derived = parser.getDerivedDisplayName(fileName)
                                if (derived != chatDisplayName) {
                                    contactIdentities.addAll(ContactUtils.getAllContactIdentities(context, derived))
                                }
                            }
                        }

                        val parsed = parser.parseChat(c, mediaFilePaths, currentNamesSet, contactIdentities)
                        // System messages and blank bodies are dropped. A transcript holding only
                        // those counts as empty and shows the preview error.
                        val filtered = parsed.filter { !it.isSystemMessage && (it.content.isNotBlank()) }
                        
                        // Date-header items are built here on the IO dispatcher, off the main
                        // thread.
                        val adapterItems = MessageAdapter.withDateHeaders(context, filtered)
                        Triple(isGroup, filtered, adapterItems)
                    }
                }

                // The fragment may have been detached while the IO block ran.
                if (!isAdded) return@launch
                
                if (result != null && result.second.isNotEmpty()) {
                    isGroupChat = result.first
                    updateHeaderClickability()
                    messages.clear()
                    messages.addAll(result.second)
                    
                    // Tell the adapter whether this is a group chat
                    adapter.setIsGroupChat(isGroupChat)
                    
                    recyclerView.visibility = View.VISIBLE
                    // The list is laid out but kept transparent so that the jump to the bottom is
                    // not seen.
                    recyclerView.alpha = 0f

                    // The callback runs once the list has been committed. The jump is made at once
                    // and again 50ms later; only after that second jump do the progress bar hide,
                    // the import button appear and the list fade in over 100ms.
                    adapter.submitList(result.third) {
                        // Scroll to bottom immediately, but keep views hidden until safely arrived
                        scrollToBottom(animate = false)
                        recyclerView.postDelayed({
                            if (isAdded) {
                                scrollToBottom(animate = false)
                                progressBar.visibility = View.GONE
                                btnImport.visibility = View.VISIBLE
                                recyclerView.animate().alpha(1f).setDuration(100).start()
                            }
                        }, 50)
                    }

                    // The dialog opens only for group chats where no parsed message matched a
                    // saved self name. If a newly saved name still matches nothing, the reparse
                    // opens it again.
                    if (isGroupChat) {
                        // Show dialog if NO messages in loaded list are sent by user
                        val hasSentByUser = result.second.any { it.isSentByUser }
                        if (!hasSentByUser) {
                            showSetDisplayNameDialog()
                        }
                    }
                } else {
                    emptyTextView.text = getString(R.string.error_reading_preview)
                    emptyTextView.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                }
            } catch (e: Exception) {
                // Cancellation, for example when the view is destroyed, is rethrown rather than
                // reported as a read error.
                if (e is CancellationException) throw e
                Log.e(TAG, "Error loading chat messages", e)
                // The import button stays hidden after a failure, since it was hidden when loading
                // began.
                if (isAdded) {
                    progressBar.visibility = View.GONE
                    emptyTextView.text = getString(R.string.error_read_failed)
                    emptyTextView.visibility = View.VISIBLE
                    Toast.makeText(context, getString(R.string.error_reading_preview), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * The photo lookup by name runs on the main thread; a null display name is passed in as an
     * empty string. Without a photo, the square view shows the parser's icon, or a generic icon.
     */
    private fun loadContactPhoto(name: String) {
        val context = requireContext()
        val photoUri: Uri? = ContactUtils.getContactPhotoUriByName(context, name)

        if (photoUri != null) {
            contactPhotoCircular.visibility = View.VISIBLE
            contactPhotoSquare.visibility = View.GONE
            Glide.with(this).load(photoUri).into(contactPhotoCircular)
        } else {
            contactPhotoCircular.visibility = View.GONE
            contactPhotoSquare.visibility = View.VISIBLE
            
            // A resource id of 0 means the parser has no icon, or there is no parser at all.
            val iconResId = chatParser?.getIconResId(requireContext()) ?: 0
            if (iconResId != 0) {
                contactPhotoSquare.setImageResource(iconResId)
            } else {
                contactPhotoSquare.setImageResource(R.drawable.ic_menu_show_all)
            }
        }
    }

    /**
     * The chip group is hidden and the end icon removed, so the dialog shows only a single text
     * field. Here the last-saved name is added without the case-insensitive check, so only exact
     * duplicates collapse.
     */
    private fun showSetDisplayNameDialog() {
        val context = requireContext()
        val sharedPrefs = context.getSharedPreferences("IM2SMS_Prefs", Context.MODE_PRIVATE)
        val currentNamesSet = sharedPrefs.getStringSet("user_display_names", emptySet())?.toMutableSet() ?: mutableSetOf()
        val lastSaved = sharedPrefs.getString("user_display_name", "") ?: ""
        
        if (lastSaved.isNotBlank()) {
            currentNamesSet.add(lastSaved)
        }

        val dialogBinding = DialogSetDisplayNamesBinding.inflate(LayoutInflater.from(context))
        dialogBinding.chipGroupNames.visibility = View.GONE
        
        dialogBinding.textInputLayout.endIconMode = TextInputLayout.END_ICON_NONE

        MaterialAlertDialogBuilder(context)
            .setTitle(getString(R.string.set_display_name))
            .setView(dialogBinding.root)
            .setPositiveButton(getString(R.string.save)) { saveDialog, _ ->
                val name = dialogBinding.editTextName.text.toString().trim()
                // A blank entry just closes the dialog and saves nothing.
                if (name.isNotEmpty()) {
                    // Check if this name matches any message sender for feedback
                    val foundInMessages = messages.any { it.sender.equals(name, ignoreCase = true) }
                    
                    // The set gains the name only when no case-insensitive match exists, but the
                    // single-name key is always overwritten with the name as typed.
                    if (currentNamesSet.none { it.equals(name, ignoreCase = true) }) {
                        currentNamesSet.add(name)
                    }
                    
                    sharedPrefs.edit { 
                        putStringSet("user_display_names", currentNamesSet)
                        putString("user_display_name", name)
                    }
                    // The reparse that follows records the new set, so the next onResume finds no
                    // change.
                    adapter.setSelfNames(currentNamesSet)
                    
                    if (foundInMessages) {
                        Toast.makeText(context, getString(R.string.display_name_saved), Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, getString(R.string.display_name_saved_no_match), Toast.LENGTH_LONG).show()
                    }
                    
                    // Re-parse with new names
                    loadChatMessages()
                }
                saveDialog.dismiss()
            }
            .setNegativeButton(getString(R.string.cancel)) { d, _ -> d.dismiss() }
            .show()
    }

    /**
     * The fragment's own messages list object is handed over through the holder, not a copy. A
     * later reparse clears and refills that same list.
     */
    private fun startImportProcess() {
        ChatDataHolder.messages = messages
        val intent = Intent(requireContext(), SelectContactActivity::class.java)
        intent.putExtra("chat_file_name", chatDisplayName)
        intent.putExtra("is_group_chat", isGroupChat)
        startActivity(intent)
    }
}
