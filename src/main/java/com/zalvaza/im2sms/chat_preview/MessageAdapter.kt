/*
 * Builds the preview in two steps: withDateHeaders turns parsed ChatMessage values into ChatItem
 * rows, and the adapter then displays those rows. getItemViewType classifies each row as header,
 * sent or received, using isSent and the selfNames set. onCreateViewHolder inflates the matching
 * binding, and onBindViewHolder sends both bubble kinds through one bindMessage. The three setters
 * store state that binding reads and then redraw every row, so they work whether they are called
 * before or after submitList. Tapping media hands the file to another app through a FileProvider
 * URI in openMedia.
 */
package com.zalvaza.im2sms.chat_preview

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.zalvaza.im2sms.R
import com.zalvaza.im2sms.databinding.ItemDateHeaderBinding
import com.zalvaza.im2sms.databinding.SentMessageBinding
import com.zalvaza.im2sms.databinding.SingleMessageBinding
import com.zalvaza.im2sms.platform.ChatMessage
import java.io.File
import java.util.Calendar
import java.util.Date

/**
 * The preview's list: date headers, received bubbles (single_message) and sent bubbles
 * (sent_message). A message counts as sent when the parser marked it so or its sender is one of
 * the user's own names.
 */
class MessageAdapter : ListAdapter<ChatItem, RecyclerView.ViewHolder>(DIFF) {

    /**
     * Used as the sender label when a message has no sender of its own.
     */
    private var chatDisplayName: String? = null
    /**
     * Names are compared case-insensitively against the trimmed sender; the names themselves are
     * not trimmed here.
     */
    private var selfNames: Set<String> = emptySet()
    /**
     * Only received bubbles use this flag; sent bubbles never show a sender.
     */
    private var isGroupChat = false

    companion object {
        private const val TYPE_DATE_HEADER = 0
        private const val TYPE_RECEIVED = 1
        private const val TYPE_SENT = 2
        /**
         * Matched against the lowercased file name, so ".MP4" counts too; any other existing file
         * is shown as an image.
         */
        private val VIDEO_EXTENSIONS = listOf(".mp4", ".3gp", ".mov")

        private val DIFF = object : DiffUtil.ItemCallback<ChatItem>() {
            // Items carry no id, so identity is full equality: an edited message looks to DiffUtil
            // like one removal plus one insertion, not a change.
            override fun areItemsTheSame(oldItem: ChatItem, newItem: ChatItem) = oldItem == newItem
            override fun areContentsTheSame(oldItem: ChatItem, newItem: ChatItem) = oldItem == newItem
        }

        /**
         * Puts a header before the first message of each day: "Today", "Yesterday" or the date.
         * Messages without a timestamp stay under the header before them.
         */
        fun withDateHeaders(context: Context, messages: List<ChatMessage>): List<ChatItem> {
            val items = mutableListOf<ChatItem>()
            // Stays null until the first timestamped message, so that message always gets a
            // header, even when untimed messages come before it with no header at all.
            var lastDay: Long? = null
            for (message in messages) {
                val timestamp = message.timestamp
                if (timestamp != null) {
                    val day = startOfDay(timestamp)
                    // Example: a message at 23:50 on one day and another at 00:10 the next day
                    // have different day starts, so they get two headers; two messages on the same
                    // day share one.
                    if (day != lastDay) {
                        items.add(ChatItem.DateHeaderItem(dateLabel(context, timestamp)))
                        lastDay = day
                    }
                }
                items.add(ChatItem.MessageItem(message))
            }
            return items
        }

        /**
         * Calendar.getInstance uses the default time zone and locale, so day boundaries follow the
         * device's zone.
         */
        private fun startOfDay(timestamp: Long): Long = Calendar.getInstance().apply {
            timeInMillis = timestamp
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

        private fun dateLabel(context: Context, timestamp: Long): String = when {
            DateUtils.isToday(timestamp) -> context.getString(R.string.today)
            // Shifting the timestamp forward one day turns yesterday into today. Example: 21:00
            // yesterday plus 24 h is 21:00 today, so isToday is true and the label is the
            // yesterday string.
            DateUtils.isToday(timestamp + DateUtils.DAY_IN_MILLIS) -> context.getString(R.string.yesterday)
            else -> java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG).format(Date(timestamp))
        }
    }

    /**
     * A full refresh is used because these values affect every row, not particular positions.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setChatDisplayName(name: String?) {
        chatDisplayName = name
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setSelfNames(names: Set<String>) {
        // A new set of names can move messages between the sent and received view types; the full
        // refresh makes RecyclerView call getItemViewType again and inflate the other layout.
        selfNames = names
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setIsGroupChat(isGroup: Boolean) {
        isGroupChat = isGroup
        notifyDataSetChanged()
    }

    private fun isSent(message: ChatMessage): Boolean =
        message.isSentByUser || selfNames.any { it.equals(message.sender?.trim(), ignoreCase = true) }

    override fun getItemViewType(position: Int): Int = when (val item = getItem(position)) {
        is ChatItem.DateHeaderItem -> TYPE_DATE_HEADER
        is ChatItem.MessageItem -> if (isSent(item.message)) TYPE_SENT else TYPE_RECEIVED
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_DATE_HEADER -> DateHeaderViewHolder(ItemDateHeaderBinding.inflate(inflater, parent, false))
            // Any type other than header or sent, including TYPE_RECEIVED, gets the received
            // layout.
            TYPE_SENT -> SentViewHolder(SentMessageBinding.inflate(inflater, parent, false))
            else -> ReceivedViewHolder(SingleMessageBinding.inflate(inflater, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = getItem(position)) {
            is ChatItem.DateHeaderItem -> (holder as DateHeaderViewHolder).binding.dateHeaderText.text = item.date
            is ChatItem.MessageItem -> when (holder) {
                is SentViewHolder -> with(holder.binding) {
                    // In both layouts textLastMessage is the time view; showSender is false here,
                    // so sent bubbles never carry a sender label.
                    bindMessage(item.message, textContactName, messageContentTextview, textLastMessage, messageImageView, messageVideoContainer, messageVideoThumbnail, showSender = false)
                }
                is ReceivedViewHolder -> with(holder.binding) {
                    // Received bubbles show the sender only in group chats.
                    bindMessage(item.message, textContactName, messageContentTextview, textLastMessage, messageImageView, messageVideoContainer, messageVideoThumbnail, showSender = isGroupChat)
                }
            }
        }
    }

    private fun bindMessage(
        message: ChatMessage,
        senderView: android.widget.TextView,
        contentView: android.widget.TextView,
        timeView: android.widget.TextView,
        imageView: android.widget.ImageView,
        videoContainer: View,
        videoThumbnail: android.widget.ImageView,
        showSender: Boolean
    ) {
        val context = contentView.context
        // Group chats name the sender above each received message.
        senderView.visibility = if (showSender) View.VISIBLE else View.GONE
        // The text is set even when the view is hidden, so a reused holder never keeps an old
        // sender.
        senderView.text = message.sender ?: chatDisplayName
        // Untimed messages get an empty string, which clears any time left by a reused holder.
        timeView.text = message.timestamp?.let { DateFormat.getTimeFormat(context).format(Date(it)) } ?: ""

        // A path whose file no longer exists counts as no media, and the bubble shows the message
        // text instead.
        val mediaFile = message.mediaLocalPath?.let { File(it) }?.takeIf { it.exists() }
        val isVideo = mediaFile != null && VIDEO_EXTENSIONS.any { mediaFile.name.lowercase().endsWith(it) }
        imageView.visibility = if (mediaFile != null && !isVideo) View.VISIBLE else View.GONE
        videoContainer.visibility = if (isVideo) View.VISIBLE else View.GONE
        // With media shown, the attachment's file name is left out of the bubble.
        contentView.visibility = if (mediaFile == null) View.VISIBLE else View.GONE
        // Content is set even when hidden, so the view holds this message's text if a later bind
        // shows it.
        contentView.text = message.content
        // Text-only messages stop here; both media views were already hidden above.
        if (mediaFile == null) return

        // A video's thumbnail view is handed the video file itself, and Glide draws a frame from
        // it.
        val target = if (isVideo) videoThumbnail else imageView
        Glide.with(target).load(mediaFile).into(target)
        // Both views get the same listener; only the visible one can be tapped.
        val open = View.OnClickListener { openMedia(context, mediaFile, isVideo) }
        imageView.setOnClickListener(open)
        videoContainer.setOnClickListener(open)
    }

    private fun openMedia(context: Context, file: File, isVideo: Boolean) {
        // The authority must match a FileProvider declared as the package name plus
        // ".fileprovider" with a path that covers the file; otherwise getUriForFile throws
        // IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, if (isVideo) "video/*" else "image/*")
            // The read grant lets the chosen app open the content URI without any storage
            // permission of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // A null result means no installed app handles this MIME type, so a toast is shown instead
        // of an empty chooser.
        if (intent.resolveActivity(context.packageManager) == null) {
            val error = if (isVideo) R.string.error_no_view_video_app else R.string.error_no_view_image_app
            Toast.makeText(context, context.getString(error), Toast.LENGTH_SHORT).show()
            return
        }
        val title = context.getString(if (isVideo) R.string.open_video_with else R.string.open_image_with)
        context.startActivity(Intent.createChooser(intent, title))
    }

    class DateHeaderViewHolder(val binding: ItemDateHeaderBinding) : RecyclerView.ViewHolder(binding.root)
    class ReceivedViewHolder(val binding: SingleMessageBinding) : RecyclerView.ViewHolder(binding.root)
    class SentViewHolder(val binding: SentMessageBinding) : RecyclerView.ViewHolder(binding.root)
}
