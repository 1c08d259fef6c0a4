package com.garvavo.ui.main.messages

import com.garvavo.data.model.MessageModel

// Listens for messages to be clicked on
class MessageListener (
    private val clickListener: (message: MessageModel) -> Unit
){
    /**
     * Forwards the tapped message to the lambda given by the owner.
     */
    fun onClick(messageModel: MessageModel) = clickListener(messageModel)
}
