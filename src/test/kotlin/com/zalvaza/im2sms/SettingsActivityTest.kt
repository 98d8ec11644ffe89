/*
 * Robolectric tests for SettingsActivity's buttons, run after onboarding with contacts access not
 * granted. The first test follows the change-folder round trip: main opens settings for a result,
 * settings finishes with RESULT_CODE_CHANGE_FOLDER, and main answers by launching the folder
 * picker. The second test covers the names screen, the contacts explanation and permission
 * request, and the link buttons, both with and without an activity that can handle them.
 */
package com.zalvaza.im2sms

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @get:Rule val folder = TemporaryFolder()

    @Before
    fun setUp() = TestSupport.onboarded(folder.root, contactsAllowed = false)

    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /**
     * Runs queued main-looper work after each click, so dialogs, toasts and started activities are
     * recorded before the test asserts.
     */
    private fun click(activity: Activity, id: Int) {
        activity.findViewById<android.view.View>(id).performClick()
        TestSupport.idle()
    }

    @Test
    fun changeFolderReturnsToMainWhichOpensTheFolderPicker() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(main, R.id.btn_nav_settings)
        // Takes the intent that main started for a result, so the result can later be fed back to
        // it.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, request.intent.component!!.className)

        val settings = settings()
        assertEquals("Version 1.0", settings.findViewById<TextView>(R.id.tvSettingsAbout).text)
        click(settings, R.id.btnSettingsChangeFolder)
        assertTrue(settings.isFinishing)
        assertEquals(SettingsActivity.RESULT_CODE_CHANGE_FOLDER, shadowOf(settings).resultCode)

        // Delivers settings' result code to main as onActivityResult would, paired with main's
        // original request intent.
        shadowOf(main).receiveResult(request.intent, shadowOf(settings).resultCode, null)
        TestSupport.idle()
        // Main's reaction to the change-folder result is to start the system folder picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(main).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun setNameContactsAccessAndLinks() {
        val settings = settings()
        click(settings, R.id.btnSettingsSetName)
        assertEquals(ManageDisplayNamesActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)

        click(settings, R.id.btnSettingsContactsAccess)
        val explain = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(settings.getString(R.string.permissions_contacts_explanation), explain.findViewById<TextView>(android.R.id.message)!!.text)
        // Pressing the positive button has to request both contacts permissions together, in this
        // order.
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        assertEquals(listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS), shadowOf(settings).lastRequestedPermission.requestedPermissions.toList())

        // Once both permissions are granted, the same button only shows a toast.
        shadowOf(TestSupport.app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        click(settings, R.id.btnSettingsContactsAccess)
        assertEquals("Contacts permission already granted", ShadowToast.getTextOfLatestToast())

        click(settings, R.id.btnSettingsSourceCode)
        val browser = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(Uri.parse(settings.getString(R.string.url_source_code)), browser.data)

        // With no browser installed the link reports the error.
        shadowOf(TestSupport.app).checkActivities(true)
        // checkActivities(true) makes startActivity throw when no activity resolves the intent;
        // the privacy link has to catch this and show main_error_opening_url.
        click(settings, R.id.btnSettingsPrivacyPolicy)
        assertEquals(settings.getString(R.string.main_error_opening_url), ShadowToast.getTextOfLatestToast())
    }
}
