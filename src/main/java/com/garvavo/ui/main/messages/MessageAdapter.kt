/*
 * Shows messages newest first in a RecyclerView, with an extra spinner row after the last message
 * while more items load. Every list change (append, remove, clear) passes through the overridden
 * submitList, which sorts by receive time before DiffUtil matches rows by id and compares them by
 * equality and status. Message rows bind text, a priority background and a status icon. A lighter
 * status-only rebind runs when the first payload is a MessageStatusModel. Selection works through
 * the nested key provider, each holder's item details and the tracker field, which must be set
 * before selected rows show the check icon.
 */
package com.garvavo.ui.main.messages

import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.mytelemed.android.R.drawable
import com.mytelemed.android.R.layout
import com.garvavo.R
import com.garvavo.data.model.MessageModel
import com.garvavo.data.model.MessagePriorityModel
import com.garvavo.data.model.MessageStatusModel

import org.threeten.bp.format.DateTimeFormatter

/**
 * The spinner is not in currentList and exists only through isLoading. Positions 0 to size-1 are
 * messages, and position size is the spinner while loading.
 */
class MessageAdapter(private val clickListener: MessageListener) : ListAdapter<MessageModel, RecyclerView.ViewHolder>(MessageDiffItemCallback()) {

    /**
     * Read by getItemCount and getItemViewType, and changed only inside the posted block in
     * setLoading, so the item count and the notifications stay in step.
     */
    private var isLoading = false
    /**
     * Assigned from outside once the selection tracker is built; while it is null, every row binds
     * as unselected.
     */
    var tracker: SelectionTracker<MessageModel>? = null

    fun setLoading(loading: Boolean) {
        // isLoading is read here before the post, so this check sees the state at call time. For
        // example, with an empty list and isLoading false, a call with true does nothing; with
        // isLoading true, a call with false still posts the removal.
        if (currentList.size > 0 || (isLoading && !loading))
            // The flag change and notify are posted together so getItemCount never disagrees with
            // the last notification; with an empty list no spinner row is ever added, but one left
            // from before the list was cleared is removed.
            Handler(Looper.getMainLooper()).post {
                isLoading = loading
                if(loading)
                    // The spinner row sits at index currentList.size, just after the last message.
                    notifyItemInserted(currentList.size)
                else
                    notifyItemRemoved(currentList.size)
            }
    }

    fun appendList(list: List<MessageModel>?) {
        // Merging through a set drops an incoming message equal to one already shown, and order
        // does not matter because submitList sorts again. A null list just resubmits the current
        // items.
        val messageSet = currentList.toMutableSet()
        messageSet.addAll((list ?: emptySet()))
        submitList(messageSet.toMutableList())
    }

    fun clearList() {
        // Null empties the message list; a spinner row that is showing stays until
        // setLoading(false).
        submitList(null)
    }

    override fun getItemCount() =
        if(isLoading) currentList.size + 1 // +1 for spinner
        else currentList.size

    override fun getItemId(position: Int): Long {
       return  getItem(position)?.id ?: 0
    }

    override fun getItemViewType(position: Int) =
        if (isLoading && position == currentList.size) 1 // ProgressBar
        else 0 // Message

    /**
     * Matches by MessageModel equality, not by id, and returns -1 when the message is absent; the
     * key provider passes that -1 on to the selection library.
     */
    fun getPosition(messageModel: MessageModel) = currentList.indexOf(messageModel)

    fun removeItem(model: MessageModel?) {
        if (model!= null) {
            val position = getPosition(model)
            if (position != -1) {
                // currentList is read-only, so the code edits a copy and resubmits it, letting
                // DiffUtil animate only the removed row.
                val list = currentList.toMutableList()
                list.removeAt(position)
                submitList(list)
            }
        }
    }

    override fun submitList(list: List<MessageModel>?) {
        // The copy keeps the caller's list from being reordered. Because every other list change
        // in this class ends here, the items are always in descending timeReceived_LCL order.
        val mutableList = list?.toMutableList()

        // Sort newest first
        if (mutableList?.size ?: 0 > 1)
            // For example, messages received at 9:00 and 10:15 are shown as 10:15 and then 9:00.
            mutableList?.sortByDescending { it.timeReceived_LCL }

        super.submitList(mutableList)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MessageViewHolder) {
            val item = getItem(position)
            if (item != null)
                holder.bind(
                    item,
                    tracker?.isSelected(item) ?: false,
                    clickListener
                )
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Only the first payload is checked. When it is a status, just the icon and typefaces are
        // redrawn, without rebinding the text or the click listener; any other case falls back to
        // the full bind.
        if (holder is MessageViewHolder && payloads.isNotEmpty() && payloads[0] is MessageStatusModel)
            holder.bindMessageStatus(
                payloads[0] as MessageStatusModel,
                tracker?.isSelected(getItem(position)) ?: false
            )
        else
            super.onBindViewHolder(holder, position, payloads)
    }

    /**
     * Type 1 comes from getItemViewType for the spinner position; every other type builds a
     * message row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        if (viewType == 1) ProgressBarViewHolder.from(parent) else MessageViewHolder.from(parent)

    class MessageViewHolder(private val view: View) : RecyclerView.ViewHolder(view){

        // Kept for getItemDetails, so the selection library gets the key of whatever this holder
        // last bound; it is null until the first bind.
        private var messageModel: MessageModel? = null

        fun bind(messageModel: MessageModel, selected: Boolean, clickListener: MessageListener) {
            this.messageModel = messageModel

            // PRIORITY and STAT each get their own background; any other priority uses the normal
            // one.
            val bkgResource = when (messageModel.priority) {
                MessagePriorityModel.PRIORITY -> drawable.background_message_priority
                MessagePriorityModel.STAT -> drawable.background_message_stat
                else -> drawable.background_message_normal
            }
            view.findViewById<RelativeLayout>(R.id.layoutMessage)
                .setBackgroundResource(bkgResource)
            view.findViewById<TextView>(R.id.textViewFormattedMessageText)
                .text = messageModel.formattedMessageText
            view.findViewById<TextView>(R.id.textViewSenderContact)
                .text = messageModel.senderContact
            view.findViewById<TextView>(R.id.textViewName).text = messageModel.senderName
            view.findViewById<TextView>(R.id.textViewTimeReceived)
                .text = messageModel.timeReceived_LCL.format(DateTimeFormatter.ofPattern("M/dd/yyyy h:mm a"))
            // Runs on every bind, so a recycled holder does not keep the icon or bold typeface of
            // its previous message.
            bindMessageStatus(messageModel.status, selected)
            // Sets the row's activated state so its view state reflects selection along with the
            // check icon.
            view.isActivated = selected
            // The listener receives the model captured at bind time.
            view.setOnClickListener{clickListener.onClick(messageModel) }
        }

        fun bindMessageStatus(
            status: MessageStatusModel,
            selected: Boolean
        ) {
            // Status
            val iconResource =when  {
                // Selection wins over status: a selected CHASED message shows the check icon, not
                // the new-message icon.
                selected -> drawable.ic_check_circle
                status == MessageStatusModel.CHASED -> drawable.new_message
                else -> drawable.open_message
            }
            view.findViewById<ImageView>(R.id.imageViewStatus).setImageResource(iconResource)

            // Only the sender, name and time views change typeface; the message text is left as it
            // is.
            val textViews = listOf(
                view.findViewById<TextView>(R.id.textViewSenderContact),
                view.findViewById<TextView>(R.id.textViewName),
                view.findViewById<TextView>(R.id.textViewTimeReceived)
            )
            var typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            if (status == MessageStatusModel.CHASED)
                // CHASED rows get bold text; any other status goes back to the default normal
                // face.
                typeface = Typeface.create("sans-serif-light", Typeface.BOLD)
            textViews.forEach { it.typeface = typeface }
        }

        // Returns MessageModel info about the item in the RecyclerView that this ViewHolder is using
        fun getItemDetails() = object : ItemDetailsLookup.ItemDetails<MessageModel>() {
            // This can be RecyclerView.NO_POSITION while the holder is between layouts.
            override fun getPosition(): Int = adapterPosition
            override fun getSelectionKey(): MessageModel? = messageModel
        }

        companion object{

            fun from(parent: ViewGroup): MessageViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(
                    layout.adapter_message,
                    parent,
                    false
                )
                return MessageViewHolder(view)
            }
        }
    }

    // Spinner row shown at the end of the list while loading
    class ProgressBarViewHolder(view: View) : RecyclerView.ViewHolder(view){
        companion object {

            fun from(parent: ViewGroup): ProgressBarViewHolder {
                val layoutInflater = LayoutInflater.from(parent.context)
               return ProgressBarViewHolder(layoutInflater.inflate(layout.adapter_progress_bar, parent, false))
            }
        }
    }

    // Connects the selection library to the adapter
    class MessageKeyProvider(private val adapter: MessageAdapter) : ItemKeyProvider<MessageModel>(ItemKeyProvider.SCOPE_MAPPED) {
        /**
         * SCOPE_MAPPED lets the library ask for keys and positions of rows that are off screen,
         * which this answers from the full list.
         */
        override fun getKey(position: Int): MessageModel?{
            return adapter.getItem(position)
        }
        override fun getPosition(key: MessageModel): Int {
            // Returns -1 for a key that is no longer in the list, for example after removeItem.
            return adapter.getPosition(key)
        }
    }

    // Compares two MessageModel instances to determine if they are the same/different.
    class MessageDiffItemCallback : DiffUtil.ItemCallback<MessageModel>() {

        override fun areItemsTheSame(
            oldMessage: MessageModel,
            newMessage: MessageModel
        ): Boolean {
            // Rows are matched by id, so an edited message keeps its row and is only rebound.
            return oldMessage.id == newMessage.id

        }

        override fun areContentsTheSame(
            oldMessage: MessageModel,
            newMessage: MessageModel
        ): Boolean {
                // Status is compared in addition to full equality, so a change in status always
                // counts as changed content.
                return (
                    oldMessage == newMessage &&
                        oldMessage.status == newMessage.status
                    )
        }
    }
}
