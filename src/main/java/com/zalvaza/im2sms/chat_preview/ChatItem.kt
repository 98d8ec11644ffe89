package com.zalvaza.im2sms.chat_preview

import com.zalvaza.im2sms.platform.ChatMessage

/**
 * Represents an item in the chat detail RecyclerView.
 * It can be either an actual chat message or a date header.
 */
sealed class ChatItem {
    /**
     * Represents a chat message.
     * @param message The ChatMessage object containing message details.
     */
    data class MessageItem(val message: ChatMessage) : ChatItem()

    /**
     * Represents a date header in the chat list.
     * @param date The date string to display in the header.
     */
    data class DateHeaderItem(val date: String) : ChatItem()
}
