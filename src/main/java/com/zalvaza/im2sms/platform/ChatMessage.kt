/*
 * Holds one parsed chat message: its raw line, sender, text, optional timestamp, media details,
 * source platform and free-form metadata. It can be written to and rebuilt from an Android Parcel,
 * so writeToParcel and createFromParcel must keep the same field order and encoding.
 */
package com.zalvaza.im2sms.platform

import android.os.Parcel
import android.os.Parcelable

data class ChatMessage(
    val rawLine: String,
    val sender: String?,
    val content: String,
    val timestamp: Long? = null,
    val isSystemMessage: Boolean = false,
    val isMediaOmitted: Boolean = false,
    val attachedFileName: String? = null,
    val mediaLocalPath: String? = null,
    val platform: String,
    val isSentByUser: Boolean = false,
    val metadata: Map<String, String> = emptyMap()
) : Parcelable {
    companion object {
        // Reads fields in the same order writeToParcel writes them.
        @JvmField val CREATOR: Parcelable.Creator<ChatMessage> =
            object : Parcelable.Creator<ChatMessage> {
                override fun createFromParcel(parcel: Parcel): ChatMessage {
                    return ChatMessage(
                        rawLine = parcel.readString()!!,
                        sender = parcel.readString(),
                        content = parcel.readString()!!,
                        timestamp = if (parcel.readInt() == 0) null else parcel.readLong(),
                        isSystemMessage = parcel.readInt() != 0,
                        isMediaOmitted = parcel.readInt() != 0,
                        attachedFileName = parcel.readString(),
                        mediaLocalPath = parcel.readString(),
                        platform = parcel.readString()!!,
                        isSentByUser = parcel.readInt() != 0,
                        metadata = buildMap {
                            // The entry count comes first, so a size of 0 yields an empty map.
                            val size = parcel.readInt()
                            repeat(size) {
                                // Key is read before value, matching the write order below.
                                put(parcel.readString()!!, parcel.readString()!!)
                            }
                        }
                    )
                }

                override fun newArray(size: Int): Array<ChatMessage?> {
                    return arrayOfNulls(size)
                }
            }
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(rawLine)
        dest.writeString(sender)
        dest.writeString(content)
        // A presence flag comes before the optional long, so the reader knows whether to read one:
        // null writes only 0, while 1234 writes 1 then 1234.
        dest.writeInt(if (timestamp == null) 0 else 1)
        timestamp?.let { dest.writeLong(it) }
        // Booleans travel as ints; the reader treats any nonzero value as true.
        dest.writeInt(if (isSystemMessage) 1 else 0)
        dest.writeInt(if (isMediaOmitted) 1 else 0)
        dest.writeString(attachedFileName)
        dest.writeString(mediaLocalPath)
        dest.writeString(platform)
        dest.writeInt(if (isSentByUser) 1 else 0)
        // The count is written before the key/value pairs so the reader knows how many to read.
        dest.writeInt(metadata.size)
        metadata.forEach { (key, value) ->
            dest.writeString(key)
            dest.writeString(value)
        }
    }
}
