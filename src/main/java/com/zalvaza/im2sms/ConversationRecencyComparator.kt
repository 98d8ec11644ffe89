/*
 * Sorts conversations newest first, because the two last-message timestamps are compared in
 * swapped order.
 */
package com.zalvaza.im2sms

import com.zalvaza.im2sms.chat_preview.ChatConversation

class ConversationRecencyComparator : Comparator<ChatConversation> {
    override fun compare(o1: ChatConversation, o2: ChatConversation): Int {
        return compareValues(o2.lastMessageTimestamp, o1.lastMessageTimestamp)
    }
}
