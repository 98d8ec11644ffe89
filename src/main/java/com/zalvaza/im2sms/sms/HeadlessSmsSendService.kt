package com.zalvaza.im2sms.sms

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Service stub; binding is not supported.
 */
class HeadlessSmsSendService : Service() {

    /**
     * Returning null means any bind attempt gets no interface.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
