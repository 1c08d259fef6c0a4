/*
 * Finds the message row under a touch point for the selection library and returns that row's
 * details from its view holder.
 */
package com.garvavo.ui.main.messages

import android.view.MotionEvent

import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView

import com.garvavo.data.model.MessageModel

class MessageDetailsLookup(private val recyclerView: RecyclerView): ItemDetailsLookup<MessageModel>() {
    override fun getItemDetails(event: MotionEvent): ItemDetails<MessageModel>? {
        recyclerView.findChildViewUnder(
            event.x,
            event.y
        )?.let {
            // Touches on the spinner row or on empty space give null, so they never start or
            // change a selection.
            return (recyclerView.getChildViewHolder(it) as? MessageAdapter.MessageViewHolder)?.getItemDetails()
        }
        return null
    }
}
