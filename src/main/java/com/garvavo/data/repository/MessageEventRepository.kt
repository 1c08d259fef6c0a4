/*
 * Loads the events of one message as a Flow of ApiData states, choosing the query key by whether
 * the message was sent or received. The request runs on the IO dispatcher, and exceptions become a
 * generic failure.
 */
package com.garvavo.data.repository

import com.mytelemed.android.R
import com.garvavo.data.model.MessageEventModel
import com.garvavo.data.remote.ApiService
import com.garvavo.data.remote.api.MessageEventApi
import com.garvavo.data.remote.response.ApiData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

object MessageEventRepository {
    private val api: MessageEventApi = ApiService.createService(MessageEventApi::class.java)

    // observable; a sent message is addressed by its message ID, a received one by its delivery ID
    suspend fun fetch(id: Long, isSentMessage: Boolean): Flow<ApiData<List<MessageEventModel>>> = flow<ApiData<List<MessageEventModel>>> {
        emit(ApiData.loading())

        // The map has a single entry: fetch(42, true) sends mid=42, and fetch(42, false) sends
        // mdid=42.
        val response = api.getMessageEvents(mapOf((if (isSentMessage) "mid" else "mdid") to id))
        if (response.isSuccessful) {
            // A missing body becomes an empty list.
            emit(ApiData.success(response.body() ?: emptyList()))
        } else {
            if (response.code() == 401) emit(ApiData.unauthorized(response))
            else emit(ApiData.error(response))
        }
    }
        .catch { emit(ApiData.error(R.string.error_message_api_failure)) }
        .flowOn(Dispatchers.IO)
}
