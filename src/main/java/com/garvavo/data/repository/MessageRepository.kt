/*
 * Wraps the message endpoints of MessageApi as cold Flows of ApiData. Each flow emits loading,
 * sends its request on the IO dispatcher, then maps the response to success, unauthorized (HTTP
 * 401) or error. A thrown exception becomes an error carrying a string resource. Nothing is sent
 * until a flow is collected, and each new collection sends the requests again. archiveMultiple
 * sends its requests concurrently and merges their results into one emission.
 */
package com.garvavo.data.repository

import android.util.Log
import com.mytelemed.android.R
import com.garvavo.data.model.MessageInterface
import com.garvavo.data.model.MessageModel
import com.garvavo.data.remote.ApiService
import com.garvavo.data.remote.api.MessageApi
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

object MessageRepository {

    /**
     * Created on first access to the object and shared by every flow below.
     */
    private val api: MessageApi = ApiService.createService(MessageApi::class.java)

    // observable
    suspend fun fetch(page: Int): Flow<ApiData<List<MessageModel>>> = flow<ApiData<List<MessageModel>>> {
        emit(ApiData.loading())

        val response = api.getMessages(page)
        if (response.isSuccessful) {
            // A null body becomes an empty list, copied into a new ArrayList.
            emit(ApiData.success(ArrayList(response.body() ?: emptyList())))
        } else {
            // 401 is split out from other failures so callers can handle an expired session
            // separately.
            if (response.code() == 401) emit(ApiData.unauthorized(response))
            else emit(ApiData.error(response))
        }
    }
        .catch {
            // Exceptions thrown upstream, such as network failures, end up here and emit a
            // resource id instead of a response.
            emit(ApiData.error(R.string.error_message_api_failure))
        }
        .flowOn(Dispatchers.IO)

    // observable
    suspend fun fetchArchived(
        page: Int,
        startDate: String?,
        endDate: String?,
        accountID: Long?
    ): Flow<ApiData<List<MessageModel>>> = flow<ApiData<List<MessageModel>>> {
        emit(ApiData.loading())

        val response = api.getArchivedMessages(page, startDate, endDate, accountID)

        Log.d("TAGRESPONSE", "fetchArchived: $response")

        if (response.isSuccessful) {
            emit(ApiData.success(ArrayList(response.body() ?: emptyList())))
        } else {
            if (response.code() == 401) emit(ApiData.unauthorized(response))
            else emit(ApiData.error(response))
        }
    }
        .catch {
            emit(ApiData.error(R.string.error_message_api_failure))
        }
        .flowOn(Dispatchers.IO)


    // observable
    suspend fun archive(msg: MessageModel): Flow<ApiData<MessageModel>> = changeStatus(msg, "archive")

    suspend fun archiveMultiple(messages: List<MessageModel>): Flow<ApiData<List<MessageModel>>> {
        return flow<ApiData<List<MessageModel>>> {
            // Each collection of the flow gets its own list and responses.
            val messagesSuccess = ArrayList<MessageModel>()
            var responseUnauthorized: Response<Void>? = null
            var responseError: Response<Void>? = null
            emit(ApiData.loading())

            // coroutineScope waits for every async request. If one throws, its siblings are
            // cancelled and the exception reaches catch, so partial successes are not reported.
            coroutineScope {
                val responses = messages.map { message ->
                    async { message to api.changeMessageState(message.id, "archive") }
                }.awaitAll()

                // Example: three messages return 200, 500 and 401. One message is kept,
                // responseError and responseUnauthorized are both set, and unauthorized is
                // emitted. If several calls fail, the one latest in list order is kept.
                responses.forEach { (message, response) ->
                    if (response.isSuccessful) {
                        messagesSuccess.add(message)
                    } else {
                        if (response.code() == 401) responseUnauthorized = response
                        else responseError = response
                    }
                }
                when {
                    // Unauthorized wins over other errors and carries no successful messages.
                    responseUnauthorized != null -> {
                        emit(ApiData.unauthorized(responseUnauthorized!!))
                    }
                    responseError != null -> {
                        // The error still carries the archived messages so the caller can update
                        // them.
                        emit(ApiData.error(responseError!!, data = messagesSuccess))
                    }
                    else -> {
                        // An empty input list sends no requests and emits success with an empty
                        // list.
                        emit(ApiData.success(messagesSuccess))
                    }
                }
            }

        }
            .catch { emit(ApiData.error(R.string.error_message_api_failure)) }
            .flowOn(Dispatchers.IO)
    }

    // observable
    suspend fun changeStatus(msg: MessageModel, status: String): Flow<ApiData<MessageModel>> = flow<ApiData<MessageModel>> {
        emit(ApiData.loading())

        val response = api.changeMessageState(msg.id, status)
        if (response.isSuccessful) {
            // Emits the message passed in, unchanged; nothing from the server body is used.
            emit(ApiData.success(msg))
        } else {
            if (response.code() == 401) emit(ApiData.unauthorized(response))
            else emit(ApiData.error(response))
        }
    }
        .catch {
            emit(ApiData.error(R.string.error_message_api_failure))
        }
        .flowOn(Dispatchers.IO)

    // observable
    suspend fun fetchById(messageDeliveryID: Long): Flow<ApiData<MessageInterface>> = flow<ApiData<MessageInterface>> {
        emit(ApiData.loading())

        val response = api.getMessageById(messageDeliveryID)
        // A successful response with a null body falls through to error, since its code is not
        // 401.
        if (response.isSuccessful && response.body() != null) {
            emit(ApiData.success(response.body()))
        } else {
            if (response.code() == 401) emit(ApiData.unauthorized(response))
            else emit(ApiData.error(response))
        }
    }
        .catch {
            emit(ApiData.error(R.string.error_message_api_failure))
        }
        .flowOn(Dispatchers.IO)
}
