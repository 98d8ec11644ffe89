/*
 * Summarizes one chat for a preview list; @Parcelize makes it Parcelable, so it can be passed
 * between Android components in an Intent or Bundle.
 */
package com.zalvaza.im2sms.chat_preview

import android.net.Uri
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ChatConversation(
    val id: String?,
    val displayName: String?,
    val contactName: String? = null,
    val lastMessagePreview: String?,
    val lastMessageTimestamp: Long,
    var iconResId: Int? = null,
    val iconPath: String? = null,
    val contactPhotoUri: Uri?,
    val unreadCount: Int = 0,
    val sourceFilePath: String?,
    val extractedTxtFilePath: String? = null, // Path to extracted .txt file
    val isGroupChat: Boolean = false,
    val participantList: List<String> = emptyList(),
    val platform: String = "",
    val lastModified: Long = 0L
) : Parcelable
