/*
 * Builds the settings screen: it inflates a view-binding layout, wires the toolbar, version text
 * and buttons, and recolors the header as the content scrolls. Because the activity draws edge to
 * edge, the system bar and cutout insets are applied as padding to the app bar and the scroll
 * view. The change-folder button finishes with RESULT_CODE_CHANGE_FOLDER for the caller to handle.
 * The contacts button shows an explanation dialog before the permission request, whose callback
 * reports the result by toast. Link buttons open URLs through ACTION_VIEW intents.
 */
package com.zalvaza.im2sms

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.zalvaza.im2sms.databinding.ActivitySettingsBinding
import com.zalvaza.im2sms.util.ContactUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class SettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingsBinding
    /**
     * Registered as a property initializer because result launchers must be registered before the
     * activity reaches STARTED.
     */
    private val requestContactsPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            val allGranted = permissions.entries.all { it.value }
            if (!allGranted) {
                // After a denial, a false rationale flag normally means the system will no longer
                // show the prompt, so only then does the user get the permanent-denial hint.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                    Toast.makeText(this, getString(R.string.contacts_permission_denied_permanently), Toast.LENGTH_LONG).show()
                }
                return@registerForActivityResult
            }
            Toast.makeText(this, "Contacts permission granted", Toast.LENGTH_SHORT).show()
        }

    companion object {
        /**
         * Returned through setResult, and distinct from RESULT_OK (-1) and RESULT_CANCELED (0).
         */
        const val RESULT_CODE_CHANGE_FOLDER = 1001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29+ this drops the contrast scrim, so the navigation bar stays transparent
            // over the content.
            window.isNavigationBarContrastEnforced = false
        }
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar()
        setupAboutVersion()
        setupClickListeners()
        setupEdgeToEdge()
        // Sets the unscrolled colors before any scroll event. It must run after setupToolbar,
        // which creates the navigation icon being tinted.
        updateHeaderColors(false)

        binding.scrollViewSettings.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            updateHeaderColors(scrollY > 0)
        }
    }

    private fun setupEdgeToEdge() {
        ViewCompat.setOnApplyWindowInsetsListener(binding.appBarLayoutSettings) { view, windowInsets ->
            val systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val cutoutInsets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout())
            val density = view.resources.displayMetrics.density
            
            // Status bar inset reduced by 4dp, never below zero
            val topPaddingPx = Math.max(0, systemBarsInsets.top - (4f * density).toInt())

            // Each side takes the larger of the bar and cutout insets, so content clears a notch
            // in landscape; the bottom padding is kept.
            view.setPadding(
                Math.max(systemBarsInsets.left, cutoutInsets.left),
                topPaddingPx,
                Math.max(systemBarsInsets.right, cutoutInsets.right),
                view.paddingBottom
            )
            // The insets are returned unconsumed so the scroll view's listener still receives
            // them.
            windowInsets
        }

        ViewCompat.setOnApplyWindowInsetsListener(binding.scrollViewSettings) { view, windowInsets ->
            val systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val cutoutInsets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout())
            val left = Math.max(systemBarsInsets.left, cutoutInsets.left)
            val right = Math.max(systemBarsInsets.right, cutoutInsets.right)
            val bottom = systemBarsInsets.bottom

            // The top padding is kept because the app bar already covers the status bar; the
            // bottom gets the navigation bar inset.
            view.setPadding(left, view.paddingTop, right, bottom)
            windowInsets
        }
    }

    private fun updateHeaderColors(isScrolled: Boolean) {
        // One TypedValue is reused, so each data read must directly follow its own
        // resolveAttribute call.
        val typedValue = android.util.TypedValue()
        val isDarkMode = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES

        // In dark mode a scrolled header turns black; in light mode it switches from colorSurface
        // to colorPrimaryContainer.
        val bgColor = if (isDarkMode) {
            if (isScrolled) android.graphics.Color.BLACK
            else {
                theme.resolveAttribute(com.google.android.material.R.attr.colorSurface, typedValue, true)
                typedValue.data
            }
        } else {
            val attrBg = if (isScrolled) com.google.android.material.R.attr.colorPrimaryContainer else com.google.android.material.R.attr.colorSurface
            theme.resolveAttribute(attrBg, typedValue, true)
            typedValue.data
        }

        binding.appBarLayoutSettings.setBackgroundColor(bgColor)

        val controller = androidx.core.view.WindowCompat.getInsetsController(window, window.decorView)
        // Dark system-bar icons are used in light mode, whatever the scroll state.
        controller.isAppearanceLightStatusBars = !isDarkMode
        controller.isAppearanceLightNavigationBars = !isDarkMode

        // Text and icon use colorOnSurface, except on a scrolled light header, where
        // colorOnPrimaryContainer matches its container background.
        val iconColor = if (isDarkMode) {
            theme.resolveAttribute(com.google.android.material.R.attr.colorOnSurface, typedValue, true)
            typedValue.data
        } else if (isScrolled) {
            theme.resolveAttribute(com.google.android.material.R.attr.colorOnPrimaryContainer, typedValue, true)
            typedValue.data
        } else {
            theme.resolveAttribute(com.google.android.material.R.attr.colorOnSurface, typedValue, true)
            typedValue.data
        }

        findViewById<android.widget.TextView>(R.id.toolbar_title)?.setTextColor(iconColor)
        binding.toolbarSettings.navigationIcon?.setTint(iconColor)
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbarSettings)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The toolbar's own title is hidden; the toolbar_title view tinted in updateHeaderColors
        // shows instead.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        binding.toolbarSettings.setNavigationOnClickListener {
            // Goes through the dispatcher so any registered back callbacks run.
            onBackPressedDispatcher.onBackPressed()
        }
    }

    private fun setupAboutVersion() {
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val version = pInfo.versionName
            binding.tvSettingsAbout.text = getString(R.string.about, version)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    private fun setupClickListeners() {
        binding.btnSettingsChangeFolder.setOnClickListener {
            setResult(RESULT_CODE_CHANGE_FOLDER)
            finish()
        }

        binding.btnSettingsSetName.setOnClickListener {
            startActivity(Intent(this, ManageDisplayNamesActivity::class.java))
        }
        binding.btnSettingsContactsAccess.setOnClickListener {
            // Skips the dialog when the permission is already held.
            if (ContactUtils.hasContactsPermission(this)) {
                Toast.makeText(this, "Contacts permission already granted", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            showContactsPermissionExplanation()
        }

        binding.btnSettingsSourceCode.setOnClickListener {
            openUrl(getString(R.string.url_source_code))
        }

        binding.btnSettingsDonate.setOnClickListener {
            openUrl(getString(R.string.url_donate))
        }

        binding.btnSettingsPrivacyPolicy.setOnClickListener {
            openUrl(getString(R.string.url_privacy_policy))
        }
    }

    private fun showContactsPermissionExplanation() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.permissions_contacts_section_title)
            .setMessage(R.string.permissions_contacts_explanation)
            .setPositiveButton(R.string.grant) { _, _ ->
                requestContactsPermissionLauncher.launch(
                    arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
                )
            }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    private fun openUrl(url: String) {
        val finalUrl = if (!url.startsWith("http")) "https://$url" else url
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl))
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.main_error_opening_url), Toast.LENGTH_SHORT).show()
        }
    }
}
