package com.garvavo.ui.main.chat_messages

import com.garvavo.data.model.ChatMessageModel

// Listens for chat conversations to be clicked on
class ChatConversationListener (
    private val clickListener: (chatConversation: ChatMessageModel) -> Unit
){
    /**
     * Forwards the tapped conversation to the lambda given by the owner.
     */
    fun onClick(chatMessageModel: ChatMessageModel) = clickListener(chatMessageModel)
}
