/*
 * A single Robolectric test drives ManageDisplayNamesActivity's name field and chip group. It then
 * opens ChatDetailActivity on a new export to check that a saved name marks that sender's messages
 * as the user's own. Names are entered both through the keyboard's done action and through the
 * field's end icon.
 */
package com.zalvaza.im2sms

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import com.zalvaza.im2sms.TestSupport.chat
import com.zalvaza.im2sms.TestSupport.waitFor
import com.zalvaza.im2sms.chat_preview.ChatDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ManageDisplayNamesActivityTest {
    @get:Rule val folder = TemporaryFolder()

    @Before
    fun setUp() = TestSupport.onboarded(folder.root)

    @Test
    fun addsRefusesRemovesAndSortsNamesThatThePreviewThenUses() {
        val activity = Robolectric.buildActivity(ManageDisplayNamesActivity::class.java).setup().get()
        val field = activity.findViewById<TextInputEditText>(R.id.editTextName)
        val chips = activity.findViewById<ChipGroup>(R.id.chipGroupNames)
        fun names() = (0 until chips.childCount).map { (chips.getChildAt(it) as Chip).text.toString() }
        // Puts name in the field and fires the done action, as pressing done on the keyboard
        // would.
        fun byDone(name: String) { field.setText(name); field.onEditorAction(EditorInfo.IME_ACTION_DONE) }

        byDone("bob")
        byDone("+44 20")
        // Blank input adds nothing: five entries end as four chips.
        byDone("   ")
        field.setText("Ann")
        // Clicking the end icon is the second way to add a name, used here for the third entry.
        activity.findViewById<View>(com.google.android.material.R.id.text_input_end_icon).performClick()
        byDone("123")
        // The expected list is the chips' displayed order after sorting, not the order the names
        // were entered.
        assertEquals(listOf("123", "+44 20", "Ann", "bob"), names())

        // The duplicate check ignores case, so an uppercase copy of an existing name is refused
        // with a toast and the count stays at four.
        byDone("BOB")
        assertEquals(activity.getString(R.string.name_already_added), ShadowToast.getTextOfLatestToast())
        assertEquals(4, names().size)

        (chips.getChildAt(0) as Chip).performCloseIconClick()
        // Removing the first chip drops its name from both the chip group and the stored string
        // set under user_display_names.
        assertEquals(listOf("+44 20", "Ann", "bob"), names())
        assertEquals(setOf("+44 20", "Ann", "bob"), TestSupport.prefs.getStringSet("user_display_names", null))

        val file = folder.newFile("WhatsApp Chat with Cy.txt").apply { writeText(chat("14/03/2023, 10:00 - Cy: Hi", "14/03/2023, 10:01 - Ann: Hello")) }
        // CHAT_FILE_PATH, CHAT_DISPLAY_NAME and platform are the extras that ChatDetailActivity is
        // given to open this export.
        val preview = Robolectric.buildActivity(ChatDetailActivity::class.java, Intent(TestSupport.app, ChatDetailActivity::class.java)
            .putExtra("CHAT_FILE_PATH", file.path).putExtra("CHAT_DISPLAY_NAME", "Cy").putExtra("platform", "WhatsApp")).setup().get()
        waitFor { preview.currentMessages.size == 2 }
        // The sender whose name was saved above is flagged isSentByUser, the first thing
        // MessageAdapter.isSent checks.
        assertTrue(preview.currentMessages.single { it.sender == "Ann" }.isSentByUser)
    }
}
