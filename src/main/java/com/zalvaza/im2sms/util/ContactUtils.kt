/*
 * Looks up Android contacts for chat participants given as a name or a phone number: photo URIs,
 * display names, lookup URIs, every name and number of a matched contact, and the device owner's
 * own numbers. Most public methods first require both read and write contacts permission; without
 * it they return null, the input, or an empty or partial set. Name searches run a cascade of
 * case-insensitive LIKE queries, from the exact text down to wildcard word fragments, and the
 * first row found wins. Phone searches go through the PhoneLookup filter URI, and any query
 * failure is logged and treated as no result.
 */
package com.zalvaza.im2sms.util

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import com.zalvaza.im2sms.R

private const val TAG = "ContactUtils"

object ContactUtils {

    /**
     * Drops every character in Unicode categories C (control, format such as directional isolates,
     * private use, unassigned), Zl and Zp, and returns an empty string for null. NBSP is a space
     * separator and is not matched by the pattern, so it is replaced separately: it becomes an
     * ordinary space inside the text and is then removed by trim at the ends.
     */
    fun cleanString(str: String?): String {
        if (str == null) return ""
        // Regex to handle Unicode control and separator characters like LRI, RLI, FSI, etc.
        // Also replacing NBSP with normal space before trimming.
        return str.replace("[\\p{C}\\p{Zl}\\p{Zp}]".toRegex(), "")
            .replace("\u00a0", " ")
            .trim()
    }

    /**
     * Both permissions must be granted. With only read granted this returns false, and each lookup
     * that checks it returns its no-access result.
     */
    fun hasContactsPermission(context: Context): Boolean {
        val read = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
        val write = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED
        return read && write
    }

    /**
     * Walks a cascade and returns the photo URI from the first step that yields one. A phone
     * lookup runs first, but only if the trimmed text matches Patterns.PHONE; then come the exact
     * name, a contains match, a prefix on the first word, a suffix on the last word, and a
     * contains match on each word. For "Al Red Oak", "Al" is filtered out, so the extra searches
     * are "Red%", "%Oak", "%Red%" and "%Oak%". A step with no row, no photo or an error falls
     * through.
     */
    fun getContactPhotoUriByName(context: Context, displayName: String?): Uri? {
        if (displayName.isNullOrEmpty() || !hasContactsPermission(context)) {
            return null
        }

        val trimmedDisplayName = displayName.trim()

        // Try by phone number if it looks like one
        if (android.util.Patterns.PHONE.matcher(trimmedDisplayName).matches()) {
            findContactPhotoByPhoneNumber(context.contentResolver, trimmedDisplayName)?.let { return it }
        }

        // Try exact name
        findContactPhotoByName(context.contentResolver, trimmedDisplayName)?.let { return it }

        // Try fuzzy match
        findContactPhotoByName(context.contentResolver, "%$trimmedDisplayName%")?.let { return it }

        // Try parts of name
        val parts = trimmedDisplayName.split(" ").filter { it.length > 2 }
        // Word searches run only when at least two words longer than two characters remain;
        // initials and short words never become search terms.
        if (parts.size > 1) {
            findContactPhotoByName(context.contentResolver, parts[0] + "%")?.let { return it }
            findContactPhotoByName(context.contentResolver, "%" + parts.last())?.let { return it }
            
            for (part in parts) {
                findContactPhotoByName(context.contentResolver, "%$part%")?.let { return it }
            }
        }

        return null
    }

    /**
     * Returns the display name of the first row PhoneLookup matches for the number, read from
     * column 0, the only projected column. Returns null when permission is missing, nothing
     * matches, or the query throws.
     */
    fun getContactNameByPhone(context: Context, phoneNumber: String): String? {
        if (!hasContactsPermission(context)) return null
        try {
            // Uri.encode keeps characters such as + and spaces from breaking the appended path
            // segment.
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber)
            )
            val projection = arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME)

            return context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.getString(0)
                } else null
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "Permission error resolving name for phone", e)
        } catch (e: Exception) {
            Log.e(TAG, "Error resolving name for phone: ${Log.scrub(phoneNumber)}", e)
        }
        return null
    }

    /**
     * Reads PHOTO_URI from the first PhoneLookup row only. If that contact has no photo, it
     * returns null rather than trying later rows.
     */
    private fun findContactPhotoByPhoneNumber(contentResolver: ContentResolver, phoneNumber: String): Uri? {
        try {
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber)
            )
            val projection = arrayOf(ContactsContract.PhoneLookup.PHOTO_URI)
            
            contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // getColumnIndex returns -1 for a column absent from the cursor, and that case
                    // is treated as no photo.
                    val photoUriColumn = cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI)
                    if (photoUriColumn != -1) {
                        val photoUriStr = cursor.getString(photoUriColumn)
                        if (!photoUriStr.isNullOrEmpty()) {
                            return Uri.parse(photoUriStr)
                        }
                    }
                }
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "Permission error finding contact photo by phone", e)
        } catch (e: Exception) {
            Log.e(TAG, "Error finding contact photo by phone: ${Log.scrub(phoneNumber)}", e)
        }
        return null
    }

    /**
     * Matches DISPLAY_NAME case-insensitively with LIKE on a bound selection argument. The % and _
     * characters in the term therefore act as wildcards, and only the first row in provider order
     * is examined.
     */
    private fun findContactPhotoByName(contentResolver: ContentResolver, searchTerm: String): Uri? {
        val projection = arrayOf(ContactsContract.Contacts.PHOTO_URI)
        try {
            val cleanSearchTerm = searchTerm.trim()
            val selectionArgs = arrayOf(cleanSearchTerm)
            contentResolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                projection,
                "LOWER(${ContactsContract.Contacts.DISPLAY_NAME}) LIKE LOWER(?) ",
                selectionArgs,
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val photoUriColumn = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI)
                    if (photoUriColumn != -1) {
                        val photoUriStr = cursor.getString(photoUriColumn)
                        if (!photoUriStr.isNullOrEmpty()) {
                            return Uri.parse(photoUriStr)
                        }
                    }
                }
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "Permission error finding contact photo by name", e)
        } catch (e: Exception) {
            Log.e(TAG, "Error finding contact photo by name: ${Log.scrub(searchTerm)}", e)
        }
        return null
    }

    /**
     * Replaces a number-like name with the name of the contact owning that number; otherwise
     * returns the input unchanged and untrimmed. For example, " +1 555-0100 " contains only
     * digits, spaces, + and -, so it is looked up, while "Team 2" is returned as is.
     */
    fun resolveDisplayName(context: Context, initialDisplayName: String?): String? {
        if (initialDisplayName == null) return null
        if (!hasContactsPermission(context)) return initialDisplayName
        
        val cleanName = initialDisplayName.trim()
        // If it looks like a phone number (only digits, spaces, +, -), try to resolve it
        val looksLikeNumber = cleanName.all { it.isDigit() || it.isWhitespace() || it == '+' || it == '-' }
        if (!looksLikeNumber) return initialDisplayName
        
        // Text made only of separators such as "+ -", or an empty string (for which all is true),
        // passes the character test but has no digit, so no lookup is made.
        if (cleanName.any { it.isDigit() }) {
            val resolved = getContactNameByPhone(context, cleanName)
            if (!resolved.isNullOrEmpty()) {
                return resolved
            }
        }
        return initialDisplayName
    }

    /**
     * Collects the identifier itself plus, when getContactUri resolves it to a contact, that
     * contact's display name and every stored phone number. The set grows step by step, so a
     * failure part-way returns whatever was gathered before it.
     */
    fun getAllContactIdentities(context: Context, identifier: String?): Set<String> {
        if (identifier.isNullOrBlank()) return emptySet()
        
        val identities = mutableSetOf<String>()
        identities.add(identifier) // Always include the identifier itself

        if (!hasContactsPermission(context)) return identities

        val contentResolver = context.contentResolver
        
        // Find the contact ID associated with this identifier
        val contactUri = getContactUri(context, identifier) ?: return identities
        
        // Extract the contact ID from the Lookup URI
        val contactId = try {
            // getLookupUri appends the lookup key and then the numeric ID, so the last segment is
            // the contact ID matched against CONTACT_ID below.
            contactUri.lastPathSegment
        } catch (e: Exception) {
            null
        } ?: return identities

        try {
            // Get the official Display Name associated with this ID
            contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(ContactsContract.Data.DISPLAY_NAME),
                "${ContactsContract.Data.CONTACT_ID} = ?",
                arrayOf(contactId),
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // Data holds one row per data item, and all of them carry the contact's
                    // display name, so reading the first row is enough.
                    val nameIdx = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME)
                    if (nameIdx != -1) {
                        cursor.getString(nameIdx)?.let { identities.add(it) }
                    }
                }
            }

            // Get all Phone Numbers associated with this contact ID
            contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} = ?",
                arrayOf(contactId),
                null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Numbers are added as stored, so one number saved in two formats gives two
                    // entries.
                    cursor.getString(0)?.let { identities.add(it) }
                }
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "Permission error gathering contact identities", e)
        } catch (e: Exception) {
            Log.e(TAG, "Error gathering contact identities", e)
        }
        
        return identities
    }

    /**
     * Runs the same cascade as getContactPhotoUriByName but returns a lookup URI, and it stops
     * after the first-word prefix and last-word suffix searches, without the per-word contains
     * searches.
     */
    fun getContactUri(context: Context, displayName: String?): Uri? {
        if (displayName.isNullOrEmpty() || !hasContactsPermission(context)) {
            return null
        }

        val trimmedDisplayName = displayName.trim()

        // Try by phone number if it looks like one
        if (android.util.Patterns.PHONE.matcher(trimmedDisplayName).matches()) {
            findContactUriByPhoneNumber(context.contentResolver, trimmedDisplayName)?.let { return it }
        }

        // Try exact name
        findContactUriByName(context.contentResolver, trimmedDisplayName)?.let { return it }

        // Try fuzzy match (contains)
        findContactUriByName(context.contentResolver, "%$trimmedDisplayName%")?.let { return it }

        // Try parts of name longer than two characters
        val parts = trimmedDisplayName.split(" ").filter { it.length > 2 }
        if (parts.size > 1) {
            // Try starting part + %
            findContactUriByName(context.contentResolver, parts[0] + "%")?.let { return it }
            // Try %+ last part
            findContactUriByName(context.contentResolver, "%" + parts.last())?.let { return it }
        }

        return null
    }

    private fun findContactUriByPhoneNumber(contentResolver: ContentResolver, phoneNumber: String): Uri? {
        try {
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber)
            )
            val projection = arrayOf(
                ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.LOOKUP_KEY
            )
            contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // Columns 0 and 1 follow the projection order, ID then lookup key; reordering
                    // the projection would swap them.
                    val id = cursor.getLong(0)
                    val lookupKey = cursor.getString(1)
                    return ContactsContract.Contacts.getLookupUri(id, lookupKey)
                }
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "Permission error finding contact URI by phone", e)
        } catch (e: Exception) {
            Log.e(TAG, "Error finding contact URI by phone", e)
        }
        return null
    }

    /**
     * Uses the same case-insensitive LIKE match as findContactPhotoByName and builds a lookup URI
     * from the first row's ID and lookup key.
     */
    private fun findContactUriByName(contentResolver: ContentResolver, searchTerm: String): Uri? {
        val projection = arrayOf(
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.LOOKUP_KEY
        )
        val selection = "LOWER(${ContactsContract.Contacts.DISPLAY_NAME}) LIKE LOWER(?) "
        val selectionArgs = arrayOf(searchTerm.trim())
        
        try {
            contentResolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val id = cursor.getLong(0)
                    val lookupKey = cursor.getString(1)
                    return ContactsContract.Contacts.getLookupUri(id, lookupKey)
                }
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "Permission error querying contact by name", e)
        } catch (e: Exception) {
            Log.e(TAG, "Error querying contact by name", e)
        }
        return null
    }

    /**
     * Gathers the owner's phone numbers from the profile contact, then adds the SIM line number
     * when any one of three phone or SMS permissions is granted. Without contacts permission the
     * set stays empty, even if those phone permissions are granted.
     */
    fun getSelfIdentities(context: Context): Set<String> {
        val identities = mutableSetOf<String>()
        if (!hasContactsPermission(context)) return identities

        // Check Profile (Me) for phone numbers
        try {
            // The profile's data directory holds rows of every kind, so the MIMETYPE filter keeps
            // only phone entries.
            val profileUri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY)
            val projection = arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)
            val selection = "${ContactsContract.Data.MIMETYPE} = ?"
            val args = arrayOf(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)

            context.contentResolver.query(profileUri, projection, selection, args, null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    cursor.getString(0)?.let { identities.add(it) }
                }
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "Permission error getting self identities", e)
        } catch (e: Exception) {
            Log.e(TAG, "Error getting self identities", e)
        }
        
        // Also check TelephonyManager for SIM numbers as a backup
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) {
            try {
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? android.telephony.TelephonyManager
                // line1Number may be null or blank when the SIM does not report it; blank values
                // are skipped, and an exception from the call leaves the set as it was.
                val line1 = tm?.line1Number
                if (!line1.isNullOrBlank()) {
                    identities.add(line1)
                }
            } catch (e: Exception) {
                // Ignore
            }
        }
        
        return identities
    }

    /**
     * Phone-like text opens an SMS compose screen directly. Other text, or a compose start that
     * throws, goes to the contact search, which either views the matched contact or shows a
     * not-found toast. Empty or null input does nothing.
     */
    fun openContactOrSms(context: Context, displayName: String?) {
        if (displayName.isNullOrEmpty()) {
            return
        }

        val trimmedDisplayName = displayName.trim()

        // If it looks like a phone number, try to open SMS directly
        if (android.util.Patterns.PHONE.matcher(trimmedDisplayName).matches()) {
            try {
                // ACTION_SENDTO with an smsto: URI targets apps that compose a message to that
                // number.
                val uri = Uri.parse("smsto:$trimmedDisplayName")
                val intent = Intent(Intent.ACTION_SENDTO, uri)
                context.startActivity(intent)
                return
            } catch (e: Exception) {
                Log.e(TAG, "Error opening SMS app", e)
                // Fallback to searching if it fails
            }
        }

        // Otherwise or if SMS fails, try to find the contact
        val uri = getContactUri(context, trimmedDisplayName)
        if (uri != null) {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            context.startActivity(intent)
        } else {
            android.widget.Toast.makeText(
                context,
                context.getString(R.string.contact_not_found),
                android.widget.Toast.LENGTH_SHORT
            ).show()
        }
    }
}
