/*
 * End-to-end Robolectric tests of importing. A chat goes from ChatDetailActivity's Import button
 * through SelectContactActivity to ImportService, which writes SMS or MMS rows that rows() reads
 * back from the content providers. setUp marks the app onboarded, stores "Me" as the user's name,
 * grants notification permission and gives the app the SMS role, and one test later removes that
 * role. Intents started for ImportService are not run by themselves here. deliverServiceIntents
 * feeds them to a single ServiceController kept in service, and a test must destroy and clear it
 * to get a fresh instance. The picker and role tests fill ChatDataHolder.messages directly and
 * build SelectContactActivity without a preview.
 */
package com.zalvaza.im2sms.chat_import

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Telephony
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalvaza.im2sms.MainActivity
import com.zalvaza.im2sms.R
import com.zalvaza.im2sms.TestSupport
import com.zalvaza.im2sms.TestSupport.app
import com.zalvaza.im2sms.TestSupport.chat
import com.zalvaza.im2sms.TestSupport.waitFor
import com.zalvaza.im2sms.chat_preview.ChatDetailActivity
import com.zalvaza.im2sms.util.ChatDataHolder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import stubs.ContactsProviderStub
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * Holds the running service across deliverServiceIntents calls within a test; set back to null
     * after destroy so the next call creates a new one.
     */
    private var service: ServiceController<ImportService>? = null

    @Before
    fun setUp() {
        TestSupport.onboarded(folder.root)
        // With "Me" as the user's name, "Me:" lines are expected as sent messages:
        // MESSAGE_TYPE_SENT for SMS and msg_box 2 for MMS.
        TestSupport.prefs.edit().putStringSet("user_display_names", setOf("Me")).commit()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        holdSmsRole(true)
    }

    private fun holdSmsRole(held: Boolean) {
        val roles = shadowOf(app.getSystemService(RoleManager::class.java))
        if (held) roles.addHeldRole(RoleManager.ROLE_SMS) else roles.removeHeldRole(RoleManager.ROLE_SMS)
    }

    /** Opens the preview of file and presses Import; returns the import screen it starts. */
    private fun importFromPreview(file: File, name: String): SelectContactActivity {
        val preview = Robolectric.buildActivity(ChatDetailActivity::class.java, Intent(app, ChatDetailActivity::class.java)
            .putExtra("CHAT_FILE_PATH", file.path).putExtra("CHAT_DISPLAY_NAME", name).putExtra("platform", "WhatsApp")).setup().get()
        // The Import button only becomes visible once the preview has loaded, so clicking earlier
        // would do nothing.
        waitFor { preview.importButton.visibility == android.view.View.VISIBLE }
        preview.importButton.performClick()
        val next = shadowOf(preview).nextStartedActivity
        assertEquals(SelectContactActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(SelectContactActivity::class.java, next).setup().get()
    }

    /** Plays the system: hands every intent started for ImportService to one running service. */
    private fun deliverServiceIntents(): ServiceController<ImportService> {
        val controller = service ?: Robolectric.buildService(ImportService::class.java).create().also { service = it }
        // Numbers each delivered intent 1, 2, 3 and so on, so every startCommand gets a distinct
        // start id.
        var startId = 0
        while (true) {
            // nextStartedService pops the queue, so the loop drains it fully and discards intents
            // for other services.
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className == ImportService::class.java.name) controller.withIntent(intent).startCommand(0, ++startId)
        }
        return controller
    }

    private fun summary(activity: Activity) = activity.findViewById<TextView>(R.id.summary_details).text.toString()

    private fun finishImport(activity: SelectContactActivity) {
        deliverServiceIntents()
        // The summary container becoming visible is the signal that the import has finished.
        waitFor { activity.findViewById<android.view.View>(R.id.summary_container).visibility == android.view.View.VISIBLE }
    }

    /**
     * Reads the given columns of every row as strings, sorted by _id. The cursor is closed by use,
     * and a null cursor fails on the !!.
     */
    private fun rows(uri: String, vararg columns: String, selection: String? = null): List<List<String?>> =
        app.contentResolver.query(Uri.parse(uri), columns, selection, null, "_id")!!.use { c ->
            buildList { while (c.moveToNext()) add(columns.indices.map { c.getString(it) }) }
        }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun oneToOneChatGoesInAsSmsOnOneThreadAndAgainIsSkipped() {
        val file = folder.newFile("WhatsApp Chat with +44 7700 900123.txt").apply {
            writeText(chat("14/03/2023, 10:00 - +44 7700 900123: Hello", "14/03/2023, 10:05 - Me: See you"))
        }
        val screen = importFromPreview(file, "+44 7700 900123")
        finishImport(screen)
        assertEquals("2 messages imported, 0 skipped", summary(screen))

        // Both messages must share one thread_id. The address is stored without spaces, and
        // incoming and own messages get the inbox and sent types.
        val sms = rows("content://sms", "thread_id", "address", "body", "type", "date")
        assertEquals(1, sms.map { it[0] }.distinct().size)
        assertEquals(listOf(
            listOf("+447700900123", "Hello", "${Telephony.Sms.MESSAGE_TYPE_INBOX}"),
            listOf("+447700900123", "See you", "${Telephony.Sms.MESSAGE_TYPE_SENT}")), sms.map { it.subList(1, 4) })
        // The stored date is the message time in epoch milliseconds, parsed in the default time
        // zone, as a string.
        assertEquals(java.text.SimpleDateFormat("dd/MM/yyyy HH:mm").parse("14/03/2023 10:00")!!.time.toString(), sms[0][4])

        screen.findViewById<android.view.View>(R.id.btn_finish).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // Destroying and clearing the controller makes the second import run on a new service
        // instance, as after a restart.
        service!!.destroy(); service = null
        val again = importFromPreview(file, "+44 7700 900123")
        finishImport(again)
        // A second import of the same file adds nothing: both messages count as skipped and the
        // table still has 2 rows.
        assertEquals("0 messages imported, 2 skipped", summary(again))
        assertEquals(2, rows("content://sms", "_id").size)
    }

    @Test
    fun groupChatWithMediaGoesInAsMmsWithPartsAddressesAndMentions() {
        val dir = folder.newFolder("extracted")
        val image = File(dir, "IMG-1.jpg").apply { writeBytes(byteArrayOf(7, 8, 9)) }
        // The chat and its image sit in one folder, as after extraction, so "IMG-1.jpg (file
        // attached)" can resolve to the file.
        val file = File(dir, "WhatsApp Chat - Family Group.txt").apply {
            writeText(chat("15/03/2023, 09:00 - +44 7700 900111: Hi @Dad", "15/03/2023, 09:01 - +44 7700 900222: IMG-1.jpg (file attached)",
                "15/03/2023, 09:02 - Dad: Nice", "15/03/2023, 09:03 - Me: Thanks"))
        }
        val screen = importFromPreview(file, "Family Group")
        finishImport(screen)
        assertEquals("4 messages imported, 0 skipped", summary(screen))

        // A group chat produces no SMS rows at all. All 4 messages become MMS on one thread, with
        // msg_box 1 for the three received and 2 for the user's own.
        assertTrue(rows("content://sms", "_id").isEmpty())
        val mms = rows("content://mms", "_id", "thread_id", "msg_box")
        assertEquals(4, mms.size)
        assertEquals(1, mms.map { it[1] }.distinct().size)
        assertEquals(listOf("1", "1", "1", "2"), mms.map { it[2] })

        // The destructuring (id) takes the first column. A message without a text/plain part, such
        // as the image-only one, maps to null.
        val texts = mms.map { (id) -> rows("content://mms/$id/part", "text", selection = "ct = 'text/plain'").singleOrNull()?.get(0) }
        // The mention of @Dad is stored wrapped in double asterisks.
        assertEquals(listOf("Hi **@Dad**", null, "Nice", "Thanks"), texts)
        val media = rows("content://mms/${mms[1][0]}/part", "_id", "ct", "name", selection = "ct = 'image/jpeg'").single()
        assertEquals("IMG-1.jpg", media[2])
        assertArrayEquals(image.readBytes(), app.contentResolver.openInputStream(Uri.parse("content://mms/part/${media[0]}"))!!.readBytes())
        val from = rows("content://mms/${mms[0][0]}/addr", "address", "type").first()
        // The first address row of the first message is its sender, with the number normalised and
        // type 137.
        assertEquals(listOf("+447700900111", "137"), from)
    }

    @Test
    fun numberIsAskedOfThePickerThenTypedAndAnEmptyOneCloses() {
        val withPhone = ContactsProviderStub.instance.add("Ann Example", listOf("+44 7700 900123"))
        val noPhone = ContactsProviderStub.instance.add("Bob Example", emptyList())
        // A one-message chat from "Ann" stands in for what a preview would have loaded before
        // SelectContactActivity opens.
        ChatDataHolder.messages = com.zalvaza.im2sms.platform_whatsapp.WhatsappTextParser().parseChat(chat("14/03/2023, 10:00 - Ann: Hi"), setOf("Me"))

        // Opens the screen, checks that it asks for a contact with ACTION_PICK, and answers. A
        // null contactId answers RESULT_CANCELED; otherwise RESULT_OK with that contact's URI.
        fun pick(contactId: Long?): SelectContactActivity {
            val screen = Robolectric.buildActivity(SelectContactActivity::class.java, Intent().putExtra("chat_file_name", "Ann")).setup().get()
            val picker = shadowOf(screen).nextStartedActivityForResult
            assertEquals(Intent.ACTION_PICK, picker.intent.action)
            shadowOf(screen).receiveResult(picker.intent, if (contactId == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
                Intent().setData(contactId?.let { Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "$it") }))
            TestSupport.idle()
            return screen
        }

        val picked = pick(withPhone)
        var started: Intent? = null
        // Drains started services until one carries ACTION_START_IMPORT. The picked contact's
        // number arrives with its spaces removed.
        waitFor { started = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.action == "ACTION_START_IMPORT" }; started != null }
        assertEquals("+447700900123", started!!.getStringExtra("extra_phone_number"))
        // The screen stays open after starting the import, so it can later show the summary.
        assertFalse(picked.isFinishing)

        // This contact has no phone number, so a dialog with a text field asks for one. Confirming
        // an empty entry closes the screen.
        val typed = pick(noPhone)
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val input = findEdit(dialog().window!!.decorView)
        input.setText("")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        assertTrue(typed.isFinishing)

        assertTrue(pick(null).isFinishing)
    }

    /**
     * Depth-first search for the first EditText. A leaf that is not one throws, runCatching turns
     * that into null, and a group with none throws NoSuchElementException from first().
     */
    private fun findEdit(view: android.view.View): EditText = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { runCatching { findEdit(view.getChildAt(it)) }.getOrNull() }.first()
        else -> throw NoSuchElementException()
    }

    @Test
    fun withoutTheSmsRoleTheExplanationShowsAndCancelCloses() {
        // The role is removed before the screen is built, because the explanation dialog must
        // already be showing right after setup.
        holdSmsRole(false)
        ChatDataHolder.messages = com.zalvaza.im2sms.platform_whatsapp.WhatsappTextParser().parseChat(chat("14/03/2023, 10:00 - +44 7700 900123: Hi"))
        val screen = Robolectric.buildActivity(SelectContactActivity::class.java, Intent()).setup().get()
        assertEquals(app.getString(R.string.default_sms_required_message), dialog().findViewById<TextView>(android.R.id.message)!!.text)
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        TestSupport.idle()
        assertTrue(screen.isFinishing)
        // Cancelling the explanation must leave no ACTION_START_IMPORT intent among the started
        // services.
        assertEquals(null, generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.action == "ACTION_START_IMPORT" })
    }
}
