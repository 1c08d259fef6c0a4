/*
 * Wraps the chat conversation endpoints in flows that emit a loading state and then one result
 * state, mapping HTTP outcomes to ApiData variants on the IO dispatcher. The fetch method sends a
 * single list request. The deleteMultiple method sends one delete request per conversation at the
 * same time and folds all the responses into one outcome. Any exception thrown while collecting
 * becomes an error carrying a string resource.
 */
package com.garvavo.data.repository

import com.mytelemed.android.R
import com.garvavo.data.model.ChatMessageModel
import com.garvavo.data.remote.ApiService
import com.garvavo.data.remote.api.ChatMessageApi
import com.garvavo.data.remote.response.ApiData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import retrofit2.Response

object ChatMessageRepository {

    private val api = ApiService.createService(ChatMessageApi::class.java)

    suspend fun deleteMultiple(chatConversations: List<ChatMessageModel>): Flow<ApiData<List<ChatMessageModel>>> {
        // Holds the conversations whose delete succeeded, so a non-401 failure can still report
        // partial progress to the caller.
        val successfulChatConversations = ArrayList<ChatMessageModel>()

        var unauthorizedResponse: Response<Void>? = null
        var errorResponse: Response<Void>? = null

        return flow<ApiData<List<ChatMessageModel>>> {
            emit(ApiData.loading())

            coroutineScope {
                // All deletes start together, and awaitAll returns the pairs in input order;
                // inside coroutineScope, an exception from one request cancels the others and
                // reaches catch.
                chatConversations.map { chatConversation ->
                    async {
                        Pair(chatConversation, api.deleteChatConversation(chatConversation.id))
                    }
                }.awaitAll().forEach { (chatConversation, response) ->
                    if (response.isSuccessful) {
                        successfulChatConversations.add(chatConversation)
                    } else {
                        if (response.code() == 401) {
                            // With several 401 responses, the last one in input order is kept; the
                            // same holds for other failures.
                            unauthorizedResponse = response
                        } else {
                            errorResponse = response
                        }
                    }
                }

                // An unauthorized response takes precedence over any other failure
                unauthorizedResponse?.let {
                    emit(ApiData.unauthorized(it))
                } ?: errorResponse?.let {
                    // For example, deleting A, B and C where B returns 500 emits an error with B's
                    // response and the list [A, C].
                    emit(ApiData.error(it, successfulChatConversations))
                } ?: emit(ApiData.success(successfulChatConversations))
            }
        }.catch {
            emit(ApiData.error(R.string.error_message_api_failure))
        }.flowOn(Dispatchers.IO)
    }

    suspend fun fetch(): Flow<ApiData<List<ChatMessageModel>>> = flow<ApiData<List<ChatMessageModel>>> {
        emit(ApiData.loading())
        val response = api.getChatConversations()

        if (response.isSuccessful) {
            // A null body yields an empty list rather than a failure.
            emit(ApiData.success(ArrayList(response.body().orEmpty())))
        } else if (response.code() == 401) {
            emit(ApiData.unauthorized(response))
        } else {
            emit(ApiData.error(response))
        }
    }.catch {
        emit(ApiData.error(R.string.error_message_api_failure))
    }.flowOn(Dispatchers.IO)
}
