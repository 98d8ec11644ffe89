/*
 * Reads the text at a content URI through readTextFile, or returns null if no stream opens.
 */
package com.zalvaza.im2sms.chat_preview

import android.net.Uri

suspend fun ChatDetailActivity.readChatContent(fileUri: Uri): String? {
    return contentResolver.openInputStream(fileUri)?.use { inputStream ->
        readTextFile(inputStream)
    }
}
