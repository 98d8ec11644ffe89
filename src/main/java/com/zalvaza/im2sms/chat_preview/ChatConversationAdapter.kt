/*
 * Feeds ChatConversation values to a RecyclerView through ListAdapter, which diffs each submitted
 * list against the last one with DIFF and rebinds only the rows that changed. onCreateViewHolder
 * inflates one ExportedChatsBinding for each recycled row, and onBindViewHolder fills that row
 * from the item at its position. Each row gets a name, a preview, a time or a date, and either a
 * loaded photo or an icon.
 */
package com.zalvaza.im2sms.chat_preview

import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.zalvaza.im2sms.R
import com.zalvaza.im2sms.databinding.ExportedChatsBinding
import java.util.Date

/**
 * One row per chat export in MainActivity's list. A tap hands the row's conversation to
 * onConversationClick.
 */
class ChatConversationAdapter(
    private val onConversationClick: (ChatConversation) -> Unit
) : ListAdapter<ChatConversation, ChatConversationAdapter.ConversationViewHolder>(DIFF) {

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<ChatConversation>() {
            // Rows are matched by id, so a conversation whose other fields change keeps its row
            // and is rebound in place instead of being removed and inserted again.
            override fun areItemsTheSame(oldItem: ChatConversation, newItem: ChatConversation) = oldItem.id == newItem.id
            // Uses ChatConversation's equals, so "changed" means whatever that equals compares.
            override fun areContentsTheSame(oldItem: ChatConversation, newItem: ChatConversation) = oldItem == newItem
        }
    }

    class ConversationViewHolder(val binding: ExportedChatsBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConversationViewHolder {
        /**
         * attachToRoot is false because RecyclerView adds the row itself; the parent is passed
         * only so the layout's params resolve.
         */
        return ConversationViewHolder(ExportedChatsBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: ConversationViewHolder, position: Int) {
        val conversation = getItem(position)
        val binding = holder.binding
        val context = binding.root.context
        // A null displayName falls back to the unknown string resource.
        binding.textContactName.text = conversation.displayName ?: context.getString(R.string.unknown)
        binding.textLastMessage.text = conversation.lastMessagePreview
        // lastMessageTimestamp is read as epoch milliseconds, which is what both Date and
        // DateUtils.isToday expect.
        val time = Date(conversation.lastMessageTimestamp)
        // Today's chats show the time of day, older ones the date.
        binding.textMessageTimestamp.text = if (DateUtils.isToday(conversation.lastMessageTimestamp)) {
            DateFormat.getTimeFormat(context).format(time)
        } else {
            DateFormat.getDateFormat(context).format(time)
        }
        // A contact photo goes in the circular view; without one the platform icon is shown square.
        if (conversation.contactPhotoUri != null) {
            // Both views get their visibility set in each branch because holders are reused;
            // otherwise a row that last showed a photo could keep both views visible.
            binding.imageContactPhotoCircular.visibility = View.VISIBLE
            binding.imageContactPhotoSquare.visibility = View.GONE
            // Glide loads asynchronously, and loading into the same view replaces any earlier
            // request left by a reused holder.
            Glide.with(binding.imageContactPhotoCircular).load(conversation.contactPhotoUri).into(binding.imageContactPhotoCircular)
        } else {
            binding.imageContactPhotoCircular.visibility = View.GONE
            binding.imageContactPhotoSquare.visibility = View.VISIBLE
            // The icon is set on every bind so a recycled row never keeps an earlier icon; a null
            // iconResId falls back to the generic drawable.
            binding.imageContactPhotoSquare.setImageResource(conversation.iconResId ?: R.drawable.ic_menu_show_all)
        }
        // The listener captures this row's conversation, and each rebind replaces it, so a
        // recycled row always reports its current item.
        binding.root.setOnClickListener { onConversationClick(conversation) }
    }
}
