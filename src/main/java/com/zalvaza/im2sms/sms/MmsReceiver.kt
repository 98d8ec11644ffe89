/*
 * Ignores every action except WAP push deliver, then inserts one unread row into the system MMS
 * inbox stamped with the current time. The pushed data bytes are only measured for the log
 * message; their content is not parsed or stored.
 */
package com.zalvaza.im2sms.sms

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.zalvaza.im2sms.util.Log

/**
 * Receives WAP PUSH_DELIVER broadcasts (MMS notification indications) and
 * records an unread inbox MMS entry in the system content provider.
 */
class MmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION) return

        val dataSize = intent.getByteArrayExtra("data")?.size ?: 0

        try {
            val values = ContentValues().apply {
                // The MMS date column holds seconds, so milliseconds are divided by 1000: 5250 ms
                // becomes 5.
                put(Telephony.Mms.DATE, System.currentTimeMillis() / 1000L)
                put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_INBOX)
                // Unread
                put(Telephony.Mms.READ, 0)
            }
            val uri = context.contentResolver
                .insert(Telephony.Mms.Inbox.CONTENT_URI, values)

            // A null URI from insert is not logged; only thrown exceptions reach the error log.
            if (uri != null) {
                Log.i(TAG, "MMS notification ($dataSize bytes) saved to system database")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save MMS notification", e)
        }
    }

    companion object {
        private const val TAG = "MmsReceiver"
    }
}
