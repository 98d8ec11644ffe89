package com.zalvaza.im2sms.platform

import android.content.Context
import java.io.InputStream

/**
 * One implementation per chat export format. ChatParserFactory picks among them.
 */
interface ChatParser {
    val platformName: String
    fun getPlatformTitleResId(): Int
    fun getPlatformInstructionsResId(): Int

    fun getIconResId(): Int

    // Context-aware variant; defaults to the plain icon resource
    fun getIconResId(context: Context): Int = getIconResId()
    
    // Parse chat content and return list of messages
    fun parseChat(
        chatContent: String,
        userScreenNames: Set<String> = emptySet(),
        otherPartyNames: Set<String> = emptySet()
    ): List<ChatMessage>
    
    // Parse chat content with media file paths mapping
    fun parseChat(
        chatContent: String,
        mediaFilePaths: Map<String, String>,
        userScreenNames: Set<String> = emptySet(),
        otherPartyNames: Set<String> = emptySet()
    ): List<ChatMessage>
    
    // Parse up to maxMessages latest messages from a chat stream
    fun parseLatestMessages(
        inputStream: InputStream,
        maxMessages: Int,
        mediaFilePaths: Map<String, String> = emptyMap(),
        userScreenNames: Set<String> = emptySet(),
        otherPartyNames: Set<String> = emptySet()
    ): List<ChatMessage>
    
    // Check if this parser can handle the given filename
    fun canParse(fileName: String): Boolean
    
    // Check if a chat is a group chat based on content
    fun isGroupChat(chatContent: String): Boolean
    
    // Check if a chat file is a group chat based on filename only
    fun isGroupChatFromFileName(fileName: String): Boolean {
        // Case-insensitive substring match. "Group chat.txt" and "MYGROUP" both count, and so does
        // any name that merely contains "group".
        return fileName.contains("group", ignoreCase = true)
    }
    
    // Derive a display name from the filename
    fun getDerivedDisplayName(fileName: String): String
}
