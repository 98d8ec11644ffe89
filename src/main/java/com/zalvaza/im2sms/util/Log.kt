package com.zalvaza.im2sms.util

import android.content.Context
import android.os.Build

/**
 * The app's logging, on android.util.Log. scrub hides personal data (phone numbers, file names)
 * that goes into log text.
 */
object Log {
    fun d(tag: String, message: String) = android.util.Log.d(tag, message)
    fun i(tag: String, message: String) = android.util.Log.i(tag, message)
    fun w(tag: String, message: String) = android.util.Log.w(tag, message)
    fun e(tag: String, message: String) = android.util.Log.e(tag, message)
    fun e(tag: String, message: String, throwable: Throwable) = android.util.Log.e(tag, message, throwable)

    // Keeps the length and the last two characters, so entries stay tellable apart.
    fun scrub(value: String?): String {
        if (value == null) return "null"
        return if (value.length <= 2) "*".repeat(value.length) else "*".repeat(value.length - 2) + value.takeLast(2)
    }

    fun logSystemInfo(context: Context) {
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        i("SystemInfo", "App $version on Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}), ${Build.MANUFACTURER} ${Build.MODEL}")
    }
}
