/*
 * Maps a touch on the conversation list to the selection details of the row under it, through that
 * row's view holder.
 */
package com.garvavo.ui.main.chat_messages

import android.view.MotionEvent

import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView

import com.garvavo.data.model.ChatMessageModel

class ChatConversationDetailsLookup(private val recyclerView: RecyclerView): ItemDetailsLookup<ChatMessageModel>() {
    override fun getItemDetails(event: MotionEvent): ItemDetails<ChatMessageModel>? {
        // Touches outside any row return null so the selection library ignores them.
        recyclerView.findChildViewUnder(
            event.x,
            event.y
        )?.let {
            // A holder of any other type yields null, like a touch outside a row.
            return (recyclerView.getChildViewHolder(it) as? ChatConversationAdapter.ChatConversationViewHolder)?.getItemDetails()
        }
        return null
    }
}
