/*
 * Robolectric tests for ImportService, which takes its messages from ChatDataHolder and writes
 * them to the SMS provider while ImportPersistence records progress and completion. startImport
 * fills the holder and then sends ACTION_START_IMPORT with a target phone number. Each test then
 * acts through a notification action, through the ACTION_ACTIVITY_VISIBLE start that a newly shown
 * SelectContactActivity sends, or through the stop intent handled by MainActivity.
 */
package com.zalvaza.im2sms.chat_import

import android.app.NotificationManager
import android.content.Intent
import android.widget.TextView
import com.zalvaza.im2sms.MainActivity
import com.zalvaza.im2sms.R
import com.zalvaza.im2sms.TestSupport
import com.zalvaza.im2sms.TestSupport.app
import com.zalvaza.im2sms.TestSupport.waitFor
import com.zalvaza.im2sms.platform_whatsapp.WhatsappTextParser
import com.zalvaza.im2sms.util.ChatDataHolder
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

@RunWith(RobolectricTestRunner::class)
class ImportServiceTest {
    @get:Rule val folder = TemporaryFolder()

    @Before
    fun setUp() = TestSupport.onboarded(folder.root)

    /**
     * Builds count lines one minute apart, wrapping the minutes at 60 (message 61 is at 10:01),
     * all from one number, and runs them through the app's real text parser.
     */
    private fun messages(count: Int) = WhatsappTextParser().parseChat(
        (0 until count).joinToString("\n") { "14/03/2023, 10:${"%02d".format(it % 60)} - +44 7700 900123: Message $it" })

    private fun startImport(count: Int) = Robolectric.buildService(ImportService::class.java).create().also {
        // The holder is filled after create and before startCommand, because the start action
        // reads it.
        ChatDataHolder.messages = messages(count)
        it.withIntent(Intent(app, ImportService::class.java).setAction(ImportService.ACTION_START_IMPORT)
            .putExtra(ImportService.EXTRA_PHONE_NUMBER, "+447700900123")).startCommand(0, 1)
    }

    /**
     * single fails if there are no notifications or more than one.
     */
    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

    /**
     * Counts the rows that the import has written to the SMS provider.
     */
    private fun smsCount() = app.contentResolver.query(android.provider.Telephony.Sms.CONTENT_URI, null, null, null, null)!!.use { it.count }

    @Test
    fun cancelFromTheNotificationStopsTheImportAndClearsItsState() {
        val service = startImport(200)
        // Waits until progress is recorded, so the cancel arrives in the middle of the import.
        waitFor { ImportPersistence.getProgress(app) > 0 }
        val cancel = notification().actions.single { it.title == "Cancel" }.actionIntent
        // savedIntent is the intent wrapped in the cancel PendingIntent, delivered here as a
        // second start command.
        service.withIntent(shadowOf(cancel).savedIntent).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()

        val written = smsCount()
        // An unchanged count after 300 ms shows that no writes continue after the cancel.
        Thread.sleep(300)
        assertEquals(written, smsCount())
        assertTrue(written < 200)
        // A cancelled import must leave persisted state that is neither importing nor complete.
        assertFalse(ImportPersistence.isImporting(app) || ImportPersistence.isComplete(app))
    }

    @Test
    fun restartedServiceReportsItsStateToANewlyShownScreen() {
        // Records a run with 4 of 10 messages done before any service or screen exists.
        ImportPersistence.startImport(app, 10, "+447700900123")
        ImportPersistence.updateProgress(app, 4)
        val running = Robolectric.buildService(ImportService::class.java).create()
        val screen = Robolectric.buildActivity(SelectContactActivity::class.java, Intent()).setup().get()
        // Showing SelectContactActivity starts the service with ACTION_ACTIVITY_VISIBLE; the test
        // picks that intent from the started-service queue and delivers it to the running service,
        // which pushes the progress text to the screen.
        running.withIntent(generateSequence { shadowOf(app).nextStartedService }.first { it.action == ImportService.ACTION_ACTIVITY_VISIBLE }).startCommand(0, 1)
        TestSupport.idle()
        assertEquals("Imported 4 of 10 messages", screen.findViewById<TextView>(R.id.import_status_text).text)

        // After completion, a fresh service and screen show the stored summary: 3 imported, 1
        // skipped.
        ImportPersistence.completeImport(app, 3, 1)
        Robolectric.buildService(ImportService::class.java).create()
        val done = Robolectric.buildActivity(SelectContactActivity::class.java, Intent()).setup().get()
        assertEquals("3 messages imported, 1 skipped", done.findViewById<TextView>(R.id.summary_details).text)
    }

    @Test
    fun finishInTheCompletionNotificationStopsTheServiceThroughMainActivity() {
        val service = startImport(2)
        val finishTitle = app.getString(R.string.finish)
        // Waits until some notification offers the finish action, the sign that the import has
        // ended.
        waitFor { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.any { n -> n.actions.orEmpty().any { it.title == finishTitle } } }
        assertEquals(2, smsCount())
        val finish = notification().actions.single { it.title == finishTitle }.actionIntent
        val stop = shadowOf(finish).savedIntent
        // The finish action targets MainActivity, not the service.
        assertEquals(MainActivity::class.java.name, stop.component!!.className)

        Robolectric.buildActivity(MainActivity::class.java, stop).setup()
        // Starting MainActivity with that intent has to stop ImportService.
        assertEquals(ImportService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
    }
}
