/*
 * Orders conversations by the wrapped comparator and uses display name only to break its ties.
 */
package com.zalvaza.im2sms

import com.zalvaza.im2sms.chat_preview.ChatConversation

class ConversationNameComparator(
    private val primaryComparator: Comparator<ChatConversation>
): Comparator<ChatConversation> {
    override fun compare(o1: ChatConversation, o2: ChatConversation): Int {
        val primaryResult = primaryComparator.compare(o1, o2)
        // Lowercasing makes "Bob" and "bob" tie, and a null name compares as an empty string, so
        // it sorts before any non-empty name.
        return if (primaryResult != 0) primaryResult else compareValues(o1.displayName?.lowercase() ?: "", o2.displayName?.lowercase() ?: "")
    }
}
