package com.zalvaza.im2sms

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.DocumentsProviderStub
import stubs.Stubs
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Shared set-up for the job tests: the stand-ins, a finished onboarding and chat exports. */
object TestSupport {
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("IM2SMS_Prefs", Context.MODE_PRIVATE)

    /** Registers the stand-ins over folder and finishes onboarding with that folder picked. */
    fun onboarded(folder: File, contactsAllowed: Boolean = true) {
        Stubs.register(folder)
        val tree = DocumentsProviderStub.treeUri
        app.contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        prefs.edit().putBoolean("onboarding_completed", true).putString("selected_folder_uri", tree.toString()).commit()
        if (contactsAllowed) shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
    }

    fun chat(vararg lines: String) = lines.joinToString("\n", postfix = "\n")

    fun zip(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip -> entries.forEach { (name, data) -> zip.putNextEntry(ZipEntry(name)); zip.write(data); zip.closeEntry() } }
    }.toByteArray()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs the main looper, its clock moving on, until condition holds; the app's loads run on
     * background threads and reveal their results after short delays.
     */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }
}
