package com.zalvaza.im2sms.sms

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.Telephony
import androidx.appcompat.app.AlertDialog
import com.zalvaza.im2sms.TestSupport
import com.zalvaza.im2sms.TestSupport.app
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DefaultSmsPartsTest {
    @get:Rule val folder = TemporaryFolder()

    @Before
    fun setUp() = TestSupport.onboarded(folder.root)

    private fun inboxRows() = app.contentResolver.query(Telephony.Mms.CONTENT_URI, arrayOf(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.READ), null, null, null)!!.use { c ->
        buildList { while (c.moveToNext()) add(c.getInt(0) to c.getInt(1)) }
    }

    @Test
    fun wapPushDeliveryRecordsOneUnreadInboxMms() {
        MmsReceiver().onReceive(app, Intent(Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION).putExtra("data", byteArrayOf(1)))
        assertEquals(emptyList<Pair<Int, Int>>(), inboxRows())
        MmsReceiver().onReceive(app, Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).putExtra("data", byteArrayOf(1)))
        assertEquals(listOf(Telephony.Mms.MESSAGE_BOX_INBOX to 0), inboxRows())
    }

    private fun compose(): Pair<ComposeSmsActivity, AlertDialog> {
        val activity = Robolectric.buildActivity(ComposeSmsActivity::class.java, Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+447700900123"))).setup().get()
        return activity to ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun composeDialogPointsToTheMessagingAppOrTheDefaultSmsChooser() {
        val (withApp, dialog) = compose()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        assertTrue(shadowOf(withApp).nextStartedActivity.hasCategory(Intent.CATEGORY_APP_MESSAGING))
        assertTrue(withApp.isFinishing)

        // With no messaging app installed, the default-SMS chooser opens instead.
        shadowOf(app).checkActivities(true)
        val chooser = ComponentName("com.android.settings", "DefaultSmsChooser")
        shadowOf(app.packageManager).addActivityIfNotPresent(chooser)
        shadowOf(app.packageManager).addIntentFilterForActivity(chooser, IntentFilter(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val (withoutApp, second) = compose()
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, shadowOf(withoutApp).nextStartedActivity.action)

        val (closed, third) = compose()
        third.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        TestSupport.idle()
        assertTrue(closed.isFinishing)
    }
}
