/*
 * Robolectric tests of onboarding reached through the app's launcher intent. The flow runs from
 * the welcome page to the permissions page, where one button first requests the contacts
 * permissions and then opens a folder picker, and button_skip_storage skips whichever step is
 * current. Results go to the "IM2SMS_Prefs" preferences: onboarding_completed, selected_folder_uri
 * and dont_show_contacts_prompt. After completion, a later launch goes straight to MainActivity.
 * Each action is followed by idle() so the work it posts to the main looper runs before the
 * assertions.
 */
package com.zalvaza.im2sms.onboarding

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.widget.Button
import androidx.viewpager2.widget.ViewPager2
import com.zalvaza.im2sms.MainActivity
import com.zalvaza.im2sms.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This must be the same preferences file the app writes, or every prefs assertion reads
     * defaults.
     */
    private val prefs = app.getSharedPreferences("IM2SMS_Prefs", Context.MODE_PRIVATE)

    private fun launch(): ActivityController<OnboardingActivity> {
        // The manifest's launcher entry must point at OnboardingActivity, even for an app that is
        // already onboarded.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(OnboardingActivity::class.java.name, launcher.component!!.className)
        return Robolectric.buildActivity(OnboardingActivity::class.java, launcher).setup()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun toPermissionsPage(activity: Activity) {
        assertTrue(activity.findViewById<android.view.View>(R.id.welcome_title).isShown)
        // Setting the pager to index 1 goes straight to the permissions page without swiping.
        activity.findViewById<ViewPager2>(R.id.onboarding_view_pager).currentItem = 1
        idle()
    }

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<Button>(id).performClick()
        idle()
    }

    /**
     * Checks that the last for-result request is ACTION_OPEN_DOCUMENT_TREE and answers it. A
     * cancel passes a null tree.
     */
    private fun pickFolder(activity: Activity, resultCode: Int, tree: Uri?) {
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, resultCode, Intent().setData(tree))
        idle()
    }

    @Test
    fun contactsGrantedThenFolderPickedOpensMainAndLaterLaunchesSkipOnboarding() {
        val activity = launch().get()
        toPermissionsPage(activity)
        click(activity, R.id.button_grant_permissions)

        // Robolectric does not answer permission requests itself. The test grants both permissions
        // on the shadow and calls onRequestPermissionsResult with one GRANTED entry for each.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        idle()
        // Once contacts are granted, the same button is relabelled to pick a folder.
        assertEquals(app.getString(R.string.permissions_button_select_folder), activity.findViewById<Button>(R.id.button_grant_permissions).text)

        // A cancelled pick keeps the storage step.
        click(activity, R.id.button_grant_permissions)
        pickFolder(activity, Activity.RESULT_CANCELED, null)
        assertTrue(!activity.isFinishing)

        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AChats")
        click(activity, R.id.button_grant_permissions)
        pickFolder(activity, Activity.RESULT_OK, tree)

        // A picked folder completes onboarding. It opens MainActivity, stores the tree URI as a
        // string, and leaves the contacts-prompt flag unset because contacts were granted.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        assertTrue(prefs.getBoolean("onboarding_completed", false))
        assertEquals(tree.toString(), prefs.getString("selected_folder_uri", null))
        assertTrue(!prefs.getBoolean("dont_show_contacts_prompt", false))

        // With onboarding_completed set, a fresh launch forwards to MainActivity and finishes at
        // once.
        val again = launch().get()
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertTrue(again.isFinishing)
    }

    @Test
    fun skippingContactsStoresTheFlagAndSkippingStorageFinishesWithoutFolder() {
        val activity = launch().get()
        toPermissionsPage(activity)
        // The contacts request is left unanswered, and the skip button then passes over the
        // contacts step and records dont_show_contacts_prompt.
        click(activity, R.id.button_grant_permissions)
        click(activity, R.id.button_skip_storage)
        assertTrue(prefs.getBoolean("dont_show_contacts_prompt", false))

        // A second skip passes over storage. Onboarding still completes, but no folder URI is
        // stored.
        click(activity, R.id.button_skip_storage)
        assertTrue(prefs.getBoolean("onboarding_completed", false))
        assertEquals(null, prefs.getString("selected_folder_uri", null))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
