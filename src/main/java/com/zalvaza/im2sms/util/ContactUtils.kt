package com.zalvaza.im2sms.util

/**
 * Log tag visible only inside this file.
 */
private const val TAG = "ContactUtils"
