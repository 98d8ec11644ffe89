/*
 * Robolectric tests that hand ImportShareActivity an ACTION_SEND or ACTION_VIEW intent for a
 * document that DocumentsProviderStub serves from a temporary folder. They then check either the
 * ChatDetailActivity intent it starts or the toast it shows. Before each test, setUp marks the app
 * onboarded with that folder as its root. share builds and resumes the activity, and openedPreview
 * waits for the preview launch and for the share screen to finish. The second test turns
 * onboarding off only after its first share, so the order of its steps matters.
 */
package com.zalvaza.im2sms.chat_import

import android.content.Intent
import com.zalvaza.im2sms.R
import com.zalvaza.im2sms.TestSupport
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.DocumentsProviderStub
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImportShareActivityTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * A two-message chat. The first test uses it both as a shared .txt and inside a zip, and the
     * preview built from the result must show exactly these 2 messages.
     */
    private val text = chat("13/03/2023, 08:00 - Bob: Hi", "13/03/2023, 08:01 - Me: Hello")

    @Before
    fun setUp() = TestSupport.onboarded(folder.root)

    private fun share(intent: Intent) = Robolectric.buildActivity(ImportShareActivity::class.java, intent).setup().get()

    private fun openedPreview(activity: ImportShareActivity): Intent {
        var started: Intent? = null
        // nextStartedActivity removes the intent from the queue, so it is captured in started;
        // reading it a second time would return null.
        waitFor { started = shadowOf(activity).nextStartedActivity; started != null }
        assertEquals(ChatDetailActivity::class.java.name, started!!.component!!.className)
        // The share screen shows nothing, so it closes once the preview is open.
        waitFor { activity.isFinishing }
        return started!!
    }

    @Test
    fun sharedTextAndViewedZipOpenTheirPreview() {
        folder.newFile("WhatsApp Chat with Bob.txt").writeText(text)
        // ACTION_SEND carries the document in EXTRA_STREAM, while the ACTION_VIEW case further
        // down passes it as the intent data.
        val sent = openedPreview(share(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, DocumentsProviderStub.documentUri("WhatsApp Chat with Bob.txt"))))
        assertEquals("Bob", sent.getStringExtra("CHAT_DISPLAY_NAME"))
        // The path handed on must be a plain File whose contents equal the shared text, so the
        // preview can open it without the document URI.
        assertEquals(text, File(sent.getStringExtra("CHAT_FILE_PATH")!!).readText())
        // Building the preview from the forwarded intent alone checks that its extras are enough
        // to load both messages.
        val preview = Robolectric.buildActivity(ChatDetailActivity::class.java, sent).setup().get()
        waitFor { preview.currentMessages.size == 2 }

        folder.newFile("WhatsApp Chat with Ann.zip").writeBytes(TestSupport.zip("WhatsApp Chat with Ann.txt" to text.toByteArray(), "IMG-1.jpg" to byteArrayOf(1)))
        val viewed = openedPreview(share(Intent(Intent.ACTION_VIEW, DocumentsProviderStub.documentUri("WhatsApp Chat with Ann.zip"))))
        assertEquals("Ann", viewed.getStringExtra("CHAT_DISPLAY_NAME"))
        assertEquals("WhatsApp", viewed.getStringExtra("platform"))
        // For a zip, the forwarded path names the extracted chat .txt, not the archive.
        assertTrue(File(viewed.getStringExtra("CHAT_FILE_PATH")!!).name == "WhatsApp Chat with Ann.txt")
    }

    @Test
    fun refusedBeforeOnboardingAndForAZipWithoutChat() {
        // The archive holds only an image, with no chat text entry.
        folder.newFile("WhatsApp Chat with Ann.zip").writeBytes(TestSupport.zip("IMG-1.jpg" to byteArrayOf(1)))
        val view = Intent(Intent.ACTION_VIEW, DocumentsProviderStub.documentUri("WhatsApp Chat with Ann.zip"))
        val noChat = share(view)
        waitFor { noChat.isFinishing }
        assertEquals("No chat file found in ZIP", ShadowToast.getTextOfLatestToast())

        // commit() writes synchronously, so the next share already sees onboarding as incomplete.
        TestSupport.prefs.edit().putBoolean("onboarding_completed", false).commit()
        val refused = share(view)
        // The refusal finishes at once, without a wait, and no preview is started.
        assertTrue(refused.isFinishing)
        assertEquals(refused.getString(R.string.complete_setup_first), ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(refused).nextStartedActivity)
    }
}
