/*
 * Plain JUnit tests of WhatsappTextParser on inline chat text, with no Android runtime. They cover
 * senders, own-message flags, timestamps in both clock styles, multi-line messages, matching of
 * phone numbers and media files, and group detection. millis() builds the expected epoch times
 * from a day/month/year pattern in Locale.US and the default time zone, so they match what the
 * parser yields for the same wall-clock times.
 */
package com.zalvaza.im2sms.platform_whatsapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Locale

class WhatsappTextParserTest {

    private val parser = WhatsappTextParser()

    private fun millis(text: String) = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).parse(text)!!.time

    @Test
    fun parsesSendersSentFlagsAndTimestamps() {
        // Four dated lines yield 3 messages: the encryption notice has no sender and is dropped.
        // "second line" joins the previous message after a newline, and the edited marker is
        // stripped.
        val chat = """
            12/03/2023, 14:05 - Messages and calls are end-to-end encrypted. No one outside of this chat can read them.
            12/03/2023, 14:05 - Ann: Hello there
            12/03/2023, 14:07 - Me: Hi Ann
            second line
            13/03/2023, 09:00 - Ann: Bye <This message was edited>
        """.trimIndent()

        // The name "me" matches the sender "Me", so matching ignores case.
        val messages = parser.parseChat(chat, setOf("me"))

        assertEquals(listOf("Ann", "Me", "Ann"), messages.map { it.sender })
        assertEquals(listOf(false, true, false), messages.map { it.isSentByUser })
        assertEquals(listOf(millis("12/03/2023 14:05"), millis("12/03/2023 14:07"), millis("13/03/2023 09:00")), messages.map { it.timestamp })
        assertEquals("Hi Ann\nsecond line", messages[1].content)
        assertEquals("Bye", messages[2].content)
    }

    @Test
    fun twelveHourTimesWithTwoDigitYearsKeepTheirHalfOfTheDayAndCentury() {
        // Here the first number is read as the day: "2/9/24" is 2 September 2024. "6:01 PM"
        // becomes 18:01 and "7:30am" becomes 07:30.
        val chat = "2/9/24, 6:01 PM - +44 7700 900201: Next book: Dune\n2/10/24, 7:30am - Pat: Started it"

        val messages = parser.parseChat(chat)

        assertEquals(listOf(millis("02/09/2024 18:01"), millis("02/10/2024 07:30")), messages.map { it.timestamp })
    }

    @Test
    fun otherPartyNamesMakeEveryOtherSenderTheUser() {
        val chat = "12/03/2023, 14:05 - +44 7700 900123: Hello\n12/03/2023, 14:06 - Bob: Hi"

        // otherPartyNames lists the other side instead of the user; every sender not matching it
        // counts as the user.
        val messages = parser.parseChat(chat, otherPartyNames = setOf("07700900123"))

        // The international form matches the local number, so only Bob counts as the user.
        assertEquals(listOf(false, true), messages.map { it.isSentByUser })
        // The matched sender is reported as the given name, not as the number written in the chat.
        assertEquals("07700900123", messages[0].sender)
    }

    @Test
    fun mapsAttachedMediaToLocalFilesAndSpotsGroups() {
        val chat = "12/03/2023, 14:05 - Ann: IMG-1.jpg (file attached)\n12/03/2023, 14:06 - Bob: hi\n12/03/2023, 14:07 - Cy: yo"

        // The media key differs in letter case from the attached name and still matches, while the
        // message text stays the file name.
        val messages = parser.parseChat(chat, mapOf("img-1.JPG" to "/tmp/img-1.JPG"))

        assertEquals("/tmp/img-1.JPG", messages[0].mediaLocalPath)
        assertEquals("IMG-1.jpg", messages[0].content)
        assertTrue(parser.isGroupChat(chat))
        // Only Ann and Bob remain in the first two lines, which is not a group; the third sender
        // makes the full chat one.
        assertFalse(parser.isGroupChat(chat.lines().take(2).joinToString("\n")))
    }
}
