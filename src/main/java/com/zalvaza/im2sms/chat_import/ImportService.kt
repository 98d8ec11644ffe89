/*
 * Runs a chat import as a foreground service. On start it takes the parsed messages from
 * ChatDataHolder and works out which recipient number belongs to the local user. It then gets or
 * creates one Telephony thread for the remaining recipients and writes each non-system message
 * into the SMS or MMS provider from an IO coroutine. Progress and the final counts are saved in
 * ImportPersistence, sent as package-only broadcasts and shown in a notification that shares one
 * id across the progress and completion states. The main-thread command handler and the import
 * coroutine share the progress fields, the isImporting flag and the wake lock. A cancel command
 * clears the saved state and stops the service, and onDestroy cancels the whole scope and drops
 * the held messages.
 */
package com.zalvaza.im2sms.chat_import

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.provider.Telephony
import android.util.Patterns
import androidx.core.app.NotificationCompat
import com.zalvaza.im2sms.MainActivity
import com.zalvaza.im2sms.R
import com.zalvaza.im2sms.platform.ChatMessage
import com.zalvaza.im2sms.util.ChatDataHolder
import com.zalvaza.im2sms.util.ContactUtils
import com.zalvaza.im2sms.util.Log
import java.io.File
import java.util.UUID
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * Started-only service: onBind returns null, so clients drive it purely through the action intents
 * below and learn about results from the broadcasts it sends.
 */
class ImportService : Service() {
    /**
     * Action names are matched in onStartCommand or used as broadcast actions; the extra keys
     * label the numbers carried on broadcasts and on the completion notification's intent.
     */
    companion object {
        const val ACTION_COMPLETE_INTERNAL = "com.zalvaza.im2sms.ACTION_COMPLETE_INTERNAL"
        const val ACTION_START_IMPORT = "ACTION_START_IMPORT"
        const val ACTION_CANCEL_IMPORT = "ACTION_CANCEL_IMPORT"
        const val ACTION_ACTIVITY_HIDDEN = "ACTION_ACTIVITY_HIDDEN"
        const val ACTION_ACTIVITY_VISIBLE = "ACTION_ACTIVITY_VISIBLE"
        const val ACTION_PROGRESS_UPDATE = "ACTION_PROGRESS_UPDATE"
        
        /**
         * Keys shared by the progress broadcast (progress, total), the completion broadcast and
         * notification intent (imported, skipped, total) and the start intent (phone number).
         */
        const val EXTRA_PROGRESS = "extra_progress"
        const val EXTRA_TOTAL = "extra_total"
        const val EXTRA_IMPORTED_COUNT = "extra_imported_count"
        const val EXTRA_SKIPPED_COUNT = "extra_skipped_count"
        const val EXTRA_PHONE_NUMBER = "extra_phone_number"

        private const val TAG = "ImportService"
        private const val NOTIFICATION_ID = 101
        private const val CHANNEL_ID = "import_progress_channel"
        /**
         * The comparison is strictly less-than, so a stored message 1999 ms from the new timestamp
         * is a duplicate but one exactly 2000 ms away is not.
         */
        private const val DUPLICATE_TIME_THRESHOLD_MS = 2000L // 2 seconds window for duplicate detection
    }

    /**
     * SupervisorJob keeps a failure in one launched import from cancelling the scope itself; the
     * scope is only cancelled in onDestroy.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * At most one import is tracked; a new start cancels the previous job before replacing this
     * reference.
     */
    private var importJob: Job? = null
    /**
     * Chooses between the progress and completion notification when the activity reports its
     * visibility; set on start and cleared when performImport leaves its loop.
     */
    private var isImporting: Boolean = false
    /**
     * Starts false, so unless the activity has reported itself visible, a finished import posts a
     * completion notification.
     */
    private var isActivityVisible: Boolean = false
    /**
     * Held only while an import is running; every release checks isHeld first so a lock that
     * already timed out is not released twice.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    
    /**
     * Time of the last progress report, used to throttle notification and broadcast updates to one
     * per 500 ms.
     */
    private var lastReportTime = 0L
    /**
     * Mirrors the values stored in ImportPersistence so visibility changes can re-send the current
     * state without reading preferences.
     */
    private var currentProgress = 0
    private var currentTotal = 0
    /**
     * Counts of the last finished import, replayed to the activity or notification after the
     * import coroutine is gone.
     */
    private var lastImportedCount = 0
    private var lastSkippedCount = 0

    /**
     * Restores state when the process recreated the service. A completed record is checked first
     * and wins over an in-progress one; with neither, every field keeps its zero default.
     */
    override fun onCreate() {
        super.onCreate()
        
        if (ImportPersistence.isComplete(this)) {
            isImporting = false
            lastImportedCount = ImportPersistence.getImportedCount(this)
            lastSkippedCount = ImportPersistence.getSkippedCount(this)
            currentTotal = ImportPersistence.getTotal(this)
        } else if (ImportPersistence.isImporting(this)) {
            isImporting = true
            currentProgress = ImportPersistence.getProgress(this)
            currentTotal = ImportPersistence.getTotal(this)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Dispatches on the intent action; a null intent or unknown action does nothing.
     * START_NOT_STICKY means the system does not restart the service on its own after a kill, so
     * saved state is only picked up when a later command starts it again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_IMPORT -> {
                // With no held messages the list is empty, so the total is 0 and the import
                // finishes at once with 0 imported and 0 skipped.
                val messages = ChatDataHolder.messages ?: emptyList()
                // May hold several comma-separated numbers; a missing extra becomes an empty
                // string and so an empty recipient set in performImport.
                val phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER) ?: ""
                
                currentTotal = messages.size
                currentProgress = 0
                isImporting = true
                
                // Saved before the job is launched so that a recreated service sees an import in
                // progress in onCreate.
                ImportPersistence.startImport(this, currentTotal, phoneNumber)
                
                // Acquire WakeLock to keep the CPU awake during large imports
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                // Releases the lock from an earlier start before the field is overwritten,
                // otherwise that lock would stay held until its own timeout.
                if (wakeLock?.isHeld == true) wakeLock?.release()
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IM2SMS:ImportWakeLock").apply {
                    // Set a generous timeout (30 minutes) as a safety, though we release it on finish
                    acquire(30 * 60 * 1000L)
                }

                // Moves the service to the foreground with progress 0 of the new total before any
                // work begins.
                showForegroundNotification()
                
                // Cancellation is cooperative: the old job stops at its next message check, while
                // the new job starts with the counters just reset.
                importJob?.cancel()
                importJob = serviceScope.launch {
                    performImport(phoneNumber, messages)
                }
            }
            // Clears saved state, so a recreated service does not report the cancelled import as
            // running or finished.
            ACTION_CANCEL_IMPORT -> {
                Log.i(TAG, "Import cancelled by user via notification")
                importJob?.cancel()
                ImportPersistence.clear(this)
                
                if (wakeLock?.isHeld == true) wakeLock?.release()
                
                // Stop service immediately on cancel
                stopForeground(STOP_FOREGROUND_REMOVE)
                // The running coroutine sees the cancellation at its next check and throws, so it
                // never reaches the completion steps.
                stopSelf()
            }
            // When the activity leaves the screen, a running import re-shows its progress
            // notification. A finished import with any imported or skipped messages re-posts its
            // result; a finished 0/0 import shows nothing.
            ACTION_ACTIVITY_HIDDEN -> {
                isActivityVisible = false
                if (isImporting) {
                    showForegroundNotification()
                } else if (lastImportedCount > 0 || lastSkippedCount > 0) {
                    updateCompletionNotification(lastImportedCount, lastSkippedCount)
                }
            }
            // Re-syncs a returning activity: it gets a fresh progress broadcast while importing,
            // or the completion broadcast once an import with a non-zero total has finished.
            ACTION_ACTIVITY_VISIBLE -> {
                isActivityVisible = true
                if (isImporting) {
                    showForegroundNotification()
                    broadcastProgress(currentProgress, currentTotal)
                } else if (currentTotal > 0) {
                    // Check if we just finished or if we're already in a completed state
                    updateCompletionNotification(lastImportedCount, lastSkippedCount)
                    broadcastComplete(lastImportedCount, lastSkippedCount)
                }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * From Android 14 the foreground service type has to be passed; this service declares itself
     * as data sync there.
     */
    private fun showForegroundNotification() {
        val notification = createProgressNotification(currentProgress, currentTotal)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Normalises the recipient list, then runs a chain of local-user detection stages where each
     * stage runs only while no number has been found. It then picks the thread, loads existing
     * rows for duplicate checks and inserts every non-system message in order. Completion is
     * recorded only if the loop finishes without cancellation.
     */
    private suspend fun performImport(phoneNumber: String, messages: List<ChatMessage>) {
        // Non-empty entries are stripped to digits and plus signs, and duplicates collapse in the
        // set: "+1 (555) 010-0000, 555 0101" gives {"+15550100000", "5550101"}. The empty filter
        // runs before stripping, so an entry without digits becomes "" here and is dropped later
        // in cleanRecipients.
        val recipients = phoneNumber.split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { it.replace(Regex("[^0-9+]"), "") }
            .toSet()
        
        // --- 1. Detect the "Local User" (Me) ---
        // 1a. Use the recipient number stored in the message metadata, if any.
        var detectedLocalUserNumber: String? = messages.firstNotNullOfOrNull { 
            // The first message carrying this metadata key decides the number, even if it matches
            // none of the recipients; it is normalised the same way as the recipients.
            it.metadata["recipient_number"]
        }?.replace(Regex("[^0-9+]"), "")

        // 1b. Fallback: Try to match via User Display Names (from Prefs and Contacts)
        if (detectedLocalUserNumber == null) {
            // Combines a set preference with a single-name preference; a blank single name is
            // ignored.
            val prefs = getSharedPreferences("IM2SMS_Prefs", Context.MODE_PRIVATE)
            val userDisplayNames = (prefs.getStringSet("user_display_names", emptySet()) ?: emptySet()).toMutableSet()
            prefs.getString("user_display_name", "")?.let { if (it.isNotBlank()) userDisplayNames.add(it) }
            
            // Only names on messages flagged as sent by the user are looked up in contacts here.
            val messagesSentByMe = messages.filter { it.isSentByUser }
            val allNamesSentByMe = messagesSentByMe.mapNotNull { it.sender }
                .filter { it.isNotBlank() }
                .distinct()
            
            val allIdentitiesFromContacts = allNamesSentByMe.flatMap { name ->
                ContactUtils.getAllContactIdentities(this, name)
            }.map { it.replace(Regex("[^0-9+]"), "") }

            // The first contact identity that loosely matches any recipient wins; order follows
            // the messages' first appearance of each name.
            detectedLocalUserNumber = allIdentitiesFromContacts.firstOrNull { identity ->
                recipients.any { isSamePhoneNumber(it, identity) }
            }

            // Second attempt with the configured display names, additionally requiring at least 7
            // characters after normalising.
            if (detectedLocalUserNumber == null) {
                detectedLocalUserNumber = userDisplayNames.flatMap { name ->
                    ContactUtils.getAllContactIdentities(this, name)
                }.map { it.replace(Regex("[^0-9+]"), "") }.firstOrNull { identity ->
                    identity.length >= 7 && recipients.any { isSamePhoneNumber(it, identity) }
                }
            }
        }
        
        // 1c. Try to match via Self Identities (Fallback)
        if (detectedLocalUserNumber == null) {
            // Unlike the earlier stages, a matching self identity is kept exactly as returned
            // rather than normalised.
            val selfIdentities = ContactUtils.getSelfIdentities(this)
            detectedLocalUserNumber = selfIdentities.firstOrNull { identity ->
                recipients.any { isSamePhoneNumber(it, identity) }
            }
        }
        
        // 1d. Fallback: Direct match of messages marked as 'isSentByUser' against Recipient list
        if (detectedLocalUserNumber == null) {
            // Compares the raw sender strings of sent messages against the recipients;
            // isSamePhoneNumber strips formatting itself, so "+1 555-010-0000" can still match
            // "+15550100000".
            val messagesSentByMe = messages.filter { it.isSentByUser }
            val senders = messagesSentByMe.mapNotNull { it.sender }.filter { it.isNotBlank() }
            detectedLocalUserNumber = senders.firstOrNull { sender ->
                recipients.any { isSamePhoneNumber(it, sender) }
            }
        }

        // 1e. Fallback: If any message is marked as "isSentByUser" and contains a phone number, treat it as me!
        if (detectedLocalUserNumber == null) {
            val messagesSentByMe = messages.filter { it.isSentByUser }
            val senders = messagesSentByMe.mapNotNull { it.sender }.filter { it.isNotBlank() }
            // The only stage that does not consult the recipients: any sent-message sender that
            // fully matches Patterns.PHONE and keeps at least 7 characters after stripping is
            // taken.
            detectedLocalUserNumber = senders.filter { 
                Patterns.PHONE.matcher(it).matches() 
            }.map { it.replace(Regex("[^0-9+]"), "") }.firstOrNull { it.length >= 7 }
        }

        // 1f. Fallback: Process of elimination.
        // Recipients that never appear as a remote sender in this import are candidates for the local user.
        if (detectedLocalUserNumber == null && recipients.size > 1) {
            // Collect the senders of messages not sent by me
            val allSendersInImport = messages.filter { !it.isSystemMessage && !it.isSentByUser }
                .mapNotNull { it.sender }
                .filter { it.isNotBlank() }
                .toSet()

            Log.d(TAG, "Process of elimination: Remote senders: $allSendersInImport")
            // Example: recipients {"+15550100000", "+15550100001"} and remote senders {"+1 555 010
            // 0001"} leave ["+15550100000"], which is taken as the local user. If every recipient
            // appears as a sender, the list is empty and no number is chosen.
            val candidates = recipients.filter { recipient ->
                !allSendersInImport.any { sender -> isSamePhoneNumber(sender, recipient) }
            }
            Log.d(TAG, "Process of elimination: Candidates for local user: $candidates")

            if (candidates.size == 1) {
                detectedLocalUserNumber = candidates[0]
                Log.i(TAG, "Detected local user by process of elimination: $detectedLocalUserNumber")
            } else if (candidates.size > 1) {
                // If multiple candidates, pick the one that looks most like a real phone number (starts with +)
                // or just pick the first one.
                detectedLocalUserNumber = candidates.find { it.startsWith("+") } ?: candidates[0]
                Log.i(TAG, "Multiple candidates for local user, picked: $detectedLocalUserNumber from $candidates")
            }
        }

        // 1g. Last fallback: a recipient that matches the sender of any message sent by me.
        if (detectedLocalUserNumber == null) {
            // The last stage returns the recipient string itself rather than the sender's spelling
            // of it.
            val senders = messages.filter { it.isSentByUser }
                .mapNotNull { it.sender }
                .filter { it.isNotBlank() }
                .toSet()
            
            detectedLocalUserNumber = recipients.find { recipient ->
                senders.any { sender -> isSamePhoneNumber(sender, recipient) }
            }
            if (detectedLocalUserNumber != null) {
                Log.i(TAG, "Detected local user by defensive fallback: $detectedLocalUserNumber")
            }
        }
        
        Log.i(TAG, "Detected local user number: $detectedLocalUserNumber")

        // Remove the local user's number from the recipients list if it's there,
        // so a one-on-one chat isn't treated as a group chat
        val cleanRecipients = recipients
            .filter { it.isNotEmpty() && !isSamePhoneNumber(it, detectedLocalUserNumber ?: "") }
            .toSet()

        Log.i(TAG, "Cleaned recipients for threading: $cleanRecipients (Raw: $recipients, Local: $detectedLocalUserNumber)")

        // More than one remaining participant forces every message through MMS, since the SMS path
        // below addresses a single number.
        val isGroupChat = cleanRecipients.size > 1
        val threadId = Telephony.Threads.getOrCreateThreadId(this, cleanRecipients)

        Log.i(TAG, "Thread ID for import: $threadId (isGroupChat: $isGroupChat)")

        // Filter out system messages before processing
        val messagesToImport = messages.filter { !it.isSystemMessage }

        // Loaded once before the loop; rows written during this run are not added, so messages are
        // only compared against what the thread already held.
        val existingMessages = getExistingMessages(threadId)
        
        // Resetting the throttle makes the first processed message report progress immediately.
        lastReportTime = 0L
        var lastTimestamp = 0L
        var importedCount = 0
        var skippedCount = 0

        // A cancelled import, by the user or by a new start, stops before the next message, so it
        // neither writes on nor records completion after its state was cleared.
        messagesToImport.forEachIndexed { index, msg ->
            currentCoroutineContext().ensureActive()

            // Ensure sequential timestamps to prevent "jumping" or shifting messages in the Messaging app.
            // A message without a later timestamp is placed 1 second after the previous one.
            lastTimestamp = if (msg.timestamp != null && msg.timestamp > lastTimestamp) {
                msg.timestamp
            } else {
                lastTimestamp + 1000L
            }

            try {
                val mediaPath = msg.mediaLocalPath
                // Format mentions: @Name -> **@Name**
                val messageBody = formatMentions(msg.content, messages)
                
                // Check for duplicates
                val isDuplicate = existingMessages.any { 
                    val timeDiff = Math.abs(it.date - lastTimestamp)
                    if (mediaPath != null) {
                        timeDiff < DUPLICATE_TIME_THRESHOLD_MS && it.attachments.contains(msg.attachedFileName ?: File(mediaPath).name)
                    } else {
                        timeDiff < DUPLICATE_TIME_THRESHOLD_MS && it.body == messageBody
                    }
                }
                
                if (isDuplicate) {
                    // Skipped messages avoid the per-message delay but still give up the thread
                    // every 50 skips, so cancellation and other coroutines are not starved during
                    // long runs of duplicates.
                    skippedCount++
                    if (skippedCount % 50 == 0) yield()
                } else {
                    // Logic for Sent vs Received
                    // We check if the sender name/number matches our detected local user number.
                    // This is much more robust than names (which can be misspelled/different) or the boolean flag.
                    val isSentByUser = msg.isSentByUser || 
                        (detectedLocalUserNumber != null && msg.sender?.replace(Regex("[^0-9+]"), "") == detectedLocalUserNumber)
                    
                    // Resolve SMS sender to a phone number from the recipients list if possible
                    val resolvedSender = resolveSender(msg.sender, cleanRecipients, isSentByUser, detectedLocalUserNumber)

                    // For MMS the body is cleared when the message text is just the attached file
                    // name, so the file name is not shown twice.
                    if (mediaPath != null || isGroupChat) {
                        // MMS is required for media OR for group chats (as standard SMS ignores extra recipients)
                        importMms(
                            sender = resolvedSender,
                            recipients = cleanRecipients,
                            threadId = threadId,
                            body = if (msg.content.trim() == msg.attachedFileName?.trim()) "" else messageBody,
                            mediaPath = mediaPath,
                            isSentByUser = isSentByUser,
                            timestamp = lastTimestamp,
                            detectedLocalUserNumber = detectedLocalUserNumber
                        )
                    } else {
                        // Simple SMS - Single Recipient (already filtered out detectedLocalUserNumber)
                        val finalAddress = if (isSentByUser) {
                            cleanRecipients.firstOrNull() ?: "Unknown"
                        } else {
                            resolvedSender
                        }

                        importSms(
                            address = finalAddress,
                            threadId = threadId,
                            body = messageBody,
                            isSentByUser = isSentByUser,
                            timestamp = lastTimestamp
                        )
                    }
                    // Counted only when the insert call returned normally; an exception jumps to
                    // the catch below and the message is counted as neither imported nor skipped.
                    importedCount++
                    
                    yield()
                    // Paces the inserts at roughly 50 ms each, so 1000 new messages take at least
                    // 50 seconds.
                    delay(50.milliseconds)
                }
                
                // Progress advances for imported, skipped and failed messages alike, and is saved
                // after every message so a recreated service resumes its display from here.
                currentProgress = index + 1
                ImportPersistence.updateProgress(this@ImportService, currentProgress)

                val now = System.currentTimeMillis()
                // Reports at most once every 500 ms, plus always for the last message, so the
                // final count is shown even within the throttle window.
                if (now - lastReportTime >= 500L || index == messagesToImport.size - 1) {
                    lastReportTime = now
                    updateProgressNotification(currentProgress, currentTotal)
                    broadcastProgress(currentProgress, currentTotal)
                }

            } catch (e: Exception) {
                // A cancelled import stops here, so it neither writes on nor records completion.
                if (e is kotlinx.coroutines.CancellationException) throw e
                // Any other failure is logged and the loop continues with the next message.
                Log.e(TAG, "Error importing message at index $index", e)
            }
        }

        // Reached only when every message was processed; a cancelled job has already thrown out of
        // the loop.
        isImporting = false
        lastImportedCount = importedCount
        lastSkippedCount = skippedCount
        
        // Saved so that a recreated service can replay the counts through onCreate.
        ImportPersistence.completeImport(this@ImportService, importedCount, skippedCount)

        // serviceScope is only cancelled in onDestroy; in that case the completion broadcast and
        // notification are not sent.
        val wasCancelled = !serviceScope.isActive
        if (wakeLock?.isHeld == true) wakeLock?.release()
        
        // Removes the progress notification. The completion notification reuses the same id and is
        // only posted when no visible activity receives the broadcast.
        stopForeground(STOP_FOREGROUND_REMOVE)
        if (!wasCancelled) {
            broadcastComplete(importedCount, skippedCount)
            if (!isActivityVisible) {
                updateCompletionNotification(importedCount, skippedCount)
            }
        }
    }

    /**
     * Creates the channel on every call, which the system accepts for an existing id. Percent uses
     * integer division, so 37 of 120 shows 30%; a total of 0 shows an indeterminate bar and the
     * preparing text.
     */
    private fun createProgressNotification(progress: Int, total: Int): Notification {
        createNotificationChannel()
        val progressPercentage = if (total > 0) progress * 100 / total else 0
        val contentText = if (total > 0) {
            "Importing $progress of $total messages ($progressPercentage%)"
        } else {
            "Preparing import..."
        }

        // Tapping the notification brings the existing SelectContactActivity to the front instead
        // of stacking a new one.
        val intent = Intent(this, SelectContactActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 is shared with the completion notification's content intent, which
        // targets the same activity but uses FLAG_UPDATE_CURRENT to replace the extras.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)

        val cancelIntent = Intent(this, ImportService::class.java).apply {
            action = ACTION_CANCEL_IMPORT
        }
        // The cancel button sends ACTION_CANCEL_IMPORT back to this service; request code 1 keeps
        // it apart from the content intent.
        val cancelPendingIntent = PendingIntent.getService(this, 1, cancelIntent, PendingIntent.FLAG_IMMUTABLE)

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Importing Chat")
            .setContentText(contentText)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setProgress(total, progress, total == 0)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(pendingIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel", cancelPendingIntent)
            .build()
    }

    /**
     * Re-posting under NOTIFICATION_ID replaces the foreground notification in place.
     */
    private fun updateProgressNotification(progress: Int, total: Int) {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, createProgressNotification(progress, total))
    }

    /**
     * Builds a dismissible result notification with three actions, each under its own request code
     * (0, 2, 3). FLAG_UPDATE_CURRENT makes the newest counts replace the extras of a pending
     * intent created earlier with the same code.
     */
    private fun updateCompletionNotification(imported: Int, skipped: Int) {
        val intent = Intent(this, SelectContactActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_IMPORTED_COUNT, imported)
            putExtra(EXTRA_SKIPPED_COUNT, skipped)
        }
        
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, 
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Opens whichever app handles the messaging category in a new task.
        val openAppIntent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_APP_MESSAGING)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        val openAppPendingIntent = PendingIntent.getActivity(this, 2, openAppIntent, PendingIntent.FLAG_IMMUTABLE)

        // Opens MainActivity in a fresh task carrying the STOP_IMPORT_SERVICE extra.
        val stopIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("STOP_IMPORT_SERVICE", true)
        }
        val stopPendingIntent = PendingIntent.getActivity(this, 3, stopIntent, PendingIntent.FLAG_IMMUTABLE)

        // Posted under the progress notification's id so it replaces it; auto-cancel and
        // not-ongoing let the user swipe it away.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Import Complete")
            .setContentText("$imported messages imported, $skipped skipped.")
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setAutoCancel(true)
            .setOngoing(false)
            .setContentIntent(pendingIntent)
            .addAction(R.drawable.ic_launcher_foreground, getString(R.string.open_messaging_app), openAppPendingIntent)
            .addAction(android.R.drawable.ic_menu_revert, getString(R.string.finish), stopPendingIntent)
            .build()

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * Channels exist only from Android 8; low importance keeps progress updates silent.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "Chat Import Progress",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Shows the progress of importing chat messages into the system."
                setShowBadge(false)
            }
            getSystemService(NotificationManager::class.java).createNotificationChannel(serviceChannel)
        }
    }

    /**
     * setPackage limits delivery to receivers in this app.
     */
    private fun broadcastProgress(progress: Int, total: Int) {
        val intent = Intent(ACTION_PROGRESS_UPDATE).apply {
            setPackage(packageName)
            putExtra(EXTRA_PROGRESS, progress)
            putExtra(EXTRA_TOTAL, total)
        }
        sendBroadcast(intent)
    }

    /**
     * Carries the total from the import start next to the final counts.
     */
    private fun broadcastComplete(imported: Int, skipped: Int) {
        val intent = Intent(ACTION_COMPLETE_INTERNAL).apply {
            setPackage(packageName)
            putExtra(EXTRA_IMPORTED_COUNT, imported)
            putExtra(EXTRA_SKIPPED_COUNT, skipped)
            putExtra(EXTRA_TOTAL, currentTotal)
        }
        sendBroadcast(intent)
    }

    /**
     * body is null for an MMS without a text part; date is always in milliseconds, and attachments
     * stay empty for SMS rows.
     */
    private data class MessageRecord(val body: String?, val date: Long, val attachments: List<String> = emptyList())

    /**
     * Collects every SMS and MMS already in the thread into one list used by the duplicate check.
     * Each MMS needs a separate part query, so the cost grows with the number of MMS in the
     * thread.
     */
    private fun getExistingMessages(threadId: Long): List<MessageRecord> {
        val existing = mutableListOf<MessageRecord>()
        contentResolver.query(
            Telephony.Sms.CONTENT_URI,
            arrayOf(Telephony.Sms.BODY, Telephony.Sms.DATE),
            "${Telephony.Sms.THREAD_ID} = ?",
            arrayOf(threadId.toString()),
            null
        )?.use { cursor ->
            val bodyIndex = cursor.getColumnIndex(Telephony.Sms.BODY)
            val dateIndex = cursor.getColumnIndex(Telephony.Sms.DATE)
            // If either column is missing from the cursor, no SMS rows are collected.
            if (bodyIndex != -1 && dateIndex != -1) {
                while (cursor.moveToNext()) {
                    existing.add(MessageRecord(cursor.getString(bodyIndex), cursor.getLong(dateIndex)))
                }
            }
        }

        // Also check existing MMS to be safe
        val partProjection = arrayOf(Telephony.Mms.Part._ID, Telephony.Mms.Part.TEXT, Telephony.Mms.Part.CONTENT_TYPE, Telephony.Mms.Part.CONTENT_LOCATION, Telephony.Mms.Part.NAME)
        contentResolver.query(
            Telephony.Mms.CONTENT_URI,
            arrayOf(Telephony.Mms._ID, Telephony.Mms.DATE),
            "${Telephony.Mms.THREAD_ID} = ?",
            arrayOf(threadId.toString()),
            null
        )?.use { cursor ->
            val idIndex = cursor.getColumnIndex(Telephony.Mms._ID)
            val dateIndex = cursor.getColumnIndex(Telephony.Mms.DATE)
            if (idIndex != -1 && dateIndex != -1) {
                while (cursor.moveToNext()) {
                    val mmsId = cursor.getLong(idIndex)
                    // MMS dates are stored in seconds (importMms divides by 1000), so 1234 becomes
                    // 1234000 to compare with message timestamps in milliseconds.
                    val date = cursor.getLong(dateIndex) * 1000L
                    
                    var text: String? = null
                    val attachments = mutableListOf<String>()
                    
                    contentResolver.query(Uri.parse("content://mms/$mmsId/part"), partProjection, null, null, null)?.use { partCursor ->
                        val textIdx = partCursor.getColumnIndex(Telephony.Mms.Part.TEXT)
                        val ctIdx = partCursor.getColumnIndex(Telephony.Mms.Part.CONTENT_TYPE)
                        val clIdx = partCursor.getColumnIndex(Telephony.Mms.Part.CONTENT_LOCATION)
                        val nameIdx = partCursor.getColumnIndex(Telephony.Mms.Part.NAME)
                        val partIdIdx = partCursor.getColumnIndex(Telephony.Mms.Part._ID)
                        
                        while (partCursor.moveToNext()) {
                            val ct = if (ctIdx != -1) partCursor.getString(ctIdx) else ""
                            // The SMIL layout part is ignored; if several text parts exist the
                            // last one read wins; every other part contributes its content
                            // location and, when different, its name.
                            when (ct) {
                                "application/smil" -> { /* skip smil */ }
                                "text/plain" -> {
                                    text = if (textIdx != -1) partCursor.getString(textIdx) else null
                                    // When the text column is empty, the text is read from the
                                    // part's data stream instead; a read failure leaves the text
                                    // empty.
                                    if (text.isNullOrEmpty() && partIdIdx != -1) {
                                        val partId = partCursor.getLong(partIdIdx)
                                        try {
                                            contentResolver.openInputStream(Uri.parse("content://mms/part/$partId"))?.use { inputStream ->
                                                text = inputStream.bufferedReader().readText()
                                            }
                                        } catch (e: Exception) { /* Ignore failure to read part data */ }
                                    }
                                }
                                else -> {
                                    val cl = if (clIdx != -1) partCursor.getString(clIdx) else null
                                    val name = if (nameIdx != -1) partCursor.getString(nameIdx) else null
                                    if (cl != null) attachments.add(cl)
                                    if (name != null && name != cl) attachments.add(name)
                                }
                            }
                        }
                    }
                    existing.add(MessageRecord(text, date, attachments))
                }
            }
        }
        
        return existing
    }

    /**
     * Inserted SMS rows are always marked read; the type puts them in the sent or inbox folder.
     */
    private fun importSms(
        address: String,
        threadId: Long,
        body: String,
        isSentByUser: Boolean,
        timestamp: Long
    ) {
        val values = ContentValues().apply {
            put(Telephony.Sms.ADDRESS, address)
            put(Telephony.Sms.THREAD_ID, threadId)
            put(Telephony.Sms.BODY, body)
            put(Telephony.Sms.DATE, timestamp)
            put(Telephony.Sms.READ, 1)
            put(Telephony.Sms.TYPE, if (isSentByUser) Telephony.Sms.MESSAGE_TYPE_SENT else Telephony.Sms.MESSAGE_TYPE_INBOX)
        }

        contentResolver.insert(Telephony.Sms.CONTENT_URI, values)
    }

    /**
     * This writes the MMS row, then the smil, text and media parts, then the addresses. Any
     * exception is logged and rethrown, so the caller does not count the message as imported.
     */
    private fun importMms(
        sender: String,
        recipients: Set<String>,
        threadId: Long,
        body: String,
        mediaPath: String?,
        isSentByUser: Boolean,
        timestamp: Long,
        detectedLocalUserNumber: String? = null
    ) {
        try {
            val mediaFile = if (mediaPath != null) File(mediaPath) else null
            // A path that no longer exists on disk is treated as no media, so the message becomes
            // a text-only MMS.
            val hasMedia = mediaFile?.exists() == true
            
            // Determine MIME type for media if present
            var mediaMimeType: String? = null
            var finalBody = body
            if (hasMedia) {
                mediaMimeType = when (mediaFile?.extension?.lowercase()) {
                    "jpg", "jpeg" -> "image/jpeg"
                    "png" -> "image/png"
                    "gif" -> "image/gif"
                    "mp4" -> "video/mp4"
                    "mov" -> "video/quicktime"
                    "3gp", "3gpp" -> "video/3gpp"
                    "mp3" -> "audio/mpeg"
                    "m4a" -> "audio/mp4"
                    "amr" -> "audio/amr"
                    "webp" -> "image/webp"
                    else -> null
                }
                
                // Example: body "see this" with "report.pdf" becomes "see this\n📎 report.pdf", and
                // the file is still attached with a generic type.
                if (mediaMimeType == null) {
                    // Unsupported format for an MMS attachment, add the file name to the text as well
                    val name = mediaFile?.name ?: "File"
                    val placeholder = "📎 $name"
                    finalBody = if (finalBody.isNotBlank()) "${finalBody.trim()}\n$placeholder" else placeholder
                    mediaMimeType = "application/octet-stream" // Generic type for unknown files
                }
            }

            // 1. Insert MMS entity
            val values = ContentValues().apply {
                put(Telephony.Mms.THREAD_ID, threadId)
                put(Telephony.Mms.MESSAGE_BOX, if (isSentByUser) Telephony.Mms.MESSAGE_BOX_SENT else Telephony.Mms.MESSAGE_BOX_INBOX)
                // Both dates are stored in seconds, truncating: 12345 ms becomes 12.
                put(Telephony.Mms.DATE, timestamp / 1000)
                put(Telephony.Mms.DATE_SENT, timestamp / 1000)
                put(Telephony.Mms.READ, 1)
                put(Telephony.Mms.SEEN, 1)
                put(Telephony.Mms.MESSAGE_TYPE, if (isSentByUser) 128 else 132)
                put(Telephony.Mms.CONTENT_TYPE, "application/vnd.wap.multipart.related")
                put(Telephony.Mms.MMS_VERSION, 18)
                // Both ids come from random UUIDs; the transaction id is "T" followed by the first
                // 12 hex characters.
                put(Telephony.Mms.TRANSACTION_ID, "T${UUID.randomUUID().toString().replace("-", "").take(12)}")
                put(Telephony.Mms.MESSAGE_ID, "<${UUID.randomUUID()}@im2sms.example>")
            }

            // Without a row id no parts or addresses can be attached, so the method returns here.
            val mmsUri = contentResolver.insert(Telephony.Mms.CONTENT_URI, values) ?: return
            val mmsId = ContentUris.parseId(mmsUri)

            // 2. Insert Parts
            val partUri = Uri.parse("content://mms/$mmsId/part")
            
            // SMIL part (the layout)
            val smil = """
        <smil>
          <head>
            <layout>
              <root-layout width="320px" height="480px"/>
              <region id="Text" left="0" top="320" width="320px" height="160px" fit="meet"/>
              <region id="Image" left="0" top="0" width="320px" height="320px" fit="meet"/>
            </layout>
          </head>
          <body>
            <par dur="5000ms">
              <text src="text_0.txt" region="Text"/>
              ${if (hasMedia) "<img src=\"${mediaFile!!.name}\" region=\"Image\" />" else ""}
            </par>
          </body>
        </smil>
      """.trimIndent()
            
            // The SMIL part uses sequence -1; its text_0.txt and media file name must match the
            // content locations given to the parts below.
            contentResolver.insert(partUri, ContentValues().apply {
                put(Telephony.Mms.Part.CONTENT_TYPE, "application/smil")
                put(Telephony.Mms.Part.SEQ, -1)
                put(Telephony.Mms.Part.TEXT, smil)
                put(Telephony.Mms.Part.CONTENT_ID, "<smil>")
                put(Telephony.Mms.Part.CONTENT_LOCATION, "smil.xml")
            })

            // Decides whether the media part takes sequence 1, after the text, or 0 as the only
            // content part.
            var textPartInserted = false
            if (finalBody.isNotEmpty()) {
                contentResolver.insert(partUri, ContentValues().apply {
                    put(Telephony.Mms.Part.CONTENT_TYPE, "text/plain")
                    put(Telephony.Mms.Part.SEQ, 0)
                    put(Telephony.Mms.Part.CHARSET, 106) // UTF-8
                    put(Telephony.Mms.Part.TEXT, finalBody)
                    put(Telephony.Mms.Part.CONTENT_ID, "<text_0>")
                    put(Telephony.Mms.Part.CONTENT_LOCATION, "text_0.txt")
                })
                textPartInserted = true
            }

            if (hasMedia && mediaFile != null && mediaMimeType != null) {
                val partValues = ContentValues().apply {
                    put(Telephony.Mms.Part.CONTENT_TYPE, mediaMimeType)
                    put(Telephony.Mms.Part.SEQ, if (textPartInserted) 1 else 0)
                    put(Telephony.Mms.Part.NAME, mediaFile.name)
                    put(Telephony.Mms.Part.CONTENT_LOCATION, mediaFile.name)
                    put(Telephony.Mms.Part.CONTENT_ID, "<${mediaFile.name}>")
                }
                
                // Insert the media part and copy the file data into it
                val uri = contentResolver.insert(partUri, partValues)
                // A failed file copy is logged but not rethrown, so the message row and its empty
                // media part stay in place and the caller still counts the message as imported.
                uri?.let {
                    try {
                        contentResolver.openOutputStream(it)?.use { out ->
                            mediaFile.inputStream().use { inp ->
                                inp.copyTo(out)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to write media data to part $it", e)
                    }
                }
            }

            // 3. Insert Addresses
            // address table for the MMS
            val addrUri = Uri.parse("content://mms/$mmsId/addr")
            
            // Add sender address
            contentResolver.insert(
                addrUri, 
                ContentValues().apply {
                    // A message sent by the user is marked as coming from the token address;
                    // otherwise the resolved sender is used.
                    put(Telephony.Mms.Addr.ADDRESS, if (isSentByUser) "insert-address-token" else sender)
                    put(Telephony.Mms.Addr.TYPE, 137) // FROM
                    put(Telephony.Mms.Addr.CHARSET, 106)
                }
            )

            // Add other recipients
            // IMPORTANT: If isSentByUser is true, we should NOT add the actual local user number to the 'addr' table
            // The message is already marked as sent via msg_box above.
            // Using the 'insert-address-token' is the standard way for MMS to say "the current user".
            val recipientList = if (isSentByUser) {
                recipients.toList()
            } else {
                recipients.filter { it != sender } + "insert-address-token"
            }

            recipientList.forEach { recipient ->
                // Double check that we are not adding a real number if it's the 'me' number
                if (detectedLocalUserNumber != null && isSamePhoneNumber(recipient, detectedLocalUserNumber) && recipient != "insert-address-token") {
                    Log.d(TAG, "Skipping real local number in addr: $recipient")
                    return@forEach
                }
                
                contentResolver.insert(
                    addrUri,
                    ContentValues().apply {
                        put(Telephony.Mms.Addr.ADDRESS, recipient)
                        put(Telephony.Mms.Addr.TYPE, 151) // TO
                        put(Telephony.Mms.Addr.CHARSET, 106)
                    }
                )
            }
        } catch (e: Exception) {
            // Rethrown so that the import loop logs the failure and does not count the message.
            Log.e(TAG, "Error importing MMS sequentially", e)
            throw e
        }
    }

    /**
     * Tries in order: the token for the user, the first recipient for a missing sender, the local
     * number, exact then normalised then loose recipient matches, contact identities, the only
     * recipient, and finally the sender as a phone number or as written. For example, "Alice" with
     * recipients {"+15550100000"} and no contact match falls through to that single recipient.
     */
    private fun resolveSender(msgSender: String?, recipients: Set<String>, isSentByUser: Boolean, detectedLocalUserNumber: String?): String {
        if (isSentByUser) return "insert-address-token"
        if (msgSender == null) {
            val fallback = recipients.firstOrNull() ?: "Unknown"
            Log.d(TAG, "resolveSender: msgSender is null, using fallback: $fallback")
            return fallback
        }
        
        // Used for matching; a name without digits becomes "".
        val cleanMsgSender = msgSender.replace(Regex("[^0-9+]"), "")

        // 1. If msgSender IS the local user number, use token
        if (detectedLocalUserNumber != null && isSamePhoneNumber(cleanMsgSender, detectedLocalUserNumber)) {
            Log.d(TAG, "resolveSender: Sender matches localUserNumber, using token")
            return "insert-address-token"
        }

        // 2. Look for exact or fuzzy match in recipients
        if (recipients.contains(msgSender)) {
            Log.d(TAG, "resolveSender: Direct match found for '$msgSender'")
            return msgSender
        }
        
        if (recipients.contains(cleanMsgSender)) {
            Log.d(TAG, "resolveSender: Normalized match found for '$cleanMsgSender'")
            return cleanMsgSender
        }

        // Fuzzy matching for partial numbers or different formats
        for (recipient in recipients) {
            if (isSamePhoneNumber(msgSender, recipient) || isSamePhoneNumber(cleanMsgSender, recipient)) {
                Log.d(TAG, "resolveSender: Fuzzy match found: recipient='$recipient', sender='$msgSender'")
                return recipient
            }
        }
        
        // 3. Try identity matching via ContactUtils (for names/aliases)
        val identities = ContactUtils.getAllContactIdentities(this, msgSender)
        for (identity in identities) {
            val cleanIdentity = identity.replace(Regex("[^0-9+]"), "")
            for (recipient in recipients) {
                if (isSamePhoneNumber(cleanIdentity, recipient)) {
                    Log.d(TAG, "resolveSender: Identity match found: '$recipient' via '$identity'")
                    return recipient
                }
            }
        }

        // 4. If it's a 1-on-1 chat and we can't resolve it, it's safest to just use the only recipient we have
        if (recipients.size == 1) {
            val fixedNumber = recipients.first()
            Log.d(TAG, "resolveSender: Only one recipient, using fallback: $fixedNumber")
            return fixedNumber
        }

        // 5. If still not found but it looks like a phone number, use it
        if (cleanMsgSender.length >= 7 && Patterns.PHONE.matcher(msgSender).matches()) {
            Log.d(TAG, "resolveSender: Using normalized phone number sender: $cleanMsgSender")
            return cleanMsgSender
        }

        Log.w(TAG, "resolveSender: Could not resolve '$msgSender' to a recipient number, using original name")
        return msgSender
    }

    /**
     * Loose match on digits with leading zeros dropped, where one number must end with the other.
     * "+44 7700 900123" and "07700900123" give "447700900123" and "7700900123", which match.
     * Numbers with fewer than 7 significant digits match only when the strings are identical.
     */
    private fun isSamePhoneNumber(num1: String, num2: String): Boolean {
        if (num1 == num2) return true
        
        // Keep only digits and drop leading zeros for loose comparison
        val clean1 = num1.replace(Regex("[^0-9]"), "").trimStart('0')
        val clean2 = num2.replace(Regex("[^0-9]"), "").trimStart('0')
        
        if (clean1.isEmpty() || clean2.isEmpty()) return false

        // Match if one ends with the other AND they have enough length to be considered phone numbers
        return (clean1.length >= 7 && clean2.length >= 7) && 
               (clean1.endsWith(clean2) || clean2.endsWith(clean1))
    }

    private fun formatMentions(body: String, allMessages: List<ChatMessage>): String {
        // Only process if the body contains @ to save time
        if (!body.contains("@")) return body
        
        var result = body
        // Get unique senders that are names (not numbers) to match for mentions
        val validNames = allMessages.mapNotNull { it.sender }
            .filter { it.isNotEmpty() && !Patterns.PHONE.matcher(it).matches() }
            .distinct()
            
        for (name in validNames) {
            // Use \b for whole word matching to avoid "@John" matching in "@Johnny"
            // and escape regex special chars in names
            val pattern = "@${Regex.escape(name)}\\b"
            if (result.contains("@$name")) {
                // escapeReplacement keeps characters such as $ or \ in a name literal in the
                // output.
                result = result.replace(Regex(pattern), Regex.escapeReplacement("**@${name}**"))
            }
        }
        return result
    }

    /**
     * Cancelling NOTIFICATION_ID also removes a completion notification still on screen. Clearing
     * the holder means a later start with no new data imports an empty list.
     */
    override fun onDestroy() {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(NOTIFICATION_ID)
        importJob?.cancel()
        serviceScope.cancel()
        if (wakeLock?.isHeld == true) wakeLock?.release()
        ChatDataHolder.messages = null
        super.onDestroy()
    }
}
