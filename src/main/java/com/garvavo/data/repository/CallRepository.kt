/*
 * Asks the server to place a call for a message and reports the outcome as a Flow of ApiData
 * states: loading, then success, unauthorized on a 401 or error. Exceptions thrown upstream are
 * caught and emitted as a generic API failure.
 */
package com.garvavo.data.repository

import com.mytelemed.android.R
import com.garvavo.data.model.MessageInterface
import com.garvavo.data.model.RegisteredDeviceModel
import com.garvavo.data.remote.ApiService
import com.garvavo.data.remote.api.CallApi
import com.garvavo.data.remote.response.ApiData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

object CallRepository {
    private val api: CallApi = ApiService.createService(CallApi::class.java)

    // observable; the server calls the device's registered number and connects it to the sender
    suspend fun callMessageSender(message: MessageInterface, registeredDevice: RegisteredDeviceModel): Flow<ApiData<Void?>> = flow<ApiData<Void?>> {
        emit(ApiData.loading())

        // A device with no stored phone number sends an empty string rather than failing here.
        val response = api.callMessageSender(message.id, registeredDevice.phoneNumber ?: "")
        if (response.isSuccessful) {
            // Success carries no payload, matching the Void? type.
            emit(ApiData.success())
        } else {
            if (response.code() == 401) emit(ApiData.unauthorized(response))
            else emit(ApiData.error(response))
        }
    }
        .catch { emit(ApiData.error(R.string.error_message_api_failure)) }
        .flowOn(Dispatchers.IO)
}
