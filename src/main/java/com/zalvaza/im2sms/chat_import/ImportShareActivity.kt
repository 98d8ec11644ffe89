package com.zalvaza.im2sms.chat_import

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import com.zalvaza.im2sms.R
import com.zalvaza.im2sms.chat_preview.ChatDetailActivity
import com.zalvaza.im2sms.platform.ChatParserFactory
import com.zalvaza.im2sms.util.ChatFileDetector
import com.zalvaza.im2sms.util.Log
import com.zalvaza.im2sms.util.ZipUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImportShareActivity : AppCompatActivity() {



    /**
     * Bound to this activity: onDestroy cancels it, so an import still running when the activity
     * is destroyed is dropped along with it.
     */
    private val activityScope = CoroutineScope(Dispatchers.Main + Job())

    companion object {
        private const val TAG = "ImportShareActivity"
        private const val PREFS_NAME = "IM2SMS_Prefs"
        private const val KEY_ONBOARDING_COMPLETED = "onboarding_completed"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Do NOT call setContentView - this activity never shows UI

        // Check if onboarding is completed
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Checked before any shared file is read. The default of false means an install that never
        // finished onboarding rejects every share.
        if (!prefs.getBoolean(KEY_ONBOARDING_COMPLETED, false)) {
            // Show toast and finish immediately
            Toast.makeText(
                applicationContext,
                getString(R.string.complete_setup_first),
                Toast.LENGTH_LONG
            ).show()
            finish()
            return
        }

        intent?.let { handleIntent(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancel all coroutines to prevent leaks
        activityScope.cancel()
    }

    private fun handleIntent(intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SEND -> {
                IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)?.let { uri ->
                    val fileName = getFileName(uri)
                    activityScope.launch {
                        // The ZIP or text path is chosen only by the name from getFileName, never
                        // by the file's content.
                        if (ChatFileDetector.isZipFile(fileName)) {
                            handleSharedZip(uri, fileName)
                        } else {
                            handleSharedText(uri, fileName)
                        }
                        // This screen shows nothing, so it closes on either outcome. On success the
                        // handlers have already started ChatDetailActivity with NEW_TASK | CLEAR_TOP.
                        finish()
                    }
                }
            }
            Intent.ACTION_VIEW -> {
                intent.data?.let { uri ->
                    val fileName = getFileName(uri)
                    activityScope.launch {
                        if (ChatFileDetector.isZipFile(fileName)) {
                            handleSharedZip(uri, fileName)
                        } else {
                            handleSharedText(uri, fileName)
                        }
                        finish()
                    }
                }
            }
            else -> {
                showErrorAndFinish(getString(R.string.access_error_title))
                finish()
            }
        }
    }

    /**
     * Process and open shared TXT file in ChatDetailActivity
     * Returns true if file was successfully processed and ChatDetailActivity launched
     */
    private suspend fun handleSharedText(uri: Uri, fileName: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // Sanitize file name for storage
            val sanitizedName = fileName.replace(Regex("[^a-zA-Z0-9._ ()-]"), "_").take(100)
            // The millisecond prefix stops two shares of the same name from overwriting each
            // other's cache copy.
            val cacheFile = File(cacheDir, "temp_${System.currentTimeMillis()}_${sanitizedName}")

            // Copy file content with proper resource management
            contentResolver.openInputStream(uri)?.use { input ->
                cacheFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            } ?: run {
                // A null stream means the provider could not be opened, so the share ends with this
                // toast.
                withContext(Dispatchers.Main) {
                    Toast.makeText(applicationContext, getString(R.string.error_read_failed), Toast.LENGTH_LONG).show()
                }
                return@withContext false
            }

            // Determine parser and display name from the file name
            val parser = ChatParserFactory.getParserForFile(fileName)
            // When no parser matches, the raw shared name is shown instead.
            val displayName = parser?.getDerivedDisplayName(fileName) ?: fileName

            // Switch to Main thread for UI operation
            withContext(Dispatchers.Main) {
                // Launch ChatDetailActivity with proper cleanup flags
                val intent = Intent(this@ImportShareActivity, ChatDetailActivity::class.java).apply {
                    putExtra("CHAT_FILE_PATH", cacheFile.absolutePath)
                    putExtra("CHAT_DISPLAY_NAME", displayName)
                    // An empty platform string is sent when no parser matches.
                    putExtra("platform", parser?.platformName ?: "")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                startActivity(intent)
            }

            // Success: ChatDetailActivity has been launched
            true

        } catch (e: Exception) {
            Log.e(TAG, getString(R.string.error_processing_text_file, Log.scrub(fileName)), e)
            withContext(Dispatchers.Main) {
                Toast.makeText(applicationContext, getString(R.string.error_process_failed), Toast.LENGTH_LONG).show()
            }
            false
        }
    }

    /**
     * Extract and process shared ZIP file in ChatDetailActivity
     * Returns true if ZIP was successfully processed and ChatDetailActivity launched
     */
    private suspend fun handleSharedZip(uri: Uri, fileName: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // Save ZIP to cache
            val sanitizedName = fileName.replace(Regex("[^a-zA-Z0-9._ ()-]"), "_").take(100)
            // Same sanitizing rule as the text path, so the ZIP's cache name cannot leave
            // cacheDir.
            val zipFile = File(cacheDir, "temp_zip_${System.currentTimeMillis()}_${sanitizedName}")

            contentResolver.openInputStream(uri)?.use { input ->
                zipFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            } ?: return@withContext false

            // Extract ZIP
            val extractDir = File(cacheDir, "extract_${System.currentTimeMillis()}")
            extractDir.mkdirs()

            zipFile.inputStream().use { input ->
                ZipUtils.extractZip(input, extractDir)
            }

            // Find chat txt file
            val chatFile = extractDir.listFiles()?.find { file ->
                file.name.lowercase().endsWith(".txt") &&
                file.name.lowercase().contains("chat")
            } ?: extractDir.listFiles()?.find { file ->
                file.name.lowercase().endsWith(".txt")
            }

            // The first top-level .txt whose name contains "chat" (ignoring case) wins, else any
            // top-level .txt. Subfolders are not searched, and listFiles gives no fixed order.
            if (chatFile != null) {
                // Determine parser and display name from the chat file name (not the zip name)
                val parser = ChatParserFactory.getParserForFile(chatFile.name)
                // The parser is picked from the extracted file's name, but the display name is
                // still derived from the shared file name.
                val displayName = parser?.getDerivedDisplayName(fileName) ?: fileName

                withContext(Dispatchers.Main) {
                    val intent = Intent(this@ImportShareActivity, ChatDetailActivity::class.java).apply {
                        putExtra("CHAT_FILE_PATH", chatFile.absolutePath)
                        putExtra("CHAT_DISPLAY_NAME", displayName)
                        putExtra("platform", parser?.platformName ?: "")
                        putExtra("is_zip", true)
                        // These extras tell ChatDetailActivity that the chat file sits inside this
                        // extraction folder.
                        putExtra("extract_dir", extractDir.absolutePath)
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    }
                    startActivity(intent)
                }
                true
            } else {
                withContext(Dispatchers.Main) {
                    Toast.makeText(applicationContext, "No chat file found in ZIP", Toast.LENGTH_LONG).show()
                }
                false
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error processing ZIP file", e)
            false
        }
    }

    /**
     * Extract file name from URI with proper null safety
     */
    private fun getFileName(uri: Uri): String {
        var fileName: String? = null

        // Try content resolver first
        if (uri.scheme == "content") {
            // The name stays null if the cursor is empty or has no DISPLAY_NAME column (index -1).
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex != -1) {
                        fileName = cursor.getString(nameIndex)
                    }
                }
            }
        }

        // Fallback to URI path
        if (fileName == null) {
            // Keeps the text after the last "/": "/docs/export.txt" gives "export.txt". A path
            // with no "/" is used whole.
            fileName = uri.path?.let { path ->
                val cut = path.lastIndexOf('/')
                if (cut != -1) path.substring(cut + 1) else path
            }
        }

        // Final fallback
        return fileName ?: "chat_export.txt"
    }

    /**
     * Show error toast and finish activity
     */
    private fun showErrorAndFinish(message: String) {
        Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
        finish()
    }
}
