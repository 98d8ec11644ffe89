/*
 * Stand-in for the phone's SMS/MMS store (authorities sms, mms and mms-sms), which Robolectric
 * lacks. It keeps messages in SQLite and answers only what ImportService and MmsReceiver call:
 * insert and query of content://sms and content://mms (content://mms/inbox files into the inbox),
 * insert and query of content://mms/<id>/part and /addr, a part's data through
 * content://mms/part/<id>, and content://mms-sms/threadID?recipient=..., which gives the same
 * recipients the same thread.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.Telephony
import java.io.File

class TelephonyProviderStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    private class Helper(context: Context) : SQLiteOpenHelper(context, "stub-telephony.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE threads(_id INTEGER PRIMARY KEY, recipients TEXT UNIQUE)")
            db.execSQL("CREATE TABLE sms(_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT, date INTEGER, read INTEGER, type INTEGER)")
            db.execSQL(
                "CREATE TABLE pdu(_id INTEGER PRIMARY KEY, thread_id INTEGER, msg_box INTEGER, date INTEGER, date_sent INTEGER, read INTEGER, " +
                    "seen INTEGER, m_type INTEGER, ct_t TEXT, v INTEGER, tr_id TEXT, m_id TEXT)"
            )
            db.execSQL("CREATE TABLE part(_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, seq INTEGER, text TEXT, cid TEXT, cl TEXT, name TEXT, chset INTEGER)")
            db.execSQL("CREATE TABLE addr(_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER, charset INTEGER)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    override fun onCreate(): Boolean {
        db = Helper(context!!).writableDatabase
        return true
    }

    /** The table a URI names, and the column that ties a part or address to its message. */
    private fun target(uri: Uri): Pair<String, Pair<String, String>?> {
        val segments = uri.pathSegments
        return when {
            uri.authority == "sms" -> "sms" to null
            segments.size == 2 && segments[1] == "part" -> "part" to ("mid" to segments[0])
            segments.size == 2 && segments[1] == "addr" -> "addr" to ("msg_id" to segments[0])
            segments.isEmpty() || segments == listOf("inbox") -> "pdu" to null
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        if (uri.authority == "mms-sms") return MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf(threadId(uri.getQueryParameters("recipient")))) }
        val (table, owner) = target(uri)
        val where = listOfNotNull(owner?.let { "${it.first} = ?" }, selection?.let { "($it)" }).joinToString(" AND ")
        val args = listOfNotNull(owner?.second) + (selectionArgs ?: emptyArray())
        return db.query(table, projection, where.ifEmpty { null }, args.toTypedArray(), null, null, sortOrder)
    }

    private fun threadId(recipients: List<String>): Long {
        val key = recipients.sorted().joinToString(" ")
        db.rawQuery("SELECT _id FROM threads WHERE recipients = ?", arrayOf(key)).use { if (it.moveToFirst()) return it.getLong(0) }
        return db.insert("threads", null, ContentValues().apply { put("recipients", key) })
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val (table, owner) = target(uri)
        val row = ContentValues(values ?: ContentValues())
        owner?.let { row.put(it.first, it.second.toLong()) }
        if (uri.lastPathSegment == "inbox" && !row.containsKey(Telephony.Mms.MESSAGE_BOX)) row.put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_INBOX)
        val id = db.insert(table, null, row)
        if (id == -1L) return null
        return when (table) {
            "sms" -> Uri.parse("content://sms/$id")
            "pdu" -> Uri.parse("content://mms/$id")
            "part" -> Uri.parse("content://mms/part/$id")
            else -> uri.buildUpon().appendPath(id.toString()).build()
        }
    }

    /** content://mms/part/<id>: the part's data, kept in a file of its own. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val dir = File(context!!.filesDir, "stub-mms-parts").apply { mkdirs() }
        val file = File(dir, uri.lastPathSegment!!.toLong().toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode) or ParcelFileDescriptor.MODE_CREATE)
    }

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
