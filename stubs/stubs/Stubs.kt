/*
 * Registers the stand-ins for what the phone provides and Robolectric lacks (the contacts store,
 * the SMS/MMS store and the documents provider of the picked folder), as the start and the tests
 * need them.
 */
package stubs

import org.robolectric.Robolectric
import java.io.File

object Stubs {
    fun register(folder: File) {
        folder.mkdirs()
        DocumentsProviderStub.root = folder
        Robolectric.setupContentProvider(ContactsProviderStub::class.java, "com.android.contacts")
        Robolectric.setupContentProvider(DocumentsProviderStub::class.java, DocumentsProviderStub.AUTHORITY)
        for (authority in listOf("sms", "mms", "mms-sms")) Robolectric.setupContentProvider(TelephonyProviderStub::class.java, authority)
    }
}
