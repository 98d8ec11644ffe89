/*
 * Robolectric tests of the chat preview. In portrait it is ChatDetailActivity; in landscape
 * (Config qualifiers "land") it is a ChatDetailFragment inside MainActivity's detail_container.
 * rows() lays out the message list and turns each item into a labelled string, so assertions
 * compare whole transcripts: date headers, own messages and received ones with sender names. Chats
 * come from files written to the temporary folder that setUp registers, reached by tapping
 * MainActivity's conversation list through openRow or by building the detail screen with extras.
 * The tests also cover the own-name prompt and its reparsing, the header's SMS action and the
 * error text for unreadable files.
 */
package com.zalvaza.im2sms.chat_preview

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.zalvaza.im2sms.MainActivity
import com.zalvaza.im2sms.R
import com.zalvaza.im2sms.TestSupport
import com.zalvaza.im2sms.TestSupport.chat
import com.zalvaza.im2sms.TestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.DocumentsProviderStub
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChatPreviewTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * Three senders across two days, so the preview shows two date headers and five items in all.
     */
    private val group = chat("15/03/2023, 09:00 - Dad: Dinner?", "15/03/2023, 09:01 - Mum: Yes", "16/03/2023, 09:02 - Sis: Sure")

    @Before
    fun setUp() = TestSupport.onboarded(folder.root)

    /**
     * A RecyclerView binds no view holders until it is measured and laid out. The 5000-pixel
     * height keeps every row on screen, so the !! lookups below do not fail.
     */
    private fun list(root: View) = root.findViewById<RecyclerView>(R.id.messages_recyclerview).also { it.measure(0, 0); it.layout(0, 0, 1000, 5000) }

    /** Each row as "header:<text>", "sent:<text>" or "received:<sender>:<text>". */
    private fun rows(root: View): List<String> {
        val list = list(root)
        return (0 until list.adapter!!.itemCount).map { position ->
            val holder = list.findViewHolderForAdapterPosition(position)!!
            val view = holder.itemView
            when (holder) {
                is MessageAdapter.DateHeaderViewHolder -> "header:" + view.findViewById<TextView>(R.id.date_header_text).text
                is MessageAdapter.SentViewHolder -> "sent:" + view.findViewById<TextView>(R.id.message_content_textview).text
                else -> "received:" + view.findViewById<TextView>(R.id.text_contact_name).let { if (it.visibility == View.VISIBLE) it.text.toString() + ":" else "" } +
                    view.findViewById<TextView>(R.id.message_content_textview).text
            }
        }
    }

    private fun openRow(main: MainActivity, displayName: String) {
        val conversations = main.findViewById<RecyclerView>(R.id.conversations_recyclerview)
        // The conversation list fills asynchronously from the folder, so the row is awaited before
        // layout and lookup.
        waitFor { (conversations.adapter as ChatConversationAdapter).currentList.any { it.displayName == displayName } }
        conversations.measure(0, 0); conversations.layout(0, 0, 1000, 2000)
        val position = (conversations.adapter as ChatConversationAdapter).currentList.indexOfFirst { it.displayName == displayName }
        conversations.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        TestSupport.idle()
    }

    private fun detail(intent: Intent) = Robolectric.buildActivity(ChatDetailActivity::class.java, intent).setup().get()

    @Test
    fun tappingARowOpensThePreviewWithHeadersOwnMessagesAndTheZipImage() {
        TestSupport.prefs.edit().putStringSet("user_display_names", setOf("Me")).commit()
        // Two messages on different days plus two date headers make the 4 items awaited below. The
        // zip's image lets the first message show a picture.
        folder.newFile("WhatsApp Chat with Bob.zip").writeBytes(TestSupport.zip(
            "WhatsApp Chat with Bob.txt" to chat("13/03/2023, 08:00 - Bob: IMG-1.jpg (file attached)", "14/03/2023, 08:01 - Me: Nice").toByteArray(),
            "IMG-1.jpg" to byteArrayOf(1, 2, 3)))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        openRow(main, "Bob")

        // In portrait the list opens the chat as a separate activity, started for a result.
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(ChatDetailActivity::class.java.name, intent.component!!.className)
        val activity = detail(intent)
        waitFor { activity.messageAdapter.itemCount == 4 }

        val root = activity.window.decorView
        // Headers read as full month name, day and year.
        assertEquals(listOf("header:March 13, 2023", "received:IMG-1.jpg", "header:March 14, 2023", "sent:Nice"), rows(root))
        val image = list(root).findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.message_image_view)
        assertEquals(View.VISIBLE, image.visibility)
        // No app can show the image here, which the adapter says.
        image.performClick()
        assertEquals(activity.getString(R.string.error_no_view_image_app), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapeShowsTheChatInTheDetailPaneWithSenderNames() {
        // With "Sis" as the user's name, Sis's message is the only one rendered as sent.
        TestSupport.prefs.edit().putStringSet("user_display_names", setOf("Sis")).commit()
        folder.newFile("WhatsApp Chat - Family Group.txt").writeText(group)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        openRow(main, "Family Group")

        // In landscape nothing new is started; the chat loads into the fragment in the detail
        // pane.
        val fragment = main.supportFragmentManager.findFragmentById(R.id.detail_container) as ChatDetailFragment
        waitFor { list(fragment.requireView()).adapter!!.itemCount == 5 }
        assertEquals(listOf("header:March 15, 2023", "received:Dad:Dinner?", "received:Mum:Yes", "header:March 16, 2023", "sent:Sure"), rows(fragment.requireView()))
    }

    @Test
    fun groupWithoutOwnNameAsksForItAndTheAnswerReparses() {
        val file = folder.newFile("WhatsApp Chat - Family Group.txt").apply { writeText(group) }
        val activity = detail(Intent(TestSupport.app, ChatDetailActivity::class.java)
            .putExtra("CHAT_FILE_PATH", file.path).putExtra("CHAT_DISPLAY_NAME", "Family Group").putExtra("platform", "whatsapp"))
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }

        fun answer(name: String): Dialog {
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.editTextName)!!.setText(name)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            TestSupport.idle()
            return dialog
        }
        // A blank answer stores no name at all; the preference stays null.
        answer("  ")
        assertNull(TestSupport.prefs.getStringSet("user_display_names", null))

        activity.showSetDisplayNameDialog()
        // The stored "mum" still marks Mum's message as sent, so matching ignores case, and the
        // shown list is rebuilt after the answer.
        answer("mum")
        assertEquals(setOf("mum"), TestSupport.prefs.getStringSet("user_display_names", null))
        waitFor { rows(activity.window.decorView).contains("sent:Yes") }
        assertTrue(activity.currentMessages.single { it.sender == "Mum" }.isSentByUser)

        // The list sends a folder chat's URI as a String extra; a saved name reloads that chat too.
        val byUri = detail(Intent(TestSupport.app, ChatDetailActivity::class.java).putExtra("CHAT_FILE_URI", DocumentsProviderStub.documentUri(file.name).toString())
            .putExtra("CHAT_DISPLAY_NAME", "Family Group").putExtra("platform", "whatsapp"))
        waitFor { rows(byUri.window.decorView).contains("sent:Yes") }
        byUri.showSetDisplayNameDialog()
        // Answering again on the URI-loaded chat reparses it so that Dad's message now shows as
        // sent.
        answer("dad")
        waitFor { rows(byUri.window.decorView).contains("sent:Dinner?") }
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapeGroupWhoseStoredNamesSendNothingAsksOnce() {
        // A stored name that matches no sender leaves the group without own messages, which brings
        // up the name prompt.
        TestSupport.prefs.edit().putStringSet("user_display_names", setOf("Zed")).commit()
        folder.newFile("WhatsApp Chat - Family Group.txt").writeText(group)
        openRow(Robolectric.buildActivity(MainActivity::class.java).setup().get(), "Family Group")
        waitFor { ShadowDialog.getShownDialogs().isNotEmpty() }
        // Waiting half a second of wall time after the first dialog means that a second prompt
        // shown meanwhile would make the count fail.
        val settled = System.currentTimeMillis() + 500
        waitFor { System.currentTimeMillis() > settled }
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun headerOfAOneToOneChatOpensAnSmsToTheNumber() {
        val file = folder.newFile("WhatsApp Chat with +44 7700 900123.txt").apply { writeText(chat("14/03/2023, 10:00 - +44 7700 900123: Hi")) }
        val activity = detail(Intent(TestSupport.app, ChatDetailActivity::class.java)
            .putExtra("CHAT_FILE_PATH", file.path).putExtra("CHAT_DISPLAY_NAME", "+44 7700 900123").putExtra("platform", "WhatsApp"))
        // The header's photo area starts an SMS to the chat's display name.
        activity.findViewById<View>(R.id.contact_photo_container).performClick()
        val sms = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        // The number in the smsto URI keeps its spaces, exactly as in the display name.
        assertEquals(Uri.parse("smsto:+44 7700 900123"), sms.data)
    }

    @Test
    fun unreadableOrEmptyFileShowsItsError() {
        val empty = folder.newFile("WhatsApp Chat with Ann.txt")
        // A path that does not exist shows error_read_failed, while an empty file shows
        // error_reading_preview.
        for ((path, error) in listOf(File(folder.root, "missing.txt").path to R.string.error_read_failed, empty.path to R.string.error_reading_preview)) {
            val activity = detail(Intent(TestSupport.app, ChatDetailActivity::class.java)
                .putExtra("CHAT_FILE_PATH", path).putExtra("CHAT_DISPLAY_NAME", "Ann").putExtra("platform", "WhatsApp"))
            val text = activity.findViewById<TextView>(R.id.chat_detail_empty_textview)
            waitFor { text.visibility == View.VISIBLE }
            assertEquals(activity.getString(error), text.text)
        }
    }
}
