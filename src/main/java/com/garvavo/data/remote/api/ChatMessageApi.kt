package com.garvavo.data.remote.api

import com.garvavo.data.model.ChatMessageModel
import retrofit2.Response
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Chat endpoints; a conversation is addressed through the ID of any one of its messages.
 */
interface ChatMessageApi {
    @GET("ChatMessages") // fetch chat message conversations for current user
    suspend fun getChatConversations(): Response<List<ChatMessageModel>>

    /**
     * Removes the whole conversation at the server, not just the given message.
     */
    @DELETE("ChatMessages?entireConvo=true") // deletes all chat messages in the conversation related to the chat message id at the server
    suspend fun deleteChatConversation(@Query("chatMsgID") chatMsgID: Long): Response<Void>
}
