/*
 * Fetches one sent message and reports it as a flow of ApiData states: loading first, then
 * success, unauthorized or error.
 */
package com.garvavo.data.repository

import com.mytelemed.android.R
import com.garvavo.data.model.MessageInterface
import com.garvavo.data.remote.ApiService
import com.garvavo.data.remote.api.SentMessageApi
import com.garvavo.data.remote.response.ApiData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

object SentMessageRepository {
    /**
     * Created once, when the object is first used, and shared by every call.
     */
    private val api: SentMessageApi = ApiService.createService(SentMessageApi::class.java)

    suspend fun fetchById(messageID: Long): Flow<ApiData<MessageInterface>> {
        return flow<ApiData<MessageInterface>> {
            emit(ApiData.loading())
            val response = api.getSentMessageById(messageID)
            // A success status with a null body is not treated as success; a 200 with no body
            // falls through to the error branch.
            if (response.isSuccessful && response.body() != null) {
                emit(ApiData.success(response.body()))
            } else if (response.code() == 401) {
                emit(ApiData.unauthorized(response))
            } else {
                emit(ApiData.error(response))
            }
        }.catch {
            emit(ApiData.error(R.string.error_message_api_failure))
        }.flowOn(Dispatchers.IO)
    }
}
