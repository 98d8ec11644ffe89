/*
 * Shows the user's display names as removable chips and saves them in the "IM2SMS_Prefs" shared
 * preferences. On create, names from the stored set and from the single-name key are merged into
 * userDisplayNames without case-insensitive duplicates, sorted and drawn as chips. Adding (end
 * icon or keyboard) and removing (chip close icon) both change the set, then call saveToPrefs and
 * refreshChips. The header's background, elevation and icon tint follow the scroll position, and
 * inset listeners pad the app bar and the content around system bars and cutouts.
 */
package com.zalvaza.im2sms

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.zalvaza.im2sms.databinding.ActivityManageDisplayNamesBinding
import com.google.android.material.chip.Chip
import kotlin.math.max

class ManageDisplayNamesActivity : AppCompatActivity() {

    private lateinit var binding: ActivityManageDisplayNamesBinding
    /**
     * Holds the names that chips are built from. The set compares case-sensitively, so every
     * insert first checks for a case-insensitive match. mutableSetOf keeps insertion order.
     */
    private val userDisplayNames = mutableSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        binding = ActivityManageDisplayNamesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // setupToolbar runs before updateHeaderColors so the up icon exists when it is tinted.
        setupToolbar()
        loadData()
        setupListeners()
        setupEdgeToEdge()
        // Starts in the unscrolled style. The listener below switches style whenever scrollY
        // leaves or returns to 0.
        updateHeaderColors(false)

        binding.scrollViewManageNames.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            updateHeaderColors(scrollY > 0)
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbarManageNames)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        binding.toolbarManageNames.setNavigationOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
    }

    private fun loadData() {
        val prefs = getSharedPreferences("IM2SMS_Prefs", Context.MODE_PRIVATE)
        // If the stored set holds both "Bob" and "bob", only the one iterated first is kept.
        for (storedName in prefs.getStringSet("user_display_names", emptySet()) ?: emptySet()) {
            if (userDisplayNames.none { it.equals(storedName, ignoreCase = true) }) {
                userDisplayNames.add(storedName)
            }
        }

        // A blank value from the single-name key is ignored. It is also skipped when it already
        // matches a stored name, ignoring case.
        val singleName = prefs.getString("user_display_name", "") ?: ""
        if (singleName.isNotBlank() && userDisplayNames.none { it.equals(singleName, ignoreCase = true) }) {
            userDisplayNames.add(singleName)
        }

        refreshChips()
    }

    private fun refreshChips() {
        // Clears and rebuilds every chip, so the order always matches the current sort.
        binding.chipGroupNames.removeAllViews()
        val sortedNames = userDisplayNames.sortedWith { s1, s2 -> compareNames(s1, s2) }

        sortedNames.forEach { name ->
            val chip = Chip(this).apply {
                text = name
                isCloseIconVisible = true
                contentDescription = getString(R.string.remove_name_desc, name)
                // Removes the exact string captured for this chip, saves, then redraws the group.
                setOnCloseIconClickListener {
                    userDisplayNames.remove(name)
                    saveToPrefs()
                    refreshChips()
                }
            }
            binding.chipGroupNames.addView(chip)
        }
    }

    companion object {
        /**
         * Keeps only the digits, so "+1 555-0100" gives 15550100. Returns null when there are no
         * digits or the number is too large for a Long.
         */
        private fun digitsOf(name: String): Long? = name.filter { it.isDigit() }.toLongOrNull()
        /**
         * A name such as "+ -" passes this check, but digitsOf returns null for it, so it sorts as
         * text.
         */
        private fun isPhoneLike(name: String): Boolean = name.isNotBlank() && name.all { it.isDigit() || it == '+' || it == ' ' || it == '-' }
    }

    // Phone-number-like names sort first, by numeric value; the rest alphabetically, ignoring case.
    private fun compareNames(s1: String, s2: String): Int {
        val d1 = digitsOf(s1)
        val d2 = digitsOf(s2)
        val p1 = isPhoneLike(s1)
        val p2 = isPhoneLike(s2)

        // A name counts as numeric only if it is phone-like and its digits parse. For example,
        // "123" sorts before "+44 20" (4420), and "12" sorts before "abc".
        val isNum1 = p1 && d1 != null
        val isNum2 = p2 && d2 != null

        if (isNum1 && isNum2 && d1 != null && d2 != null) {
            // Names with the same digits, such as "12-3" and "123", compare equal.
            return if (d1 < d2) -1 else if (d1 > d2) 1 else 0
        }

        if (isNum1 && d1 != null) return -1
        if (isNum2 && d2 != null) return 1

        return s1.compareTo(s2, ignoreCase = true)
    }

    private fun setupListeners() {
        // Shared by the end-icon click and the keyboard action, so both add names the same way.
        val addName = {
            val newName = binding.editTextName.text.toString().trim()
            if (newName.isNotEmpty()) {
                // The duplicate check ignores case. The toast leaves the typed text in place.
                if (userDisplayNames.any { it.equals(newName, ignoreCase = true) }) {
                    Toast.makeText(this, getString(R.string.name_already_added), Toast.LENGTH_SHORT).show()
                } else {
                    userDisplayNames.add(newName)
                    saveToPrefs()
                    refreshChips()
                    binding.editTextName.text?.clear()
                }
            }
        }

        binding.textInputLayout.setEndIconOnClickListener { addName() }
        // Handles the Done action or a hardware Enter key-down and returns true to consume it.
        // Key-up and other actions return false.
        binding.editTextName.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                addName()
                true
            } else false
        }
    }

    private fun saveToPrefs() {
        val prefs = getSharedPreferences("IM2SMS_Prefs", Context.MODE_PRIVATE)
        prefs.edit {
            putStringSet("user_display_names", userDisplayNames)
            // Mirrors the earliest-inserted remaining name into the single-name key, or "" when
            // the set is empty.
            putString("user_display_name", userDisplayNames.firstOrNull() ?: "")
        }
    }

    private fun setupEdgeToEdge() {
        ViewCompat.setOnApplyWindowInsetsListener(binding.appBarLayoutManageNames) { view, insets ->
            val systemBarBounds = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val cutoutBounds = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            // Left and right use the larger of the system-bar and cutout insets.
            val left = max(systemBarBounds.left, cutoutBounds.left)
            val top = systemBarBounds.top
            val right = max(systemBarBounds.right, cutoutBounds.right)
            val density = view.resources.displayMetrics.density
            // Trims 4dp from the top inset, never going below 0. At density 2.75 with a 66px
            // inset: 66 - 11 = 55.
            val topPx = max(0, top - (4f * density).toInt())
            view.setPadding(left, topPx, right, view.paddingBottom)
            insets
        }

        // Uses the landscape container when the current layout has one; otherwise the scroll view.
        val contentView = findViewById<View>(R.id.landscapeContentContainer)
            ?: binding.scrollViewManageNames

        ViewCompat.setOnApplyWindowInsetsListener(contentView) { view, insets ->
            val systemBarBounds = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val cutoutBounds = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            val left = max(systemBarBounds.left, cutoutBounds.left)
            val right = max(systemBarBounds.right, cutoutBounds.right)
            val bottom = systemBarBounds.bottom
            // Keeps the view's own top padding and pads the bottom by the system-bar inset only.
            view.setPadding(left, view.paddingTop, right, bottom)
            insets
        }
    }

    private fun updateHeaderColors(isScrolled: Boolean) {
        val typedValue = TypedValue()
        val isNightMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

        val colorAttr = if (isScrolled) {
            com.google.android.material.R.attr.colorSecondaryContainer
        } else {
            com.google.android.material.R.attr.colorSurface
        }

        theme.resolveAttribute(colorAttr, typedValue, true)
        // With resolveRefs true, data holds the resolved color value.
        val headerColor = typedValue.data
        binding.appBarLayoutManageNames.setBackgroundColor(headerColor)
        // Elevation is 4dp when scrolled and flat at the top.
        binding.appBarLayoutManageNames.elevation = if (isScrolled) 4f * resources.displayMetrics.density else 0f

        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // Bar icon contrast depends only on night mode, not on scrolling.
        controller.isAppearanceLightStatusBars = !isNightMode
        controller.isAppearanceLightNavigationBars = !isNightMode

        // In night mode the content color stays colorOnSurface even when scrolled.
        val contentColorAttr = if (isScrolled && !isNightMode) {
            com.google.android.material.R.attr.colorOnSecondaryContainer
        } else {
            com.google.android.material.R.attr.colorOnSurface
        }

        theme.resolveAttribute(contentColorAttr, typedValue, true)
        val headerContentColor = typedValue.data
        // The title view is looked up by id and may be absent, so the text color is set only when
        // it is found.
        findViewById<TextView>(R.id.toolbar_title)?.setTextColor(headerContentColor)
        binding.toolbarManageNames.navigationIcon?.setTint(headerContentColor)
    }
}
