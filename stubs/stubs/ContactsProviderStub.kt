/*
 * Stand-in for the phone's contacts store (authority com.android.contacts), which Robolectric
 * lacks. It keeps contacts that a test or a run puts in through add() in an in-memory SQLite
 * database (every data row is a phone row) and answers only what the app asks of the real store: phone lookup by number, contacts
 * (all, or one by id) with the app's own selection, data rows and phone rows by contact id, and
 * the profile's phone rows.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils

class ContactsProviderStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE contacts(_id INTEGER PRIMARY KEY, display_name TEXT, lookup TEXT, photo_uri TEXT)")
        db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, is_profile INTEGER)")
        db.execSQL(
            "CREATE VIEW contacts_view AS SELECT _id, display_name, lookup, photo_uri, " +
                "EXISTS(SELECT 1 FROM data WHERE contact_id = contacts._id) AS has_phone_number FROM contacts"
        )
        db.execSQL(
            "CREATE VIEW data_view AS SELECT data._id AS _id, contact_id, mimetype, data1, display_name, photo_uri, is_profile " +
                "FROM data LEFT JOIN contacts ON contacts._id = data.contact_id"
        )
        instance = this
        return true
    }

    /** Adds a contact with its phone numbers; returns its id. A null name adds the profile's numbers. */
    fun add(name: String?, numbers: List<String>, photoUri: String? = null): Long {
        val id = if (name == null) 0L else db.insert("contacts", null, ContentValues().apply {
            put("display_name", name)
            put("lookup", "lookup-$name")
            put("photo_uri", photoUri)
        })
        for (number in numbers) {
            db.insert("data", null, ContentValues().apply {
                put("contact_id", id)
                put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                put("data1", number)
                put("is_profile", if (name == null) 1 else 0)
            })
        }
        return id
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val segments = uri.pathSegments
        return when {
            segments[0] == "phone_lookup" -> {
                val number = segments[1]
                val ids = db.rawQuery("SELECT contact_id, data1 FROM data WHERE is_profile = 0", null).use { c ->
                    buildList { while (c.moveToNext()) if (PhoneNumberUtils.compare(c.getString(1), number)) add(c.getLong(0).toString()) }
                }
                db.query("contacts_view", projection, "_id IN (${ids.joinToString(",") { "?" }})", ids.toTypedArray(), null, null, sortOrder)
            }
            segments[0] == "contacts" && segments.size == 2 ->
                db.query("contacts_view", projection, "_id = ?", arrayOf(segments[1]), null, null, sortOrder)
            segments[0] == "contacts" -> db.query("contacts_view", projection, selection, selectionArgs, null, null, sortOrder)
            segments[0] == "profile" -> db.query("data_view", projection, where("is_profile = 1", selection), selectionArgs, null, null, sortOrder)
            segments[0] == "data" -> db.query("data_view", projection, where("is_profile = 0", selection), selectionArgs, null, null, sortOrder)
            else -> throw IllegalArgumentException("Unknown contacts URI $uri")
        }
    }

    private fun where(own: String, selection: String?) = if (selection.isNullOrBlank()) own else "$own AND ($selection)"

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        /** The registered store, for tests and runs that put contacts in. */
        lateinit var instance: ContactsProviderStub
    }
}
