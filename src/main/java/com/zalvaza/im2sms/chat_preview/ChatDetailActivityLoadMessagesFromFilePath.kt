/*
 * Reads a chat export text file off the main thread, gathers the image and video files in its
 * folder, works out the user's own names and, for one-to-one chats, the other party's contact
 * identities, then parses the text and builds an adapter list with date headers. Back on the
 * calling context it stores the messages and the group flag on the activity, submits the list
 * while the recycler is hidden, and reveals it after scrolling to the bottom. A group chat with no
 * saved self name and no message marked as sent by the user triggers a display-name prompt.
 * Cancellation is rethrown, and any other failure shows a read error.
 */
package com.zalvaza.im2sms.chat_preview

import android.view.View
import com.zalvaza.im2sms.R
import com.zalvaza.im2sms.util.ContactUtils
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Load messages from a chat file and show them in the preview.
 */
internal suspend fun ChatDetailActivity.loadMessagesFromFilePath(filePath: String) {
    try {
        val file = File(filePath)

        // Read file content on background thread
        val fileContent = withContext(Dispatchers.IO) {
            readTextFile(FileInputStream(file))
        }

        // Parse the file on background thread
        val (isGroup, chatMessages, adapterList) = withContext(Dispatchers.IO) {
            // Build media map from the same directory as the .txt file
            val mediaPaths = file.parentFile?.listFiles()?.asSequence()?.filter {
                // Names are lowercased so extensions match in any case; the map goes from bare
                // file name to absolute path, and a missing parent directory gives an empty map.
                val name = it.name.lowercase()
                name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || 
                name.endsWith(".mp4") || name.endsWith(".3gp") || name.endsWith(".mov") || name.endsWith(".gif")
            }?.associate { it.name to it.absolutePath } ?: emptyMap<String, String>()
            
            val isGroup = parser.isGroupChat(fileContent)
            
            val prefs = getSharedPreferences("IM2SMS_Prefs", android.content.Context.MODE_PRIVATE)
            val userNames = prefs.getStringSet("user_display_names", emptySet())?.toMutableSet() ?: mutableSetOf()
            val legacyName = prefs.getString("user_display_name", "") ?: ""
            // The single-name setting is merged in only when no stored name matches it ignoring
            // case, so "Ana" is not added beside "ana".
            if (legacyName.isNotBlank() && userNames.none { it.equals(legacyName, ignoreCase = true) }) {
                userNames.add(legacyName)
            }
            // This block runs on the IO dispatcher, so lastLoadedSelfNames is assigned on the main
            // thread.
            withContext(Dispatchers.Main) {
                lastLoadedSelfNames = userNames
            }

            // Contact identities of the other party, collected for 1:1 chats only
            val otherPartyNames = mutableSetOf<String>()
            if (!isGroup) {
                currentChatName?.let { name ->
                    otherPartyNames.addAll(ContactUtils.getAllContactIdentities(this@loadMessagesFromFilePath, name))
                }
                // Also include the filename-derived display name if it differs from the contact name
                currentRawFileName?.let { rawName ->
                    val derived = parser.getDerivedDisplayName(rawName)
                    // The check avoids a second lookup when the derived name equals
                    // currentChatName; if currentChatName is null, any derived name is looked up.
                    if (derived != currentChatName) {
                        otherPartyNames.addAll(ContactUtils.getAllContactIdentities(this@loadMessagesFromFilePath, derived))
                    }
                }
            }

            val parsed = parser.parseChat(
                chatContent = fileContent,
                mediaFilePaths = mediaPaths,
                userScreenNames = userNames,
                otherPartyNames = otherPartyNames
            )

            // System lines and blank messages are dropped before headers are built, so an export
            // holding only system lines counts as empty below.
            val chatMessages = parsed.filter { !it.isSystemMessage && it.content.isNotBlank() }
            val adapterList = MessageAdapter.withDateHeaders(
                this@loadMessagesFromFilePath,
                chatMessages
            )

            Triple(isGroup, chatMessages, adapterList)
        }

        if (chatMessages.isEmpty()) {
            showLoading(false)
            showError(getString(R.string.error_reading_preview))
            return
        }

        currentMessages = chatMessages
        isGroupChat = isGroup
        updateHeaderClickability()
        messageAdapter.setIsGroupChat(isGroupChat)
        messagesRecyclerView.visibility = View.VISIBLE
        // Alpha 0 hides the list during submitList and the first scroll, and the delayed callback
        // later fades it in.
        messagesRecyclerView.alpha = 0f
        messageAdapter.submitList(adapterList) {
            scrollToBottom(animate = false)
            
            // Final scroll after layout is settled with a tiny delay
            messagesRecyclerView.postDelayed({
                // The 50 ms step checks that the activity is still alive before touching its
                // views.
                if (!isDestroyed && !isFinishing) {
                    scrollToBottom(animate = false)
                    showLoading(false)
                    importButton.visibility = View.VISIBLE
                    messagesRecyclerView.animate().alpha(1f).setDuration(100).start()
                }
            }, 50)
        }

        // For group chats with no configured display name and no message attributed
        // to the user, ask the user for their display name.
        if (isGroupChat) {
            val prefs = getSharedPreferences("IM2SMS_Prefs", android.content.Context.MODE_PRIVATE)
            val userNames = prefs.getStringSet("user_display_names", emptySet()) ?: emptySet()
            val legacyName = prefs.getString("user_display_name", "") ?: ""
            if (userNames.isEmpty() && legacyName.isBlank()) {
                val noneSentByUser = chatMessages.none { it.isSentByUser }
                if (noneSentByUser) {
                    showSetDisplayNameDialog()
                }
            }
        }
    } catch (e: CancellationException) {
        // Rethrowing keeps coroutine cancellation from being reported as a read failure by the
        // generic catch below.
        throw e
    } catch (e: Exception) {
        showLoading(false)
        showError(getString(R.string.error_read_failed))
    }
}
