/*
 * Fetches the user's accounts as a cold Flow of ApiData states: loading first, then success with
 * the body, unauthorized on a 401 or error otherwise. The request runs on the IO dispatcher.
 */
package com.garvavo.data.repository

import com.mytelemed.android.R
import com.garvavo.data.model.AccountInterface
import com.garvavo.data.remote.ApiService
import com.garvavo.data.remote.api.AccountApi
import com.garvavo.data.remote.response.ApiData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

object AccountRepository {
    /**
     * The service is created once, when the object is first used.
     */
    private val api: AccountApi = ApiService.createService(AccountApi::class.java)

    // observable
    suspend fun fetch(): Flow<ApiData<List<AccountInterface>>> = flow<ApiData<List<AccountInterface>>> {
        emit(ApiData.loading())

        val response = api.getAccounts()
        if (response.isSuccessful) {
            // A successful response with no body becomes an empty list rather than null.
            emit(ApiData.success(response.body() ?: emptyList()))
        } else {
            if (response.code() == 401) emit(ApiData.unauthorized(response))
            else emit(ApiData.error(response))
        }
    }
        .catch { emit(ApiData.error(R.string.error_message_api_failure)) }
        .flowOn(Dispatchers.IO)
}
