/*
 * Keeps the launcher's dynamic shortcuts in step with chat usage: two fixed actions plus up to
 * three recently opened chats. Shared preferences store a most-recent-first list of chat display
 * names joined with "|", along with each chat's details under keys suffixed with the name's
 * hashCode. On each call these stored details are read back to build intents that open
 * MainActivity. A chat icon comes from the contact photo when it decodes, and otherwise from the
 * platform parser's icon or a generic drawable.
 */
package com.zalvaza.im2sms.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Icon
import android.os.Build
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.edit
import androidx.core.net.toUri
import com.zalvaza.im2sms.MainActivity
import com.zalvaza.im2sms.R
import com.zalvaza.im2sms.chat_preview.ChatConversation
import com.zalvaza.im2sms.onboarding.OnboardingActivity
import com.zalvaza.im2sms.platform.ChatParserFactory

/**
 * Utility for managing dynamic app shortcuts.
 */
object ShortcutUtils {

    private const val PREFS_NAME = "RecentShortcuts"
    private const val KEY_RECENT_NAMES = "recent_names"
    /**
     * Together with the two fixed shortcuts, this gives at most five published shortcuts.
     */
    private const val MAX_RECENT_SHORTCUTS = 3

    /**
     * Updates the list of dynamic app shortcuts with the most recent chats.
     * 
     * @param context Application context.
     * @param conversation The conversation to add/refresh in the shortcuts.
     */
    fun updateRecentShortcuts(context: Context, conversation: ChatConversation? = null) {
        // ShortcutManager exists only from API 25 (N_MR1), so on older releases this does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return

        val shortcutManager = context.getSystemService(ShortcutManager::class.java) ?: return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        
        // 1) Update internal list if conversation is provided
        val currentList = prefs.getString(KEY_RECENT_NAMES, "")
            ?.split("|")
            ?.filter { it.isNotEmpty() }
            ?.toMutableList() ?: mutableListOf()

        if (conversation != null) {
            // A conversation without a display name ends the whole call, so no shortcuts are
            // republished either.
            val displayName = conversation.displayName ?: return
            // Removing first and then inserting moves an existing name to the front instead of
            // duplicating it. Opening C with [A, B, C] gives [C, A, B]. Opening D gives [D, A, B,
            // C], so C is dropped and its stored details are removed.
            currentList.remove(displayName)
            currentList.add(0, displayName)
            
            // Keep only top 3
            val top3 = currentList.take(MAX_RECENT_SHORTCUTS)
            val toRemove = currentList.filter { it !in top3 }
            
            // commit = false uses apply(), which writes to disk asynchronously but updates the
            // in-memory preferences at once, so the reread below already sees the new list.
            prefs.edit(commit = false) {
                putString(KEY_RECENT_NAMES, top3.joinToString("|"))
                
                // Store metadata for this shortcut
                val hash = displayName.hashCode().toString()
                // The same hash string forms the shortcut ID chat_<hash> below, which ties each
                // stored entry to its shortcut.
                putString("name_$hash", displayName)
                putString("platform_$hash", conversation.platform)
                putString("source_$hash", conversation.sourceFilePath)
                putString("extracted_$hash", conversation.extractedTxtFilePath)
                putInt("icon_res_$hash", conversation.iconResId ?: 0)
                putString("photo_uri_$hash", conversation.contactPhotoUri?.toString())
                
                // Cleanup metadata for removed shortcuts
                toRemove.forEach { oldName ->
                    val oldHash = oldName.hashCode().toString()
                    remove("name_$oldHash")
                    remove("platform_$oldHash")
                    remove("source_$oldHash")
                    remove("extracted_$oldHash")
                    remove("icon_res_$oldHash")
                    remove("photo_uri_$oldHash")
                }
            }
        }

        // The list is reread rather than reusing top3, so a call with no conversation takes the
        // same path and just republishes the stored chats.
        val recentNames = prefs.getString(KEY_RECENT_NAMES, "")
            ?.split("|")
            ?.filter { it.isNotEmpty() } ?: emptyList()

        val shortcuts = mutableListOf<ShortcutInfo>()

        // Fixed shortcut: Browse Files
        val browseIntent = Intent(context, MainActivity::class.java).apply {
            action = MainActivity.ACTION_BROWSE_FOLDER
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        
        // setActivity lists each shortcut under OnboardingActivity as its launcher activity, while
        // the intent itself targets MainActivity.
        val browseShortcut = ShortcutInfo.Builder(context, "browse_folder")
            .setActivity(ComponentName(context, OnboardingActivity::class.java))
            .setShortLabel(context.getString(R.string.permissions_button_select_folder))
            .setIcon(createStaticShortcutIcon(context, R.drawable.ic_storage_permission))
            .setIntent(browseIntent)
            .setRank(0)
            .build()
        shortcuts.add(browseShortcut)

        // Fixed shortcut: Set Display Name
        val setNameIntent = Intent(context, MainActivity::class.java).apply {
            action = MainActivity.ACTION_SET_DISPLAY_NAME
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        val setNameShortcut = ShortcutInfo.Builder(context, "set_display_name")
            .setActivity(ComponentName(context, OnboardingActivity::class.java))
            .setShortLabel(context.getString(R.string.set_display_name))
            .setIcon(createStaticShortcutIcon(context, R.drawable.ic_contacts_permission))
            .setIntent(setNameIntent)
            .setRank(1)
            .build()
        shortcuts.add(setNameShortcut)

        // Missing details come back as empty or null extras, and a platform with no parser falls
        // back to the generic menu icon.
        recentNames.forEachIndexed { index, name ->
            val hash = name.hashCode().toString()
            val platformStr = prefs.getString("platform_$hash", "") ?: ""
            val fileUri = prefs.getString("source_$hash", null)
            val extractedPath = prefs.getString("extracted_$hash", null)
            val photoUriStr = prefs.getString("photo_uri_$hash", null)

            // Determine icon resource based on platform
            val iconRes = ChatParserFactory.getParserByPlatform(platformStr)?.getIconResId(context)
                ?: R.drawable.ic_menu_show_all

            val intent = Intent(context, MainActivity::class.java).apply {
                action = MainActivity.ACTION_OPEN_CHAT
                putExtra("CHAT_DISPLAY_NAME", name)
                putExtra("platform", platformStr)
                putExtra("CHAT_FILE_URI", fileUri)
                putExtra("CHAT_FILE_PATH", extractedPath)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }

            val icon = createShortcutIcon(context, photoUriStr, iconRes)

            val shortcut = ShortcutInfo.Builder(context, "chat_$hash")
                .setActivity(ComponentName(context, OnboardingActivity::class.java))
                .setShortLabel(name)
                .setLongLabel(name)
                .setIcon(icon)
                .setIntent(intent)
                .setRank(index + 2) // Start recent chats after the two fixed shortcuts
                .build()
            
            shortcuts.add(shortcut)
        }

        try {
            // Assigning dynamicShortcuts replaces the whole published set, so the fixed shortcuts
            // must be rebuilt on every call. The assignment can throw, so failures here are only
            // logged.
            shortcutManager.dynamicShortcuts = shortcuts
            
            // Report shortcut usage to help ranking
            if (conversation != null) {
                // The ID matches the chat_<hash> built above, because the same name always yields
                // the same hashCode string.
                shortcutManager.reportShortcutUsed("chat_${conversation.displayName?.hashCode() ?: 0}")
            }
        } catch (e: Exception) {
            android.util.Log.e("ShortcutUtils", "Failed to update dynamic shortcuts", e)
        }
    }

    /**
     * Creates a shortcut icon from a contact photo URI, or falls back to the provided
     * resource icon if loading fails or no URI is provided.
     */
    private fun createShortcutIcon(
        context: Context,
        photoUriString: String?,
        iconResId: Int
    ): Icon {
        // A URI that fails to open or decode falls through to the resource icon, and only the
        // exception message is logged.
        if (!photoUriString.isNullOrEmpty()) {
            try {
                val uri = photoUriString.toUri()
                val inputStream = context.contentResolver.openInputStream(uri)
                if (inputStream != null) {
                    inputStream.use {
                        val bitmap = BitmapFactory.decodeStream(it)
                        if (bitmap != null) {
                    // Wrap in adaptive bitmap if API is supported
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // From API 26 the photo is center-cropped to a 432 px square for an
                        // adaptive icon; older APIs use the decoded photo as is.
                        return Icon.createWithAdaptiveBitmap(wrapInAdaptiveBitmap(bitmap))
                            } else {
                                return Icon.createWithBitmap(bitmap)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("ShortcutUtils", "Failed to load contact photo: ${e.message}")
            }
        }
        // An iconResId of 0 is replaced by the generic drawable, because 0 is never a valid
        // resource ID.
        return Icon.createWithResource(context, if (iconResId == 0) R.drawable.ic_menu_show_all else iconResId)
    }

    /**
     * Draws the drawable, tinted black, into a bitmap at its intrinsic size. mutate() keeps the
     * tint from changing the drawable state shared with other users of the resource. If the
     * drawable cannot be loaded, the raw resource is used instead.
     */
    private fun createStaticShortcutIcon(context: Context, resId: Int): Icon {
        val drawable = AppCompatResources.getDrawable(context, resId)?.mutate()
        if (drawable != null) {
            // Force drawable to be black
            drawable.setTint(Color.BLACK)
            
            // This needs a positive intrinsic width and height: createBitmap throws for zero or
            // negative sizes, such as the -1 a plain color drawable reports.
            val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return Icon.createWithBitmap(bitmap)
        }
        return Icon.createWithResource(context, resId)
    }

    /**
     * Scales the shorter side to 432 and centers the result, so the longer side is cropped equally
     * on both ends. For example, a 200×100 photo gets scale 4.32 and becomes 864×432, placed at
     * left (432 − 864) / 2 = −216 and top 0.
     */
    private fun wrapInAdaptiveBitmap(source: Bitmap): Bitmap {
        val size = 432 // Standard adaptive icon size
        val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        
        // Scale so the shorter side fills the square, then center (center-crop)
        val scale = size.toFloat() / minOf(source.width, source.height)
        val width = (source.width * scale).toInt()
        val height = (source.height * scale).toInt()
        
        val scaled = Bitmap.createScaledBitmap(source, width, height, true)
        
        val left = (size - width) / 2f
        val top = (size - height) / 2f
        
        canvas.drawBitmap(scaled, left, top, null)
        return result
    }
}
