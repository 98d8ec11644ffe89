/*
 * Reads a WhatsApp text export line by line and turns it into ChatMessage records. A line that
 * matches messagePattern starts a new message, and any later non-matching line is added to a
 * pending buffer. Each time a new header arrives, and once more at the end of input,
 * processAccumulatedMessage turns the buffered text into one message: it resolves media
 * attachments, works out the message direction and parses the timestamp. Every public parse call
 * builds a fresh ParseState, whose normalized names and per-sender caches are shared by all
 * flushes of that call. Lines that come before the first header each become their own system
 * message.
 */
package com.zalvaza.im2sms.platform_whatsapp

import com.zalvaza.im2sms.R
import com.zalvaza.im2sms.platform.ChatMessage
import com.zalvaza.im2sms.platform.ChatParser
import com.zalvaza.im2sms.util.ContactUtils
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.regex.Pattern

class WhatsappTextParser : ChatParser {

    override val platformName: String = "WhatsApp"
    override fun getIconResId(): Int = R.drawable.platform_whatsapp
    override fun getPlatformTitleResId(): Int = R.string.platform_whatsapp
    override fun getPlatformInstructionsResId(): Int = R.string.platform_instructions_whatsapp

    companion object {
        private const val WHATSAPP_ENCRYPTION_NOTICE_LOWERCASE = "messages and calls are end-to-end encrypted"
        private const val WHATSAPP_EDITED_MESSAGE_TAG = "<This message was edited>"

        // Regex to get only the digits from a string
        private val DIGITS_ONLY = Regex("[^0-9]")
    }

    // Holds pre-calculated normalized name parts for efficient comparison.
    private class NormalizedName(name: String) {
        /**
         * Lowercased so that case differences alone never stop the exact comparison in
         * isSamePerson.
         */
        val cleaned: String = ContactUtils.cleanString(name).lowercase()
        /**
         * Every non-digit character is removed, so "+44 7700-900" gives "447700900".
         */
        val digits: String = cleaned.replace(DIGITS_ONLY, "")
        /**
         * Leading zeros are dropped, so "0044..." and "44..." compare equal in isSamePerson.
         */
        val digitsTrimmed: String = digits.trimStart('0')
    }

    /**
     * Encapsulates the state for a single parsing operation, including normalized names and caches.
     */
    private class ParseState(userScreenNames: Set<String>, val otherPartyNames: Set<String>) {
        // Pre-calculate all normalized versions of user names once.
        val normalizedUserNames = userScreenNames.map { NormalizedName(it) }
        /**
         * Kept alongside the raw otherPartyNames because a matched sender is renamed to a raw
         * name, not a normalized one.
         */
        val normalizedOtherPartyNames = otherPartyNames.map { NormalizedName(it) }

        // Avoids re-comparing the same sender string multiple times.
        val senderIsUserCache = mutableMapOf<String, Boolean>()
        // Cache for checking if a sender is the other party.
        val senderIsOtherCache = mutableMapOf<String, Boolean>()
    }

    /**
     * Group 1 is the date with "/" or "." separators, group 2 the time with optional seconds and
     * AM/PM, group 3 the optional sender up to the first colon after " - ", and group 4 the rest.
     * "25/12/23, 18:01 - Ann: hi" gives "Ann" and "hi", while "25/12/23, 18:01 - Ann left" has no
     * colon after the dash, so the sender is null.
     */
    private val messagePattern: Pattern = Pattern.compile(
        """^(\d{1,2}[/.]\d{1,2}[/.]\d{2,4}),?\s*(\d{1,2}:\d{2}(?::\d{2})?(?:\s*[AP]M)?)\s*-\s*(?:([^:]+):\s*)?(.*)$""",
        Pattern.CASE_INSENSITIVE
    )
    /**
     * Used with find, so the match may sit anywhere in the content. Group 1 is a name ending in a
     * listed extension, followed by a parenthesized note and then a line end; "IMG-1.jpg (file
     * attached)" yields "IMG-1.jpg". The lazy name group can still begin at the start of the line,
     * so "see IMG-1.jpg (file attached)" yields "see IMG-1.jpg".
     */
    private val mediaAttachedPattern: Pattern = Pattern.compile(
        """(?:<attached:\s*)?([^<>\n]*?\.(?i:jpg|jpeg|png|mp4|3gp|mov|gif|pdf|doc|docx|xls|xlsx|webp|ogg|mp3|wav|zip|txt))>?\s*\(.*?\)\s*(?:\n|$)""",
        Pattern.CASE_INSENSITIVE
    )
    /**
     * Recognizes the media placeholder in the wordings listed, ignoring case.
     */
    private val mediaOmittedPattern: Pattern = Pattern.compile(
        """<(?:Media omitted|Media omessi|Media omis|Omitted media)>""",
        Pattern.CASE_INSENSITIVE
    )

    /**
     * The decision rests only on the file name containing "whatsapp", in any case.
     */
    override fun canParse(fileName: String): Boolean {
        return fileName.lowercase().contains("whatsapp")
    }

    /**
     * "WhatsApp Chat with Ann.txt" becomes "Ann".
     */
    override fun getDerivedDisplayName(fileName: String): String {
        return fileName.removeSuffix(".txt")
            .removeSuffix(".zip")
            .replace("WhatsApp Chat - ", "", ignoreCase = true)
            .replace("WhatsApp Chat with ", "", ignoreCase = true)
            .trim()
    }

    /**
     * Any name containing "Group", in any case, counts as a group even without the "WhatsApp Chat
     * - " prefix.
     */
    override fun isGroupChatFromFileName(fileName: String): Boolean {
        return fileName.contains("WhatsApp Chat - ", ignoreCase = true) || fileName.contains("Group", ignoreCase = true)
    }

    /**
     * The media map is empty here, so no attachment ever gets a local path.
     */
    override fun parseChat(
        chatContent: String,
        userScreenNames: Set<String>,
        otherPartyNames: Set<String>
    ): List<ChatMessage> {
        val state = ParseState(userScreenNames, otherPartyNames)
        // The text goes to bytes and back because parse reads only streams; parse decodes them as
        // UTF-8.
        val inputStream = chatContent.byteInputStream()
        return parse(inputStream, emptyMap(), state)
    }

    override fun parseChat(
        chatContent: String,
        mediaFilePaths: Map<String, String>,
        userScreenNames: Set<String>,
        otherPartyNames: Set<String>
    ): List<ChatMessage> {
        val state = ParseState(userScreenNames, otherPartyNames)
        val inputStream = chatContent.byteInputStream()
        return parse(inputStream, mediaFilePaths, state)
    }

    /**
     * The whole stream is still parsed; maxMessages only trims the finished list to its newest
     * entries.
     */
    override fun parseLatestMessages(
        inputStream: InputStream,
        maxMessages: Int,
        mediaFilePaths: Map<String, String>,
        userScreenNames: Set<String>,
        otherPartyNames: Set<String>
    ): List<ChatMessage> {
        val state = ParseState(userScreenNames, otherPartyNames)
        return parse(inputStream, mediaFilePaths, state, maxMessages)
    }

    override fun isGroupChat(chatContent: String): Boolean {
        // With empty name sets, no sender is renamed, so distinct raw senders can be counted.
        val state = ParseState(emptySet(), emptySet())
        // The limit keeps the last 50 messages of the chat, not the first 50.
        val messages = parse(chatContent.byteInputStream(), emptyMap(), state, 50)
        val senders = messages.mapNotNull { it.sender?.trim()?.lowercase() }.toSet()
        // Null-sender system messages are left out, so three distinct named senders among those 50
        // make it a group.
        return senders.size > 2
    }

    private fun cleanMessageContent(content: String?): String? {
        if (content == null) return null
        // Only one trailing edit tag is removed; a tag in the middle of the text stays.
        return if (content.endsWith(WHATSAPP_EDITED_MESSAGE_TAG)) {
            content.removeSuffix(WHATSAPP_EDITED_MESSAGE_TAG).trimEnd()
        } else {
            content
        }
    }

    private fun isEncryptionNotice(content: String?): Boolean {
        return content?.lowercase()?.contains(WHATSAPP_ENCRYPTION_NOTICE_LOWERCASE) == true
    }

    /**
     * lastMessageDate stays null until the first header, and that null is how the loop tells
     * preamble lines apart from continuation lines.
     */
    private fun parse(
        inputStream: InputStream,
        mediaFilePaths: Map<String, String>,
        state: ParseState,
        limit: Int = Int.MAX_VALUE
    ): List<ChatMessage> {
        val messagesToProcess = mutableListOf<ChatMessage>()

        var lastMessageDate: String? = null
        var lastMessageTime: String? = null
        var lastMessageSender: String? = null
        val pendingMessageContent = StringBuilder()

        try {
            BufferedReader(InputStreamReader(inputStream, StandardCharsets.UTF_8)).use { reader ->
                reader.forEachLine { line ->
                    if (line.isBlank()) {
                        // Inside a message a blank line is kept as a line break; before the first
                        // header it is dropped.
                        if (lastMessageDate != null) pendingMessageContent.append("\n")
                        return@forEachLine
                    }

                    val matcher = messagePattern.matcher(line)
                    if (matcher.matches()) {
                        val currentDate = matcher.group(1)
                        val currentTime = matcher.group(2)
                        val currentSender = matcher.group(3)
                        val initialContentSegment = matcher.group(4)?.trim() ?: ""

                        // Built from the previous message's fields before they are overwritten,
                        // because the flush below finalizes that previous message, e.g. "25/12/23,
                        // 18:01 - Ann: ".
                        val headerPrefix = "${lastMessageDate ?: ""}, ${lastMessageTime ?: ""} - ${if (lastMessageSender != null) lastMessageSender + ": " else ""}"

                        // Must run before the append below, otherwise the new message's first text
                        // would merge into the previous message. On the first header the buffer is
                        // empty, so nothing is emitted.
                        processAccumulatedMessage(pendingMessageContent, mediaFilePaths, state, messagesToProcess, lastMessageDate, lastMessageTime, lastMessageSender, headerPrefix)

                        // A header with no text and no following lines leaves the buffer empty, so
                        // the flush skips it and no message is produced.
                        pendingMessageContent.append(initialContentSegment)
                        lastMessageDate = currentDate
                        lastMessageSender = currentSender
                        lastMessageTime = currentTime

                    } else {
                        if (lastMessageDate != null) {
                            // Continuation lines are kept as written; only the ends of the joined
                            // text are trimmed at flush.
                            pendingMessageContent.append("\n").append(line)
                        } else {
                            val trimmedLine = line.trim()

                            if (isEncryptionNotice(trimmedLine)) return@forEachLine

                            if (trimmedLine.isNotEmpty()) {
                                val cleanedTrimmedLine = cleanMessageContent(trimmedLine)

                                if (cleanedTrimmedLine != null) {
                                    // The placeholder check runs on the line before the edit tag
                                    // is removed.
                                    val isOmitted = mediaOmittedPattern.matcher(trimmedLine).find()
                                    messagesToProcess.add(ChatMessage(rawLine = trimmedLine, sender = null, content = cleanedTrimmedLine, timestamp = null, isSystemMessage = true, isMediaOmitted = isOmitted, attachedFileName = null, mediaLocalPath = null, platform = this.platformName, isSentByUser = false))
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Keep whatever was parsed before reading failed
        }

        // The last message has no later header to trigger its flush, so it is flushed here; this
        // also runs after a read failure.
        val headerPrefix = "${lastMessageDate ?: ""}, ${lastMessageTime ?: ""} - ${if (lastMessageSender != null) lastMessageSender + ": " else ""}"
        processAccumulatedMessage(pendingMessageContent, mediaFilePaths, state, messagesToProcess, lastMessageDate, lastMessageTime, lastMessageSender, headerPrefix)

        // Keeps the newest entries: 120 messages with a limit of 50 return messages 71 to 120.
        return if (messagesToProcess.size > limit) {
            messagesToProcess.takeLast(limit)
        } else {
            messagesToProcess
        }
    }

    /**
     * Called with the fields of the message that was buffered, and clears the buffer so the next
     * message starts empty.
     */
    private fun processAccumulatedMessage(
        pending: StringBuilder,
        mediaFilePaths: Map<String, String>,
        state: ParseState,
        resultList: MutableList<ChatMessage>,
        date: String?, time: String?, sender: String?, headerPrefix: String
    ) {
        if (pending.isEmpty()) return

        val rawContent = pending.toString().trim()
        pending.clear()

        // The encryption notice is dropped even when it comes with a header.
        if (isEncryptionNotice(rawContent)) return

        val cleanedContent = cleanMessageContent(rawContent) ?: ""

        var displayText = cleanedContent
        var mediaFileName: String? = null
        var mediaFilePath: String? = null

        val matcher = mediaAttachedPattern.matcher(cleanedContent)
        // When a file name is found, displayText becomes that name alone, so other text in the
        // message, such as a caption line, is not kept.
        if (matcher.find()) {
            val attachedName = matcher.group(1)?.trim() ?: ""
            displayText = attachedName
            if (mediaFilePaths.isNotEmpty()) {
                // Keys are lowercased so "IMG-1.JPG" in the chat finds "img-1.jpg" in the map.
                val lowerCaseMap = mediaFilePaths.mapKeys { it.key.lowercase() }
                val cleanContentName = attachedName.lowercase()

                if (lowerCaseMap.containsKey(cleanContentName)) {
                    mediaFileName = attachedName
                    mediaFilePath = lowerCaseMap[cleanContentName]
                } else {
                    // The fallback compares names without extensions, so "img-1.jpg" matches a
                    // stored "img-1.jpeg". The lowercased key then becomes the file name, and the
                    // first matching entry in map order wins.
                    val nameWithoutExt = cleanContentName.substringBeforeLast(".")
                    val fuzzyMatch = lowerCaseMap.entries.find {
                        val keyNameWithoutExt = it.key.substringBeforeLast(".")
                        keyNameWithoutExt.equals(nameWithoutExt, ignoreCase = true)
                    }
                    if (fuzzyMatch != null) {
                        mediaFileName = fuzzyMatch.key
                        mediaFilePath = fuzzyMatch.value
                    }
                }
            }
        }

        val isMediaOmitted = mediaOmittedPattern.matcher(displayText).find()
        if (isMediaOmitted && mediaFilePath == null) mediaFileName = null

        var realSender = sender

        // A matching user name means outgoing. Otherwise, if other-party names are known, a
        // matching other party means incoming and any other sender means outgoing. With no
        // other-party names, or no sender at all, the message counts as incoming.
        val isOutgoingMessage = if (sender != null) {
            val cache = state.senderIsUserCache
            // The cache is keyed by the raw sender string, so each distinct sender is normalized
            // and compared only once per parse.
            val isUser = cache.getOrPut(sender) {
                val normalizedSender = NormalizedName(sender)
                state.normalizedUserNames.any { currentUserNorm ->
                    isSamePerson(normalizedSender, currentUserNorm)
                }
            }

            if (isUser) {
                true // It's an outgoing message from the user.
            } else {
                // It's not the user, so now check against the other party.
                val hasOtherPartyNames = state.otherPartyNames.isNotEmpty()

                // Only the other party is incoming; every other sender counts as outgoing
                if (hasOtherPartyNames) {
                    val isOtherParty = state.senderIsOtherCache.getOrPut(sender) {
                        val normalizedSender = NormalizedName(sender)
                        state.normalizedOtherPartyNames.any { otherPartyNorm ->
                            isSamePerson(normalizedSender, otherPartyNorm)
                        }
                    }
                    if (isOtherParty) {
                        // All aliases of the other party collapse to the first name in the set's
                        // iteration order.
                        realSender = state.otherPartyNames.first()
                    }
                    !isOtherParty // Outgoing if it's NOT the other party.
                } else false // No other party known
            }
        } else false

        // rawLine is rebuilt from the header and displayText, not copied from the source lines. A
        // null-sender entry is not marked as a system message when its text starts with "http".
        resultList.add(ChatMessage(
            rawLine = headerPrefix + displayText,
            sender = realSender,
            content = displayText,
            timestamp = parseTimestampInternal(date, time),
            isSystemMessage = sender == null && !displayText.startsWith("http"),
            isMediaOmitted = isMediaOmitted,
            attachedFileName = mediaFileName,
            mediaLocalPath = mediaFilePath,
            platform = this.platformName,
            isSentByUser = isOutgoingMessage
        ))
    }

    /**
     * Returns epoch milliseconds, read in the default time zone that SimpleDateFormat uses.
     */
    private fun parseTimestampInternal(dateStr: String?, timeStr: String?): Long? {
        if (dateStr == null || timeStr == null) return null
        // "25.12.23" becomes "25/12/23", so the slash formats apply to both styles.
        val normalizedDateStr = dateStr.replace('.', '/')
        // Uppercasing "pm" to "PM" lets the US-locale am/pm marker parse; seconds, which the
        // formats do not read, are dropped and the marker set off by one space, e.g. "6:01:15pm"
        // becomes "6:01 PM".
        val normalizedTimeStr = timeStr.trim().uppercase(Locale.US)
            .replace(Regex("""^(\d{1,2}:\d{2})(?::\d{2})?\s*"""), "$1 ").trim()

        val formats = listOf(
            "dd/MM/yyyy HH:mm", "dd/MM/yyyy hh:mm a", "MM/dd/yyyy HH:mm", "MM/dd/yyyy hh:mm a",
            "dd/MM/yy HH:mm", "dd/MM/yy hh:mm a", "MM/dd/yy HH:mm", "MM/dd/yy hh:mm a",
            "d/M/yy HH:mm", "d/M/yy hh:mm a", "M/d/yy HH:mm", "M/d/yy hh:mm a"
        )

        // The first format that reads the whole text wins, and day-first is tried before
        // month-first, so "03/04/2023" is read as 3 April. Non-lenient parsing rejects out-of-range
        // fields, so "12/25/2023" fails day-first (month 25) and succeeds as month-first. The
        // 4-letter year patterns are only for 4-digit years; "24" goes to the yy patterns as 2024.
        val text = "$normalizedDateStr $normalizedTimeStr"
        for (format in formats) {
            if (format.contains("yyyy") != (normalizedDateStr.substringAfterLast('/').length == 4)) continue
            try {
                val dateFormat = SimpleDateFormat(format, Locale.US).apply { isLenient = false }
                val position = ParsePosition(0)
                val date = dateFormat.parse(text, position)
                // The whole text must be read: "25/12/23 6:01 PM" read with "dd/MM/yy HH:mm" stops
                // before " PM", so it is rejected and "dd/MM/yy hh:mm a" gets a try.
                if (date != null && position.index == text.length) return date.time
            } catch (e: Exception) {
                // Continue
            }
        }
        // No format fitted, so the message is kept with a null timestamp.
        return null
    }

    /**
     * Checks if two people are likely the same based on a looser matching algorithm.
     * Uses pre-calculated NormalizedName objects for efficiency.
     *
     * @param senderNorm The normalized name from the chat sender.
     * @param targetNorm The normalized name to compare against.
     * @return `true` if the names are considered a match, `false` otherwise.
     */
    private fun isSamePerson(senderNorm: NormalizedName, targetNorm: NormalizedName): Boolean {
        // If their clean versions are identical, it's a match
        if (senderNorm.cleaned == targetNorm.cleaned) return true

        // If both look like phone numbers, compare them ignoring leading zeros and prefixes
        if (senderNorm.digits.length >= 7 && targetNorm.digits.length >= 7) {
            // Once both sides have seven or more digits, this result is final. A suffix counts as
            // a match, so "+44 7700 900123" (7700900123 after the prefix is dropped... digits
            // 447700900123) and "07700900123" (trimmed 7700900123) are treated as the same person.
            return senderNorm.digitsTrimmed == targetNorm.digitsTrimmed ||
                    senderNorm.digitsTrimmed.endsWith(targetNorm.digitsTrimmed) ||
                    targetNorm.digitsTrimmed.endsWith(senderNorm.digitsTrimmed)
        }

        // Shorter digit runs must be non-empty and match exactly
        return senderNorm.digits.isNotEmpty() && senderNorm.digits == targetNorm.digits
    }
}
