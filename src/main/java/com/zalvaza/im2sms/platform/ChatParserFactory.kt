/*
 * Keeps a list of chat parsers that is built on first use and then reused. Callers look up a
 * parser by file name or by platform name.
 */
package com.zalvaza.im2sms.platform

import com.zalvaza.im2sms.platform_whatsapp.WhatsappTextParser

object ChatParserFactory {
    private var availableParsers: List<ChatParser>? = null
    
    private fun initializeParsers(): List<ChatParser> {
        // The cached list is returned after the first build.
        availableParsers?.let { return it }
        
        // Sorting by lowercase platform name fixes which parser find returns first when several
        // match.
        val parsers = listOf(
            WhatsappTextParser()
        ).sortedBy { it.platformName.lowercase() }
        
        availableParsers = parsers
        return parsers
    }
    
    fun getParserForFile(fileName: String?): ChatParser? {
        // A null file name returns null without building the list.
        return fileName?.let { name ->
            initializeParsers().find { it.canParse(name) }
        }
    }
    
    fun getParserByPlatform(platform: String): ChatParser? {
        val lowerPlatform = platform.lowercase()
        return initializeParsers().find { it.platformName.lowercase() == lowerPlatform }
    }
    
    fun getAvailableParsers(): List<ChatParser> {
        return initializeParsers()
    }
    
}
