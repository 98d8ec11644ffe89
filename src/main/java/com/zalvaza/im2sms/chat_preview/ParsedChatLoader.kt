/*
 * Parses chat text for ChatDetailActivity. It first decides whether the chat is a group chat and
 * collects the user's own display names from preferences. For one-to-one chats, it also gathers
 * the contact's identities to exclude. Parsed messages are then filtered and interleaved with date
 * headers. It returns the group flag, the messages and the display items.
 */
package com.zalvaza.im2sms.chat_preview

import android.content.Context.MODE_PRIVATE
import com.zalvaza.im2sms.platform.ChatMessage
import com.zalvaza.im2sms.util.ContactUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ChatDetailActivity.loadParsedChat(chatContent: String): Triple<Boolean, List<ChatMessage>, List<ChatItem>> {
    val isGroup = parser.isGroupChat(chatContent)
    val prefs = getSharedPreferences("IM2SMS_Prefs", MODE_PRIVATE)
    // The stored set is copied into a new mutable set, because a set returned by getStringSet must
    // not be modified.
    val selfNames = prefs.getStringSet("user_display_names", emptySet())?.toMutableSet() ?: mutableSetOf()
    val lastPrimaryName = prefs.getString("user_display_name", "") ?: ""
    // Include the primary display name unless it is already present (case-insensitive)
    if (lastPrimaryName.isNotBlank() && selfNames.none { it.equals(lastPrimaryName, ignoreCase = true) }) {
        selfNames.add(lastPrimaryName)
    }
    // The activity field is written on the main thread, while the rest of the work stays in the
    // caller's context.
    withContext(Dispatchers.Main) { lastLoadedSelfNames = selfNames }

    val excludeNames = mutableSetOf<String>()
    if (!isGroup) {
        currentChatName?.let { name -> excludeNames.addAll(ContactUtils.getAllContactIdentities(this, name)) }
        currentRawFileName?.let { raw ->
            val derived = parser.getDerivedDisplayName(raw)
            // The name derived from the raw file is added only when it differs from the chat name,
            // so the same identities are not looked up twice.
            if (derived != currentChatName) excludeNames.addAll(ContactUtils.getAllContactIdentities(this, derived))
        }
    }

    // System messages and blank messages are removed before headers are built, so date headers
    // appear only above messages that are kept.
    val messages = parser.parseChat(chatContent, selfNames, excludeNames)
        .filter { !it.isSystemMessage && it.content.isNotBlank() }
    val items = MessageAdapter.withDateHeaders(this, messages)
    return Triple(isGroup, messages, items)
}
