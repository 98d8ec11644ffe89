/*
 * Runs a first-launch flow: if a stored flag says onboarding is finished it goes straight to
 * MainActivity, otherwise it shows a two-page ViewPager2 (welcome, then permissions) and walks a
 * step machine START → CONTACTS → STORAGE → DONE. Button clicks from OnboardingPagerAdapter arrive
 * in handleGrantPermissionsClick, which either advances the pager, asks for contacts permissions
 * or opens the system folder picker. The result callbacks registered in
 * initializePermissionLaunchers move the step forward and call proceedToNextPermissionStep. The
 * step and a request flag go into the saved instance state so they survive recreation. The
 * completion flag is written only when a folder is persisted or storage is skipped, and both paths
 * end in finishOnboarding.
 */
package com.zalvaza.im2sms.onboarding

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.zalvaza.im2sms.MainActivity
import com.zalvaza.im2sms.R
import com.zalvaza.im2sms.util.Log
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator

class OnboardingActivity : AppCompatActivity() {

    /**
     * Registered in initializePermissionLaunchers during onCreate, so it can only be launched
     * after that setup has run.
     */
    private lateinit var requestContactsPermissionLauncher: ActivityResultLauncher<Array<String>>
    /**
     * Uses the generic StartActivityForResult contract, so the callback reads the tree URI from
     * the returned Intent itself.
     */
    private lateinit var openDirectoryLauncherSAF: ActivityResultLauncher<Intent>

    private lateinit var viewPager: ViewPager2
    private lateinit var wormDotsIndicator: WormDotsIndicator
    private lateinit var onboardingPagerAdapter: OnboardingPagerAdapter

    /**
     * Decides what the permission page button does and what label it shows; it is restored from
     * the bundle, and on a fresh start it begins at START, or at STORAGE when both contacts
     * permissions are already held.
     */
    private var currentPermissionStep = PermissionStep.START
    /**
     * Set true just before the contacts prompt launches and false when its result arrives; it is
     * saved and restored along with the step.
     */
    private var isRequestingPermission = false

    /**
     * Steps advance in declaration order; STORAGE waits for user input, and DONE is set only once
     * a result is stored and the activity is finishing.
     */
    private enum class PermissionStep {
        START, CONTACTS, STORAGE, DONE
    }

    private companion object {
        const val TAG = "OnboardingActivity"
        const val PREFS_NAME = "IM2SMS_Prefs"
        /**
         * Gates the whole flow in onCreate; it is set only by skipStorageAndFinish and by a
         * successful folder grant.
         */
        const val KEY_ONBOARDING_COMPLETED = "onboarding_completed"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Restore state first; an unknown saved step falls back to START
        if (savedInstanceState != null) {
            val savedStep = savedInstanceState.getString("current_permission_step", PermissionStep.START.name)
            currentPermissionStep = try {
                PermissionStep.valueOf(savedStep!!)
            } catch (e: Exception) {
                PermissionStep.START
            }
            isRequestingPermission = savedInstanceState.getBoolean("is_requesting_permission", false)
        }

        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val onboardingAlreadyCompleted = prefs.getBoolean(KEY_ONBOARDING_COMPLETED, false)
        // Contacts count as pre-granted only when both READ_CONTACTS and WRITE_CONTACTS are
        // granted; holding only one leaves the step at START, so the prompt later asks for both.
        val contactsAlreadyPreGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED

        // Returning users never see the UI: the activity finishes before setContentView, so no
        // views or launchers are created on this path.
        if (onboardingAlreadyCompleted) {
            Log.logSystemInfo(this)
            Log.d(TAG, "Onboarding completed. Navigating to MainActivity.")
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        Log.logSystemInfo(this)
        Log.d(TAG, "Onboarding not fully completed. Starting onboarding flow.")
        setContentView(R.layout.activity_onboarding)
        
        // Activity result launchers must be registered before the activity reaches STARTED, which
        // is why this happens here in onCreate.
        initializePermissionLaunchers()

        viewPager = findViewById(R.id.onboarding_view_pager)
        wormDotsIndicator = findViewById(R.id.worm_dots_indicator)

        // The adapter calls back with true for the skip button and false for the main button,
        // matching the isSkipStep parameter.
        onboardingPagerAdapter = OnboardingPagerAdapter(::handleGrantPermissionsClick)
        viewPager.adapter = onboardingPagerAdapter
        wormDotsIndicator.attachTo(viewPager)

        // Position 1 is the permissions page; refreshing on selection makes its buttons match a
        // step that changed while page 0 was shown, such as the pre-granted jump to STORAGE below.
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                if (position == 1) {
                    updateOnboardingButtonsUI()
                }
            }
        })

        // On a fresh start with both permissions held, the flow begins at STORAGE, so the first
        // click on the permissions page opens the folder picker directly.
        if (savedInstanceState == null) {
            // First time starting onboarding
            if (contactsAlreadyPreGranted) {
                Log.d(TAG, "Contacts permission already granted at startup. Moving to STORAGE step.")
                currentPermissionStep = PermissionStep.STORAGE
            }
        } else {
            // Restoring state
            if (viewPager.currentItem == 1) { // If on permission page
                updateOnboardingButtonsUI()
            }
        }
    }

    /**
     * These bundle keys must match the ones read at the top of onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("current_permission_step", currentPermissionStep.name)
        outState.putBoolean("is_requesting_permission", isRequestingPermission)
    }

    /**
     * Trace: a click on page 0 only swipes to page 1; on page 1 with step START it sets CONTACTS
     * and calls proceedToNextPermissionStep, which prompts or, if already granted, moves to
     * STORAGE; the next click, with step STORAGE, opens the folder picker. A skip during CONTACTS
     * stores the don't-ask flag and moves to STORAGE, a skip during STORAGE ends onboarding
     * without a folder, and a skip at any other step just returns.
     */
    private fun handleGrantPermissionsClick(isSkipStep: Boolean = false) {
        Log.d(TAG, "handleGrantPermissionsClick: currentItem=${viewPager.currentItem}, step=$currentPermissionStep, isSkipStep=$isSkipStep")

        if (isSkipStep) {
            if (currentPermissionStep == PermissionStep.CONTACTS) {
                Log.i(TAG, "Contacts permission skipped by user.")
                // "Don't ask again" for Contacts permission prompt
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
                    putBoolean("dont_show_contacts_prompt", true)
                }
                currentPermissionStep = PermissionStep.STORAGE
                proceedToNextPermissionStep()
            } else if (currentPermissionStep == PermissionStep.STORAGE) {
                 Log.i(TAG, "Storage selection skipped by user.")
                skipStorageAndFinish()
            }
            return
        }

        if (viewPager.currentItem == 0) {
            Log.d(TAG, "On welcome page, moving to permissions page.")
            viewPager.setCurrentItem(1, true)
            return
        }

        // If we are on the permission page (currentItem == 1)
        if (currentPermissionStep == PermissionStep.STORAGE) {
            launchFolderPicker()
        } else {
            // Start of permission flow from permission page
            if (currentPermissionStep == PermissionStep.START) {
                 currentPermissionStep = PermissionStep.CONTACTS
            }
            proceedToNextPermissionStep()
        }
    }

    private fun launchFolderPicker() {
        // The persistable flag in this request is what lets the result callback call
        // takePersistableUriPermission on the chosen tree.
        val openDocumentTreeIntent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
        }
        // Starting the picker can throw, for example when no app handles the action; the user then
        // gets a toast and the step stays STORAGE, so the button can be pressed again.
        try {
            openDirectoryLauncherSAF.launch(openDocumentTreeIntent)
        } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.onboarding_could_not_open_folder_picker), Toast.LENGTH_LONG).show()
            Log.e(TAG, "Error launching ACTION_OPEN_DOCUMENT_TREE", e)
        }
    }

    /**
     * Marks onboarding complete without storing selected_folder_uri, so later launches go straight
     * to MainActivity with no folder saved.
     */
    private fun skipStorageAndFinish() {
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
            putBoolean(KEY_ONBOARDING_COMPLETED, true)
        }
        currentPermissionStep = PermissionStep.DONE
        finishOnboarding(null) // No folder URI
    }

    private fun initializePermissionLaunchers() {
        requestContactsPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            isRequestingPermission = false
            // Granted only if every requested permission came back true, so denying either one
            // counts as denied; an empty result map also makes all return true.
            val isGranted = permissions.entries.all { it.value }
            Log.d(TAG, "Contacts permissions granted: $isGranted")
            if (!isGranted) {
                // If denied, set "don't ask again" preference
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
                    putBoolean("dont_show_contacts_prompt", true)
                }
            }
            // Granted or denied, the flow continues to STORAGE, so contacts access never blocks
            // onboarding.
            currentPermissionStep = PermissionStep.STORAGE
            proceedToNextPermissionStep()
        }

        openDirectoryLauncherSAF = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                val treeUri: Uri? = result.data?.data
                if (treeUri != null) {
                    // This fixed read and write mask is what takePersistableUriPermission keeps
                    // across restarts; the flags on the result Intent are not reused.
                    val takeFlags: Int = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    try {
                        // Throws SecurityException when the returned grant is not persistable;
                        // then nothing is saved and the step goes back to STORAGE.
                        contentResolver.takePersistableUriPermission(treeUri, takeFlags)
                        Log.i(TAG, "SAF Folder selected: $treeUri")
                        // The URI string and the completion flag are written in one edit, so they
                        // are applied together.
                        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
                            putString("selected_folder_uri", treeUri.toString())
                            putBoolean(KEY_ONBOARDING_COMPLETED, true)
                        }
                        currentPermissionStep = PermissionStep.DONE
                        finishOnboarding(treeUri)
                    } catch (e: SecurityException) {
                        Log.e(TAG, "Failed to take persistable URI permission.", e)
                        Toast.makeText(this, getString(R.string.onboarding_failed_folder_access), Toast.LENGTH_LONG).show()
                        currentPermissionStep = PermissionStep.STORAGE // Allow retry
                    }
                } else {
                    Log.w(TAG, "SAF Folder selection returned no data.")
                    Toast.makeText(this, getString(R.string.onboarding_no_folder_selected), Toast.LENGTH_SHORT).show()
                    currentPermissionStep = PermissionStep.STORAGE // Allow retry
                }
            } else {
                Log.w(TAG, "SAF Folder selection cancelled or failed. Result code: ${result.resultCode}")
                Toast.makeText(this, getString(R.string.onboarding_folder_selection_cancelled), Toast.LENGTH_SHORT).show()
                currentPermissionStep = PermissionStep.STORAGE // Allow retry
            }
        }
    }

    /**
     * Recurses while a step needs no user input: START becomes CONTACTS, and CONTACTS with both
     * permissions held becomes STORAGE, so one call can go START → CONTACTS → STORAGE. It stops at
     * STORAGE (waits for a click), at DONE, or once the system prompt is launched, whose callback
     * calls back in later.
     */
    private fun proceedToNextPermissionStep() {
        Log.d(TAG, "Proceeding to current step: $currentPermissionStep")
        // The refresh is posted, so it runs after every recursive step change in this call and
        // shows the final step.
        updateOnboardingButtonsUI()

        when (currentPermissionStep) {
            PermissionStep.START -> {
                // If we landed here directly, move to CONTACTS
                currentPermissionStep = PermissionStep.CONTACTS
                proceedToNextPermissionStep()
            }
            PermissionStep.CONTACTS -> {
                val hasRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                val hasWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED
                Log.d(TAG, "Requesting Contacts permissions. hasRead=$hasRead, hasWrite=$hasWrite")
                
                if (hasRead && hasWrite) {
                    Log.d(TAG, "Contacts permissions already granted.")
                    currentPermissionStep = PermissionStep.STORAGE
                    proceedToNextPermissionStep()
                } else {
                    Log.d(TAG, "Launching system contact permission prompt.")
                    isRequestingPermission = true
                    requestContactsPermissionLauncher.launch(
                        arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
                    )
                }
            }
            PermissionStep.STORAGE -> {
                Log.d(TAG, "Waiting for user to click Select Folder or Skip.")
                // UI is handled by updateOnboardingButtonsUI and user interaction
            }
            PermissionStep.DONE -> {
                Log.d(TAG, "All permission steps processed.")
            }
        }
    }

    private fun updateOnboardingButtonsUI() {
        // Posting runs the lookup after layout, when the page views exist.
        viewPager.post {
            // The pager's first child is cast to RecyclerView to find the current item's view; if
            // the cast, the page view or either button lookup gives null, that update is skipped.
            val recyclerView = viewPager.getChildAt(0) as? RecyclerView
            val permissionPageView = recyclerView?.layoutManager?.findViewByPosition(viewPager.currentItem)
            
            val skipStorageButton = permissionPageView?.findViewById<Button?>(R.id.button_skip_storage)
            val continueButton = permissionPageView?.findViewById<Button?>(R.id.button_grant_permissions)

            Log.d(TAG, "Updating UI: step=$currentPermissionStep, page=${viewPager.currentItem}, skipBtnFound=${skipStorageButton != null}, continueBtnFound=${continueButton != null}")

            // CONTACTS and STORAGE show the skip button, with labels for granting contacts or
            // selecting a folder; START and DONE hide it and show the plain continue label.
            if (currentPermissionStep == PermissionStep.STORAGE || currentPermissionStep == PermissionStep.CONTACTS) {
                skipStorageButton?.visibility = View.VISIBLE
                if (currentPermissionStep == PermissionStep.STORAGE) {
                    continueButton?.text = getString(R.string.permissions_button_select_folder)
                } else {
                    continueButton?.text = getString(R.string.grant_contacts_access)
                }
            } else {
                skipStorageButton?.visibility = View.GONE
                continueButton?.text = getString(R.string.permissions_button_continue)
            }
        }
    }

    /**
     * The URI is only logged here; the folder callback has already stored it in preferences, and
     * MainActivity is started with no extras.
     */
    private fun finishOnboarding(selectedFolderUri: Uri?) {
        Log.i(TAG, "Finishing onboarding process. Selected folder URI: $selectedFolderUri")
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
