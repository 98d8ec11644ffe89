/*
 * Drives one chat import from finding the other party's phone number to a completion summary. On a
 * fresh start it looks for a number in the parsed messages' metadata, the source file name or
 * message text. If none is found it opens the system contact picker, and falls back to a
 * manual-entry dialog when the contact has no number. Once a number exists it makes sure the app
 * holds the default SMS role and, on API 33+, asks for notification permission, then passes all
 * collected numbers to ImportService as one comma-separated extra. Progress and completion arrive
 * through a receiver registered between onStart and onStop, and ImportPersistence plus the saved
 * Bundle rebuild the same screen after the activity was hidden or recreated.
 */
package com.zalvaza.im2sms.chat_import

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope

import com.zalvaza.im2sms.R
import com.zalvaza.im2sms.platform.ChatMessage
import com.zalvaza.im2sms.util.ChatDataHolder
import com.zalvaza.im2sms.util.ContactUtils
import com.zalvaza.im2sms.util.Log
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SelectContactActivity : AppCompatActivity() {
    private lateinit var progressBar: ProgressBar
    private lateinit var statusText: TextView
    private lateinit var importTitle: TextView
    private lateinit var defaultExplanation: TextView
    private lateinit var summaryContainer: View
    private lateinit var actionsContainer: View
    private lateinit var summaryDetails: TextView
    private lateinit var completionInstructions: TextView
    private lateinit var iconDone: ImageView
    private lateinit var btnFinish: Button
    private lateinit var btnOpenSms: Button
    
    /**
     * Number waiting to be imported. checkDefaultSmsRoleAndProceed sets it before any prompt, so
     * the permission and role callbacks can resume with it after they return.
     */
    private var pendingPhoneNumber: String? = null
    /**
     * Contact id given to the missing-number dialog, saved so that dialog can be rebuilt with it
     * after recreation.
     */
    private var pendingContactId: String? = null
    private var selectedContactName: String? = null
    /**
     * Used to prefill the manual number field; holds the picked contact's display name or the
     * auto-detected number.
     */
    private var chatPartnerName: String? = null
    private var isImportComplete = false
    private var finalImportedCount = 0
    private var finalSkippedCount = 0
    /**
     * Last progress and total drawn. A total of 0 means no determinate progress has been shown
     * yet, and onStart uses that to decide whether to show the indeterminate placeholder.
     */
    private var currentProgressValue = 0
    private var currentTotalValue = 0
    /**
     * Kept so onDestroy can dismiss the dialog before the activity's window goes away.
     */
    private var currentDialog: AlertDialog? = null

    /**
     * Which dialog is open, saved by name so onCreate can show it again after recreation; every
     * button handler resets it to NONE before acting.
     */
    private var activeDialogType = DialogType.NONE
    /**
     * Bundle keys shared by onSaveInstanceState and the restore branch of onCreate; each key must
     * match between the two.
     */
    companion object {
        private const val KEY_IMPORTED_COUNT = "imported_count"
        private const val KEY_SKIPPED_COUNT = "skipped_count"
        private const val KEY_CURRENT_PROGRESS = "current_progress"
        private const val KEY_CURRENT_TOTAL = "current_total"
        private const val KEY_PENDING_PHONE = "pending_phone_number"
        private const val KEY_PENDING_CONTACT_ID = "pending_contact_id"
        private const val KEY_SELECTED_CONTACT_NAME = "selected_contact_name"
        private const val KEY_CHAT_PARTNER_NAME = "chat_partner_name"
        private const val KEY_IMPORT_COMPLETE = "is_import_complete"
        private const val KEY_ACTIVE_DIALOG = "active_dialog_type"
    }

    private enum class DialogType {
        NONE, EXPLANATION, MISSING_NUMBER
    }


    /**
     * Progress broadcasts redraw the bar. A completion broadcast with a total of 0 is ignored and
     * leaves the screen as it was; a positive total records the final counts and switches to the
     * summary.
     */
    private val importReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d("SelectContactActivity", "onReceive: action=${intent?.action}")
            when (intent?.action) {
                ImportService.ACTION_PROGRESS_UPDATE -> {
                    val progress = intent.getIntExtra(ImportService.EXTRA_PROGRESS, 0)
                    val total = intent.getIntExtra(ImportService.EXTRA_TOTAL, 0)
                    Log.d("SelectContactActivity", "Progress Update: $progress / $total")
                    updateProgressUI(progress, total)
                }
                ImportService.ACTION_COMPLETE_INTERNAL -> {
                    val importedCount = intent.getIntExtra(ImportService.EXTRA_IMPORTED_COUNT, 0)
                    val skippedCount = intent.getIntExtra(ImportService.EXTRA_SKIPPED_COUNT, 0)
                    val total = intent.getIntExtra(ImportService.EXTRA_TOTAL, 0)
                    Log.d("SelectContactActivity", "Import Complete Internal: imported=$importedCount, skipped=$skippedCount, total=$total")
                    if (total > 0) {
                        isImportComplete = true
                        finalImportedCount = importedCount
                        finalSkippedCount = skippedCount
                        showSummary(importedCount, skippedCount)
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The receiver listens for the two actions that ImportService broadcasts.
        val filter = IntentFilter().apply {
            addAction(ImportService.ACTION_PROGRESS_UPDATE)
            addAction(ImportService.ACTION_COMPLETE_INTERNAL)
        }

        // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions to the receiver.
        androidx.core.content.ContextCompat.registerReceiver(
            this, 
            importReceiver, 
            filter, 
            androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED
        )
        
        // Check persistence for background progress or completion
        if (ImportPersistence.isComplete(this)) {
            // Persisted completion takes priority over in-memory state, so an import that finished
            // while the receiver was unregistered still reaches the summary.
            isImportComplete = true
            finalImportedCount = ImportPersistence.getImportedCount(this)
            finalSkippedCount = ImportPersistence.getSkippedCount(this)
            showSummary(finalImportedCount, finalSkippedCount)
        } else if (ImportPersistence.isImporting(this)) {
            // A running import's stored progress replaces the values in memory; later updates come
            // through the receiver.
            currentProgressValue = ImportPersistence.getProgress(this)
            currentTotalValue = ImportPersistence.getTotal(this)
            updateProgressUI(currentProgressValue, currentTotalValue)
        } else if (isImportComplete) {
            // Session-based state is still there, but persistence was cleared?
            // Unlikely but let's stay on the summary
            showSummary(finalImportedCount, finalSkippedCount)
        } else if (currentTotalValue > 0) {
            // Basic progress restore from memory if persistence is empty
            updateProgressUI(currentProgressValue, currentTotalValue)
        }
        
        // Tell service we are visible
         val intent = Intent(this, ImportService::class.java).apply {
            // Sent on every onStart, paired with ACTIVITY_HIDDEN from onStop, whether or not an
            // import is running yet.
            action = ImportService.ACTION_ACTIVITY_VISIBLE
        }
        startService(intent)

        // Forcefully stay in progress mode if not complete and not in another state
        if (!isImportComplete) {
            Log.d("SelectContactActivity", "onStart: Not complete, forcing initial progress UI")
            summaryContainer.visibility = View.GONE
            actionsContainer.visibility = View.GONE
            
            // The placeholder shows only when the role is held and a number is pending or an
            // import is running, and no progress was restored above. Otherwise all import views
            // stay hidden while the picker or a dialog is in front.
            if (isDefaultSmsApp() && (pendingPhoneNumber != null || ImportPersistence.isImporting(this))) {
                // A restored total above 0 means determinate progress is already drawn, and the
                // indeterminate placeholder would overwrite it.
                if (currentTotalValue == 0) showInitialProgress()
            } else {
                hideAllImportUI()
            }
        }
    }

    /**
     * Hides only the progress views; callers handle the summary and action containers separately.
     */
    private fun hideAllImportUI() {
        importTitle.visibility = View.GONE
        progressBar.visibility = View.GONE
        statusText.visibility = View.GONE
        defaultExplanation.visibility = View.GONE
    }

    /**
     * Indeterminate placeholder shown from the moment the role is confirmed until the first
     * progress broadcast supplies a real total.
     */
    private fun showInitialProgress() {
        importTitle.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE
        statusText.visibility = View.VISIBLE
        defaultExplanation.visibility = View.VISIBLE
        progressBar.isIndeterminate = true
        statusText.text = getString(R.string.preparing_import)
    }

    override fun onStop() {
        super.onStop()
        // unregisterReceiver throws IllegalArgumentException when the receiver isn't registered;
        // any exception here is swallowed.
        try {
            unregisterReceiver(importReceiver)
        } catch (e: Exception) {
            // Ignore
        }
        
        // Tell service we are hidden
        if (!isFinishing) {
            // A finishing activity sends no HIDDEN action, so the service hears of backgrounding
            // but not of the activity closing.
            val intent = Intent(this, ImportService::class.java).apply {
                action = ImportService.ACTION_ACTIVITY_HIDDEN
            }
            startService(intent)
        }
    }
    
    /**
     * A chosen contact goes to handleSelectedContact. Backing out of the picker before any import
     * has completed ends the activity, because there is no number to import.
     */
    private val contactPickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            result.data?.data?.let { contactUri ->
                handleSelectedContact(contactUri)
            }
        } else {
            if (!isImportComplete) {
                Toast.makeText(this, R.string.select_contact_for_import, Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    /**
     * Launched only from checkDefaultSmsRoleAndProceed after it has stored pendingPhoneNumber,
     * which is also saved in the Bundle, so the number is available when the result comes back.
     */
    private val requestNotificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        // We proceed regardless of whether the permission was granted.
        pendingPhoneNumber?.let { startImportService(it) }
    }

    /**
     * On OK the role is checked again through checkDefaultSmsRoleAndProceed, which shows the
     * explanation dialog once more if the role still isn't held. Any other result ends the
     * activity.
     */
    private val defaultSmsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            pendingPhoneNumber?.let { checkDefaultSmsRoleAndProceed(it) }
        } else {
            Toast.makeText(this, R.string.default_sms_required_title, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Keeps the navigation bar transparent on API 29+ instead of letting the system add a
        // contrast scrim under the edge-to-edge layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        setContentView(R.layout.activity_import_progress)
        // Pad the root for system bars, keeping clear of display cutouts horizontally
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.import_root)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            // Horizontal padding takes the larger of bar and cutout insets. For example, a 40 px
            // left cutout with a 0 px left bar inset gives 40 px left padding; top and bottom
            // follow the system bars only.
            v.setPadding(maxOf(systemBars.left, cutout.left), systemBars.top, maxOf(systemBars.right, cutout.right), systemBars.bottom)
            insets
        }
        updateStatusBarContrast()

        // The safe cast yields null when the holder doesn't contain an ArrayList, and the list
        // then starts empty, so auto-detection finds nothing and the contact picker opens.
        parsedMessages = ChatDataHolder.messages as? ArrayList<ChatMessage> ?: ArrayList()
        // Chat file name, searched for a phone number by autoDetectPhoneNumber and by the
        // manual-entry prefill.
        sourceFileName = intent.getStringExtra("chat_file_name")

        setupViews()
        summaryContainer.visibility = View.GONE
        actionsContainer.visibility = View.GONE
        // Everything starts hidden; each branch below shows only the views its state needs.
        hideAllImportUI()

        // Recreation path. It restores state and returns before the intent and persistence checks,
        // so a rotation never reruns detection or launches the picker again.
        if (savedInstanceState != null) {
            isImportComplete = savedInstanceState.getBoolean(KEY_IMPORT_COMPLETE)
            finalImportedCount = savedInstanceState.getInt(KEY_IMPORTED_COUNT)
            finalSkippedCount = savedInstanceState.getInt(KEY_SKIPPED_COUNT)
            currentProgressValue = savedInstanceState.getInt(KEY_CURRENT_PROGRESS)
            currentTotalValue = savedInstanceState.getInt(KEY_CURRENT_TOTAL)
            pendingPhoneNumber = savedInstanceState.getString(KEY_PENDING_PHONE)
            pendingContactId = savedInstanceState.getString(KEY_PENDING_CONTACT_ID)
            selectedContactName = savedInstanceState.getString(KEY_SELECTED_CONTACT_NAME)
            chatPartnerName = savedInstanceState.getString(KEY_CHAT_PARTNER_NAME)
            val dialogName = savedInstanceState.getString(KEY_ACTIVE_DIALOG) ?: "NONE"
            // valueOf throws on an unknown name; only names written by onSaveInstanceState or the
            // NONE default reach it.
            activeDialogType = DialogType.valueOf(dialogName)

            if (isImportComplete) {
                showSummary(finalImportedCount, finalSkippedCount)
            } else {
                if (currentTotalValue > 0) {
                    updateProgressUI(currentProgressValue, currentTotalValue)
                }
                // Re-show the active dialog if any
                when (activeDialogType) {
                    // onDestroy dismisses dialogs, so the one open before recreation has to be
                    // built again here; the missing-number dialog gets its saved contact id back.
                    DialogType.EXPLANATION -> showDefaultSmsExplanationDialog()
                    DialogType.MISSING_NUMBER -> showMissingNumberDialog(pendingContactId)
                    else -> {}
                }
            }
            return
        }

        // -1 marks an absent extra. A present imported count means the activity was started with a
        // finished result, so it goes straight to the summary.
        val incomingImportedCount = intent.getIntExtra(ImportService.EXTRA_IMPORTED_COUNT, -1)
        val incomingSkippedCount = intent.getIntExtra(ImportService.EXTRA_SKIPPED_COUNT, -1)
        if (incomingImportedCount != -1) {
            isImportComplete = true
            finalImportedCount = incomingImportedCount
            finalSkippedCount = incomingSkippedCount
            showSummary(incomingImportedCount, incomingSkippedCount)
            return
        }

        if (ImportPersistence.isComplete(this)) {
            isImportComplete = true
            finalImportedCount = ImportPersistence.getImportedCount(this)
            finalSkippedCount = ImportPersistence.getSkippedCount(this)
            showSummary(finalImportedCount, finalSkippedCount)
            return
        }

        // A running import is not started again; the stored values are kept, and onStart rereads
        // and draws them.
        if (ImportPersistence.isImporting(this)) {
            currentProgressValue = ImportPersistence.getProgress(this)
            currentTotalValue = ImportPersistence.getTotal(this)
            // Background progress will be handled by importReceiver or onStart
            return
        }

        if (!isImportComplete) {
            // Fresh start. An auto-detected number skips the picker and also becomes
            // chatPartnerName; with none found, the contact picker opens.
            autoDetectPhoneNumber()?.let { autoNumber ->
                chatPartnerName = autoNumber
                checkDefaultSmsRoleAndProceed(autoNumber)
            } ?: launchContactPicker()
        }
    }

    private lateinit var parsedMessages: ArrayList<ChatMessage>
    private var sourceFileName: String? = null

    /**
     * Returns the first number found, in priority order: recipient_number metadata (returned
     * unformatted), the file name, non-user senders, then system-message content. Each
     * non-metadata match is normalised through formatToE164.
     */
    private fun autoDetectPhoneNumber(): String? {
        // 1) From recipient_number metadata
        extractPhoneNumberFromHeader()?.let { return it }
        
        // 2) From filename
        sourceFileName?.let { fname ->
            extractPhoneNumber(fname)?.let { return it }
        }
        
        // 3) From any non-user sender in parsed messages
        parsedMessages.forEach { msg ->
            if (!msg.isSentByUser && !msg.isSystemMessage && msg.sender != null) {
                extractPhoneNumber(msg.sender)?.let { return it }
            }
        }

        // 4) From system messages
        parsedMessages.forEach { msg ->
            if (msg.isSystemMessage) {
                extractPhoneNumber(msg.content)?.let { return it }
            }
        }

        return null
    }

    /**
     * Dismissing here keeps the dialog from outliving the activity; onCreate rebuilds it from
     * activeDialogType.
     */
    override fun onDestroy() {
        currentDialog?.dismiss()
        currentDialog = null
        super.onDestroy()
    }

    /**
     * On API 29+ it asks RoleManager whether ROLE_SMS is held and treats a missing service as not
     * held. Older versions compare the default SMS package with this app's package.
     */
    private fun isDefaultSmsApp(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager = getSystemService(android.app.role.RoleManager::class.java)
            roleManager?.isRoleHeld(android.app.role.RoleManager.ROLE_SMS) ?: false
        } else {
            android.provider.Telephony.Sms.getDefaultSmsPackage(this) == packageName
        }
    }

    /**
     * Saves every field the restore branch of onCreate reads, so a recreated activity keeps its
     * pending number, progress and open dialog.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_IMPORT_COMPLETE, isImportComplete)
        outState.putInt(KEY_IMPORTED_COUNT, finalImportedCount)
        outState.putInt(KEY_SKIPPED_COUNT, finalSkippedCount)
        outState.putInt(KEY_CURRENT_PROGRESS, currentProgressValue)
        outState.putInt(KEY_CURRENT_TOTAL, currentTotalValue)
        outState.putString(KEY_PENDING_PHONE, pendingPhoneNumber)
        outState.putString(KEY_PENDING_CONTACT_ID, pendingContactId)
        outState.putString(KEY_SELECTED_CONTACT_NAME, selectedContactName)
        outState.putString(KEY_CHAT_PARTNER_NAME, chatPartnerName)
        outState.putString(KEY_ACTIVE_DIALOG, activeDialogType.name)
    }

    /**
     * Binds views once per onCreate. It must run before any method touches these lateinit fields,
     * or they throw UninitializedPropertyAccessException.
     */
    private fun setupViews() {
        progressBar = findViewById(R.id.import_progress_bar)
        statusText = findViewById(R.id.import_status_text)
        importTitle = findViewById(R.id.import_title)
        defaultExplanation = findViewById(R.id.import_default_explanation)
        
        summaryContainer = findViewById(R.id.summary_container)
        actionsContainer = findViewById(R.id.actions_container)
        summaryDetails = findViewById(R.id.summary_details)
        
        completionInstructions = findViewById(R.id.import_completion_instructions)
        iconDone = findViewById(R.id.import_complete_icon)
        btnFinish = findViewById(R.id.btn_finish)
        btnOpenSms = findViewById(R.id.btn_open_sms)

        btnFinish.setOnClickListener { navigateToMain() }
        btnOpenSms.setOnClickListener { openMessagingApp() }
    }

    /**
     * Before leaving, it stops the service and clears the persisted state that onCreate and
     * onStart read, so this session's result is not found again.
     */
    private fun openMessagingApp() {
        // Stop service if it's still running
        stopService(Intent(this, ImportService::class.java))
        ImportPersistence.clear(this)

        val intent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_APP_MESSAGING)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // Starting the CATEGORY_APP_MESSAGING activity fails when no app handles it. The fallback
        // opens the default SMS package's launch activity, and does nothing when there is no
        // launch intent.
        try {
            startActivity(intent)
        } catch (e: Exception) {
            // Fallback to default sms package
            val smsPackage = android.provider.Telephony.Sms.getDefaultSmsPackage(this)
            val launchIntent = packageManager.getLaunchIntentForPackage(smsPackage ?: "")
            launchIntent?.let { startActivity(it) }
        }
    }

    /**
     * CLEAR_TASK together with NEW_TASK removes this activity and any others in the task, leaving
     * MainActivity as the task's only entry.
     */
    private fun navigateToMain() {
        stopService(Intent(this, ImportService::class.java))
        ImportPersistence.clear(this)

        val intent = Intent(this, com.zalvaza.im2sms.MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
    }

    /**
     * ACTION_PICK on Contacts.CONTENT_URI returns the picked contact's URI in result.data.
     */
    private fun launchContactPicker() {
        val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
        contactPickerLauncher.launch(intent)
    }

    /**
     * Without contacts permission the contact can't be read, so the manual-entry dialog opens with
     * no contact id. Otherwise the contact and its phone rows are read on the IO dispatcher, and
     * the outcome is handled on Main.
     */
    private fun handleSelectedContact(contactUri: Uri) {
        if (!ContactUtils.hasContactsPermission(this)) {
            showMissingNumberDialog(null)
            return
        }

        lifecycleScope.launch(Dispatchers.IO) {
            var phoneNum: String? = null
            var cid: String? = null

            // Only the first row is used; its _ID links the contact to the Phone table queried
            // below.
            contentResolver.query(contactUri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val idx = cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID)
                    cid = cursor.getString(idx)
                    selectedContactName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME))
                    
                    // The phone query is skipped when HAS_PHONE_NUMBER is 0, which leaves phoneNum
                    // null and leads to the missing-number dialog.
                    if (cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                        contentResolver.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            arrayOf(cid),
                            null
                        )?.use { pCursor ->
                            if (pCursor.moveToFirst()) {
                                // When the contact has several numbers, the first row returned is
                                // used.
                                phoneNum = pCursor.getString(pCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER))
                            }
                        }
                    }
                }
            }
            // Set to the display name, or to null if the contact query returned no row.
            chatPartnerName = selectedContactName
            // Dialogs and role checks touch views, so the outcome is handled on the main thread.
            lifecycleScope.launch(Dispatchers.Main) {
                if (phoneNum != null) checkDefaultSmsRoleAndProceed(phoneNum!!) 
                else showMissingNumberDialog(cid)
            }
        }
    }

    /**
     * Every number source ends up here. The number is stored first so the permission and role
     * callbacks, and a saved Bundle, can resume with it. With the role held, the placeholder
     * appears and the import starts, after a notification-permission prompt on API 33+ if needed.
     * Without the role, the explanation dialog asks for it.
     */
    fun checkDefaultSmsRoleAndProceed(phoneNumber: String) {
        pendingPhoneNumber = phoneNumber
        if (isDefaultSmsApp()) {
            showInitialProgress()
            // Check for POST_NOTIFICATIONS on API 33+
            val needsPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && 
                                 checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            
            if (needsPermission) {
                requestNotificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            } else {
                startImportService(phoneNumber)
            }
        } else {
            showDefaultSmsExplanationDialog()
        }
    }

    /**
     * Puts the chosen number plus every number found in non-user senders and system messages into
     * an insertion-ordered set, so numbers that format to the same string appear once. For
     * example, a chosen "+15550100200" and a different sender "+15550100300" give the extra
     * "+15550100200,+15550100300".
     */
    private fun startImportService(phoneNumber: String) {
        val allNumbers = mutableSetOf<String>()
        allNumbers.add(formatToE164(phoneNumber))
        
        parsedMessages.forEach { msg ->
            if (!msg.isSentByUser && !msg.isSystemMessage && msg.sender != null) {
                extractPhoneNumber(msg.sender)?.let { allNumbers.add(it) }
            }
            if (msg.isSystemMessage) {
                extractPhoneNumber(msg.content)?.let { allNumbers.add(it) }
            }
        }
        
        val finalNumbersString = allNumbers.joinToString(",")
        
        val intent = Intent(this, ImportService::class.java).apply {
            action = ImportService.ACTION_START_IMPORT
            putExtra(ImportService.EXTRA_PHONE_NUMBER, finalNumbersString)
        }
        // API 26+ uses startForegroundService, which expects the service to call startForeground
        // within the system's time limit; older versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent) 
        else startService(intent)
        
        importTitle.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE
        statusText.visibility = View.VISIBLE
        defaultExplanation.visibility = View.VISIBLE
        progressBar.isIndeterminate = true
        statusText.text = getString(R.string.preparing_import)
    }

    /**
     * Stores the values so onSaveInstanceState and onStart can redraw them. For example, progress
     * 40 and total 120 set max to 120 and progress to 40; the plural form is chosen by 40, and the
     * string receives 40 and 120.
     */
    private fun updateProgressUI(progress: Int, total: Int) {
        currentProgressValue = progress
        currentTotalValue = total
        importTitle.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE
        statusText.visibility = View.VISIBLE
        defaultExplanation.visibility = View.VISIBLE
        progressBar.isIndeterminate = false
        progressBar.max = total
        progressBar.progress = progress
        statusText.text = resources.getQuantityString(R.plurals.importing_messages_count, progress, progress, total)
    }

    /**
     * The dialog can't be cancelled, so only its buttons close it: OK requests the role and the
     * negative button ends the activity. Both reset activeDialogType so a later recreation doesn't
     * show it again.
     */
    private fun showDefaultSmsExplanationDialog() {
        activeDialogType = DialogType.EXPLANATION
        currentDialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.default_sms_required_title)
            .setMessage(R.string.default_sms_required_message)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> 
                activeDialogType = DialogType.NONE
                launchDefaultSmsPrompt() 
            }
            .setNegativeButton(R.string.default_sms_required_cancel) { _, _ -> 
                activeDialogType = DialogType.NONE
                Toast.makeText(this, R.string.default_sms_required_title, Toast.LENGTH_SHORT).show()
                finish()
            }
            .show()?.also { dialog ->
                dialog.findViewById<TextView>(android.R.id.message)?.apply {
                    textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                }
            }
        // Bar icon colours are applied again after the dialog opens, based on the current night
        // mode.
        updateStatusBarContrast()
    }

    /**
     * API 29+ requests ROLE_SMS through RoleManager and launches nothing if that service is
     * unavailable. Older versions use ACTION_CHANGE_DEFAULT with this package name. Both results
     * return through defaultSmsLauncher.
     */
    private fun launchDefaultSmsPrompt() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getSystemService(android.app.role.RoleManager::class.java)?.let {
                defaultSmsLauncher.launch(it.createRequestRoleIntent(android.app.role.RoleManager.ROLE_SMS))
            }
        } else {
            defaultSmsLauncher.launch(Intent(android.provider.Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT).putExtra(android.provider.Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName))
        }
    }

    /**
     * Manual entry when no number could be found. The contactId is kept only so this dialog can be
     * restored.
     */
    fun showMissingNumberDialog(contactId: String?) {
        pendingContactId = contactId
        activeDialogType = DialogType.MISSING_NUMBER
        val input = EditText(this).apply { 
            hint = getString(R.string.missing_number_hint)
            inputType = android.text.InputType.TYPE_CLASS_PHONE
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        }
        val container = LinearLayout(this).apply { 
            orientation = LinearLayout.VERTICAL
            // Converts dp to px; at density 2.0 this gives 48 px horizontal and 32 px vertical
            // padding.
            val pad = (24 * resources.displayMetrics.density).toInt()
            val vPad = (16 * resources.displayMetrics.density).toInt()
            setPaddingRelative(pad, vPad, pad, vPad)
            addView(input)
        }

        // The prefill tries the recipient_number metadata, then the file name, then
        // chatPartnerName; the field stays empty when none of them yields a number.
        val initialNumber = extractPhoneNumberFromHeader() 
            ?: extractPhoneNumber(sourceFileName ?: "") 
            ?: extractPhoneNumber(chatPartnerName ?: "")
            
        initialNumber?.let { input.setText(it) }

        currentDialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.missing_number_title)
            .setMessage(getString(R.string.missing_number_message, selectedContactName ?: "this contact"))
            .setView(container)
            .setCancelable(false)
            .setPositiveButton(R.string.default_sms_prompt_confirm) { _, _ -> 
                activeDialogType = DialogType.NONE
                // A blank entry ends the activity; anything else is formatted to E.164 and goes
                // through the role check.
                val number = input.text.toString().trim()
                if (number.isNotEmpty()) checkDefaultSmsRoleAndProceed(formatToE164(number)) 
                else finish()
            }
            .setNegativeButton(R.string.cancel) { _, _ -> 
                activeDialogType = DialogType.NONE
                finish() 
            }
            .show()?.also { dialog ->
                dialog.findViewById<TextView>(android.R.id.message)?.apply {
                    textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                }
            }
        updateStatusBarContrast()
    }

    /**
     * The first message that carries recipient_number metadata wins, and its value is returned
     * without formatting.
     */
    private fun extractPhoneNumberFromHeader(): String? {
        parsedMessages.forEach { msg ->
            val recipient = msg.metadata["recipient_number"]
            if (recipient != null) return recipient
        }
        return null
    }

    private fun extractPhoneNumber(input: String): String? {
        // Matches an optional "+", a digit, then at least seven more digits, spaces or hyphens,
        // matching greedily. For example, "555-0100" has eight characters and matches, while
        // "555-010" has seven and doesn't.
        val m = java.util.regex.Pattern.compile("(\\+?\\d[\\d\\s\\-]{7,})").matcher(input)
        return if (m.find()) formatToE164(m.group(1) ?: "") else null
    }

    private fun formatToE164(phoneNumber: String): String {
        // formatNumberToE164 returns null when it can't produce an E.164 number for the device
        // locale's country. normalizeNumber then strips formatting instead, turning "(555)
        // 010-0200" into "5550100200".
        return PhoneNumberUtils.formatNumberToE164(phoneNumber, java.util.Locale.getDefault().country) 
            ?: PhoneNumberUtils.normalizeNumber(phoneNumber)
    }

    /**
     * Switches from the progress views to the summary and hides the done icon in landscape. The
     * plural form follows the imported count: 1 imported and 3 skipped picks the quantity for 1,
     * with 1 and 3 filled in.
     */
    private fun showSummary(imported: Int, skipped: Int) {
        Log.d("SelectContactActivity", "showSummary: imported=$imported, skipped=$skipped")
        progressBar.visibility = View.GONE
        statusText.visibility = View.GONE
        importTitle.visibility = View.GONE
        defaultExplanation.visibility = View.GONE
        
        summaryContainer.visibility = View.VISIBLE
        actionsContainer.visibility = View.VISIBLE
        
        val isLandscape = resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
        iconDone.visibility = if (isLandscape) View.GONE else View.VISIBLE
        
        // Always show both actions
        btnFinish.visibility = View.VISIBLE
        btnFinish.text = getString(R.string.finish)
        
        btnOpenSms.visibility = View.VISIBLE
        btnOpenSms.text = getString(R.string.open_messaging_app)
        
        completionInstructions.visibility = View.VISIBLE
        summaryDetails.text = resources.getQuantityString(R.plurals.messages_imported_skipped, imported, imported, skipped)
    }

    private fun updateStatusBarContrast() {
        // Reads night mode from the current configuration: light bar icon appearance is used in
        // day mode and turned off in night mode.
        val isNight = resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK == android.content.res.Configuration.UI_MODE_NIGHT_YES
        val windowInsetsController = androidx.core.view.WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = !isNight
        windowInsetsController.isAppearanceLightNavigationBars = !isNight
    }
}
