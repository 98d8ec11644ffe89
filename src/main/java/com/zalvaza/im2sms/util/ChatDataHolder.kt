/*
 * Holds one list of parsed chat messages in process memory; null until assigned.
 */
package com.zalvaza.im2sms.util

import com.zalvaza.im2sms.platform.ChatMessage

object ChatDataHolder {
    var messages: List<ChatMessage>? = null
}
