/*
 * Replaces the activity's loaded conversations with the new list, clears the loading flag, then
 * reapplies the filter so the screen shows the new data.
 */
package com.zalvaza.im2sms

import com.zalvaza.im2sms.chat_preview.ChatConversation

class ConversationListUpdater(
    private val activity: MainActivity,
    private val newList: List<ChatConversation>
) {
    fun run() {
        activity.allLoadedConversations.clear()
        activity.allLoadedConversations.addAll(newList)
        activity.isCurrentlyLoading = false
        activity.applyFilterAndRefreshUI()
    }
}
