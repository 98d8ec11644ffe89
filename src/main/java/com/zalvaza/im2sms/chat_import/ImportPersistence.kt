/*
 * Stores the state of one chat import in a private SharedPreferences file, so progress and results
 * can be read back by any code holding a Context. startImport resets everything and marks the run
 * as active, updateProgress overwrites only the progress count, and completeImport turns the
 * active flag off and the complete flag on with the final counts. clear removes every key. After
 * clear, or before any write, the getters return their defaults of false or 0.
 */
package com.zalvaza.im2sms.chat_import

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Helper for persisting import state
 */
object ImportPersistence {
    private const val PREF_NAME = "import_persistence"
    private const val KEY_IS_IMPORTING = "is_importing"
    private const val KEY_IS_COMPLETE = "is_complete"
    private const val KEY_PROGRESS = "current_progress"
    private const val KEY_TOTAL = "current_total"
    private const val KEY_IMPORTED_COUNT = "imported_count"
    private const val KEY_SKIPPED_COUNT = "skipped_count"
    private const val KEY_RECIPIENT_LIST = "recipient_list"
    
    private fun getPrefs(context: Context): SharedPreferences = 
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Progress and both counts are reset to zero so a new run never reports numbers left from an
     * earlier one; the complete flag stays false until completeImport.
     */
    fun startImport(context: Context, total: Int, recipientList: String) {
        // The ktx edit block applies the changes asynchronously, though reads in the same process
        // see them at once.
        getPrefs(context).edit {
            putBoolean(KEY_IS_IMPORTING, true)
            putBoolean(KEY_IS_COMPLETE, false)
            putInt(KEY_PROGRESS, 0)
            putInt(KEY_TOTAL, total)
            putInt(KEY_IMPORTED_COUNT, 0)
            putInt(KEY_SKIPPED_COUNT, 0)
            putString(KEY_RECIPIENT_LIST, recipientList)
        }
    }

    /**
     * Only the progress key is written; the active flag is not checked here.
     */
    fun updateProgress(context: Context, progress: Int) {
        getPrefs(context).edit { putInt(KEY_PROGRESS, progress) }
    }

    /**
     * Progress and total keep their last written values, so after completion a reader can still
     * show, say, 50 of 50 alongside the counts.
     */
    fun completeImport(context: Context, imported: Int, skipped: Int) {
        getPrefs(context).edit {
            putBoolean(KEY_IS_IMPORTING, false)
            putBoolean(KEY_IS_COMPLETE, true)
            putInt(KEY_IMPORTED_COUNT, imported)
            putInt(KEY_SKIPPED_COUNT, skipped)
        }
    }

    /**
     * The stored recipient list is removed along with the counters and flags.
     */
    fun clear(context: Context) {
        getPrefs(context).edit { clear() }
    }

    fun isImporting(context: Context) = getPrefs(context).getBoolean(KEY_IS_IMPORTING, false)
    fun isComplete(context: Context) = getPrefs(context).getBoolean(KEY_IS_COMPLETE, false)
    fun getProgress(context: Context) = getPrefs(context).getInt(KEY_PROGRESS, 0)
    fun getTotal(context: Context) = getPrefs(context).getInt(KEY_TOTAL, 0)
    fun getImportedCount(context: Context) = getPrefs(context).getInt(KEY_IMPORTED_COUNT, 0)
    fun getSkippedCount(context: Context) = getPrefs(context).getInt(KEY_SKIPPED_COUNT, 0)
}
