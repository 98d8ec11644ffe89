/*
 * On creation shows a dialog that the back button and outside taps cannot dismiss. Both buttons
 * finish the activity; the positive one first starts the default messaging app, and if that start
 * throws it opens the system prompt to make this app the default SMS app instead.
 */
package com.zalvaza.im2sms.sms

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zalvaza.im2sms.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Shows a non-cancelable dialog that sends the user to their messaging app
 * or simply closes.
 */
class ComposeSmsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.default_sms_required_title)
            .setMessage(R.string.import_ongoing_explanation)
            .setPositiveButton(R.string.open_messaging_app) { _, _ ->
                val intent = Intent(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_APP_MESSAGING)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                // A device with no activity for the messaging category makes startActivity throw,
                // and that exception is what sends control to the fallback below.
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    // Fallback: ask to change the default SMS app
                    startActivity(Intent(android.provider.Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT).putExtra(android.provider.Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName))
                }
                finish()
            }
            .setNegativeButton(R.string.finish) { dialog, _ ->
                dialog.dismiss()
                finish()
            }
            .setCancelable(false)
            .show()
    }
}
