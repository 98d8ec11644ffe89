package com.zalvaza.im2sms.util

/** Shared logic for detecting zip chat backup files. */
object ChatFileDetector {

    /**
     * Returns true if [fileName] has a case-insensitive ".zip" extension.
     */
    fun isZipFile(fileName: String?): Boolean {
        // A null name is treated as not a zip.
        if (fileName == null) return false
        // Matches ".zip", ".ZIP" and ".Zip" alike.
        return fileName.lowercase().endsWith(".zip")
    }
}
