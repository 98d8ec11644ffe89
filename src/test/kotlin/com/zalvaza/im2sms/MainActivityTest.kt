/*
 * Robolectric tests for the main screen. Each test uses a temporary folder that
 * TestSupport.onboarded registers as the picked export folder, plus one contact in the contacts
 * provider. The tests write export files and start MainActivity. Because loading runs off the main
 * thread, they poll with waitFor before reading the adapter's currentList or the laid-out rows.
 * They cover ordering and naming, tab and drawer filters, the contacts prompt, the empty state
 * with refresh, and a refresh that ends after the activity has stopped.
 */
package com.zalvaza.im2sms

import android.Manifest
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.zalvaza.im2sms.TestSupport.chat
import com.zalvaza.im2sms.TestSupport.waitFor
import com.zalvaza.im2sms.chat_preview.ChatConversation
import com.zalvaza.im2sms.chat_preview.ChatConversationAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import stubs.ContactsProviderStub

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val folder = TemporaryFolder()

    @Before
    fun setUp() {
        TestSupport.onboarded(folder.root)
        // The contact's number is written differently from the digits in the first export's file
        // name, so that chat shows the contact's name only if the app matches the two forms.
        ContactsProviderStub.instance.add("Ann Example", listOf("+44 7700 900123"))
    }

    private fun writeExports() {
        // Writes two plain-text exports, one zip holding its text and an attached image, and one
        // text file whose name fits no export pattern.
        folder.newFile("WhatsApp Chat with 07700900123.txt").writeText(chat(
            "14/03/2023, 10:00 - 07700900123: Hello", "14/03/2023, 10:05 - Me: See you"))
        folder.newFile("WhatsApp Chat - Family Group.txt").writeText(chat(
            "15/03/2023, 09:00 - Dad: Dinner?", "15/03/2023, 09:01 - Mum: Yes", "15/03/2023, 09:02 - Sis: Sure"))
        folder.newFile("WhatsApp Chat with Bob.zip").writeBytes(TestSupport.zip(
            "WhatsApp Chat with Bob.txt" to chat("13/03/2023, 08:00 - Bob: IMG-1.jpg (file attached)", "13/03/2023, 08:01 - Bob: Look").toByteArray(),
            "IMG-1.jpg" to byteArrayOf(1, 2, 3)))
        // This file must not become a row; every test that calls writeExports expects exactly
        // three.
        folder.newFile("notes.txt").writeText("not a chat export")
    }

    /**
     * setup() takes the activity through create, start and resume, and makes it visible.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun rows(activity: MainActivity): List<ChatConversation> =
        (activity.findViewById<RecyclerView>(R.id.conversations_recyclerview).adapter as ChatConversationAdapter).currentList

    @Test
    fun listsEachRecognisedExportNewestFirstWithContactNames() {
        writeExports()
        val activity = start()
        waitFor { rows(activity).size == 3 }

        val rows = rows(activity)
        // Newest last message first: the group chat's 15/03, then 14/03, then the zip's 13/03
        // (dates are day/month).
        assertEquals(listOf("Family Group", "Ann Example", "Bob"), rows.map { it.displayName })
        assertEquals(listOf("Sure", "See you", "Look"), rows.map { it.lastMessagePreview })
        // Only the chat with three senders counts as a group.
        assertEquals(listOf(true, false, false), rows.map { it.isGroupChat })
        // For the zip, the row points at the text file extracted from the archive, not at the
        // archive.
        assertTrue(rows[2].extractedTxtFilePath!!.endsWith("WhatsApp Chat with Bob.txt"))
        // The rows are laid out on screen, with the contact's name in the second.
        val list = activity.findViewById<RecyclerView>(R.id.conversations_recyclerview)
        // Waits separately for layout, since currentList can be ready before the rows are drawn.
        waitFor { list.childCount == 3 }
        assertEquals("Ann Example", list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.text_contact_name).text)
    }

    @Test
    fun tabsAndDrawerPlatformItemNarrowTheList() {
        writeExports()
        val activity = start()
        waitFor { rows(activity).size == 3 }
        val tabs = activity.findViewById<TabLayout>(R.id.chat_filter_tabs)

        // Tab 1 keeps only the group chat and tab 2 only the one-to-one chats.
        tabs.getTabAt(1)!!.select()
        waitFor { rows(activity).map { it.displayName } == listOf("Family Group") }
        tabs.getTabAt(2)!!.select()
        waitFor { rows(activity).map { it.displayName } == listOf("Ann Example", "Bob") }

        tabs.getTabAt(0)!!.select()
        val menu = activity.findViewById<NavigationView>(R.id.navigation_view).menu
        // The drawer item is found by its title; single fails if there is no such item or more
        // than one.
        val whatsapp = (0 until menu.size()).map { menu.getItem(it) }.single { it.title == "WhatsApp" }
        activity.onNavigationItemSelected(whatsapp)
        waitFor { rows(activity).size == 3 }
        // All three rows remain under both the platform item and the all filter, since the first
        // filter already kept every export.
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_filter_all))
        waitFor { rows(activity).size == 3 }
    }

    @Test
    fun withoutContactsAccessThePromptShowsUntilDontShowAgain() {
        // With contacts access denied, the prompt appears on start.
        shadowOf(TestSupport.app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        start()
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        // Ticking the box and then pressing the negative button has to store the don't-show flag.
        prompt.findViewById<CheckBox>(R.id.checkbox_dont_show_again)!!.isChecked = true
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        TestSupport.idle()
        assertTrue(TestSupport.prefs.getBoolean(MainActivity.KEY_DONT_SHOW_CONTACTS_PROMPT, false))

        // Clears the recorded dialogs, so the null check below sees only what the second start
        // shows.
        ShadowDialog.reset()
        start()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun emptyFolderShowsNoFilesMessageAndRefreshFindsNewExport() {
        val activity = start()
        val message = activity.findViewById<View>(R.id.no_files_message_layout)
        // The empty-state view appears only after the background load has found nothing.
        waitFor { message.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.no_relevant_files_found_title), activity.findViewById<TextView>(R.id.no_files_main_message_textview).text)

        folder.newFile("WhatsApp Chat with Bob.txt").writeText(chat("13/03/2023, 08:00 - Bob: Hi"))
        // The new export appears only after a refresh; the assertion then checks that the
        // empty-state view is hidden again.
        refresh(activity)
        waitFor { rows(activity).size == 1 }
        assertEquals(View.GONE, message.visibility)
    }

    /**
     * Starts a refresh, then pauses, saves and stops the activity before the load can finish; the
     * load must still clear isCurrentlyLoading and the refresh spinner.
     */
    @Test
    @Config(qualifiers = "land")
    fun aRefreshEndingAfterTheAppWentToTheBackgroundStillFinishes() {
        writeExports()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        waitFor { rows(activity).size == 3 }
        refresh(activity)
        controller.pause().saveInstanceState(Bundle()).stop()
        waitFor { !activity.isCurrentlyLoading }
        assertFalse(activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing)
    }

    private fun refresh(activity: MainActivity) {
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // Reflection reads SwipeRefreshLayout's private mListener so onRefresh can be called
        // directly, the callback a swipe gesture would trigger.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }
}
