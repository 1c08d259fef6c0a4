package com.garvavo.ui.main.chat_messages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.mytelemed.android.R.layout
import com.garvavo.R
import com.garvavo.data.model.ChatMessageModel
import com.garvavo.data.model.MyProfileModel

import org.threeten.bp.format.DateTimeFormatter

class ChatConversationAdapter(private val clickListener: ChatConversationListener) : ListAdapter<ChatMessageModel, ChatConversationAdapter.ChatConversationViewHolder>(ChatConversationDiffItemCallback()) {

    /**
     * Null means no row is shown as selected.
     */
    var tracker: SelectionTracker<ChatMessageModel>? = null

    /**
     * Looks the model up with its own equals; -1 when it is not in the current list.
     */
    fun getPosition(chatMessageModel: ChatMessageModel) = currentList.indexOf(chatMessageModel)

    /**
     * Every list passed in is copied and sorted newest first before diffing; null clears the list.
     */
    override fun submitList(list: List<ChatMessageModel>?) {
        // Copies the list, so the caller's list is never sorted in place.
        val mutableList = list?.toMutableList()

        // Sort newest first
        if (mutableList?.size ?: 0 > 1)
            // Conversations with a null send time sort last, since nulls count as lowest.
            mutableList?.sortByDescending { it.timeSent_LCL }

        super.submitList(mutableList)
    }

    override fun onBindViewHolder(holder: ChatConversationViewHolder, position: Int) {
        // Selection is read at bind time, so a selection change shows only once the row is bound
        // again.
        val item = getItem(position)
        holder.bind(
            item,
            tracker?.isSelected(item) ?: false,
            clickListener
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ChatConversationViewHolder.from(parent)

    class ChatConversationViewHolder(private val view: View) : RecyclerView.ViewHolder(view){

        private var chatMessageModel: ChatMessageModel? = null

        // Keeps the model for getItemDetails. Times show as, e.g., 3/01/2024 9:30 AM, with the
        // AM/PM text following the default locale.
        fun bind(chatMessageModel: ChatMessageModel, selected: Boolean, clickListener: ChatConversationListener) {
            this.chatMessageModel = chatMessageModel

            // The signed-in user is left out by id; a conversation with only that user shows an
            // empty line.
            view.findViewById<TextView>(R.id.textViewChatParticipants)
                .text = chatMessageModel.chatParticipants.filter { it.id != MyProfileModel.getInstance().id }
                .joinToString(", ") { it.formattedName }
            view.findViewById<TextView>(R.id.textViewText).text = chatMessageModel.text
            // A conversation without a send time shows no time.
            view.findViewById<TextView>(R.id.textViewTimeReceived)
                .text = chatMessageModel.timeSent_LCL?.format(DateTimeFormatter.ofPattern("M/dd/yyyy h:mm a"))
            // INVISIBLE, not GONE, keeps the row's layout the same whether or not it has been
            // opened.
            view.findViewById<ImageView>(R.id.imageViewUnread)
                .visibility = if (chatMessageModel.isUnopened) View.VISIBLE else View.INVISIBLE
            // Activated state drives the selected background of the row (layoutChatConversation).
            view.isActivated = selected
            // The lambda captures this bind's model, so a recycled holder reports the row it now
            // shows.
            view.setOnClickListener{clickListener.onClick(chatMessageModel) }
        }

        // Returns ChatMessageModel info about the item in the RecyclerView that this ViewHolder is using
        fun getItemDetails() = object : ItemDetailsLookup.ItemDetails<ChatMessageModel>() {
            // Selection keys are the models themselves, so ChatConversationKeyProvider finds
            // positions by equality (conversation id) in currentList.
            override fun getPosition(): Int = adapterPosition
            // Null until bind has run once.
            override fun getSelectionKey(): ChatMessageModel? = chatMessageModel
        }

        companion object{

            fun from(parent: ViewGroup): ChatConversationViewHolder {
                // attachToRoot is false because RecyclerView adds the row view itself.
                val view = LayoutInflater.from(parent.context).inflate(
                    layout.adapter_chat_conversation,
                    parent,
                    false
                )
                return ChatConversationViewHolder(view)
            }
        }
    }

    // Connects the selection library to the adapter
    class ChatConversationKeyProvider(private val adapter: ChatConversationAdapter) : ItemKeyProvider<ChatMessageModel>(ItemKeyProvider.SCOPE_MAPPED) {
        /**
         * SCOPE_MAPPED requires both directions; a key not in the list gives position -1.
         */
        override fun getKey(position: Int): ChatMessageModel?{
            // Throws for a position outside currentList.
            return adapter.getItem(position)
        }
        override fun getPosition(key: ChatMessageModel): Int {
            return adapter.getPosition(key)
        }
    }

    // Compares two ChatMessageModel instances to determine if they are the same/different.
    class ChatConversationDiffItemCallback : DiffUtil.ItemCallback<ChatMessageModel>() {

        override fun areItemsTheSame(
            oldConversation: ChatMessageModel,
            newConversation: ChatMessageModel
        ): Boolean {
            // Rows are matched by conversation id, so a new last message keeps its row and gets a
            // change update rather than a remove and insert.
            return oldConversation.id == newConversation.id
        }

        override fun areContentsTheSame(
            oldConversation: ChatMessageModel,
            newConversation: ChatMessageModel
        ): Boolean {
            // Equality is by id only, so every shown field is compared as well.
            return (
                oldConversation == newConversation &&
                    oldConversation.chatParticipants == newConversation.chatParticipants &&
                    oldConversation.text == newConversation.text &&
                    oldConversation.timeSent_LCL == newConversation.timeSent_LCL &&
                    oldConversation.isUnopened == newConversation.isUnopened
                )
        }
    }
}
