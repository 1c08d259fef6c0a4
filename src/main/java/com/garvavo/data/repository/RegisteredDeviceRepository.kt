/*
 * Registers the device with the server as a Flow of ApiData states: loading first, then success,
 * unauthorized on a 401 or error. The call runs on the IO dispatcher, and exceptions are caught as
 * a generic failure.
 */
package com.garvavo.data.repository

import com.mytelemed.android.R
import com.garvavo.data.model.RegisteredDeviceModel
import com.garvavo.data.remote.ApiService
import com.garvavo.data.remote.api.RegisteredDeviceApi
import com.garvavo.data.remote.response.ApiData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

object RegisteredDeviceRepository {
    private val api: RegisteredDeviceApi = ApiService.createService(RegisteredDeviceApi::class.java)

    // observable; the number is stored on the device before it is sent with the registration
    suspend fun registerDevice(registeredDevice: RegisteredDeviceModel, telephoneNumber: String): Flow<ApiData<Void>> = flow<ApiData<Void>> {
        emit(ApiData.loading())

        // The number is written into the caller's model itself, so that object keeps it whether or
        // not the request succeeds. This happens only when the flow is collected.
        registeredDevice.phoneNumber = telephoneNumber
        val response = api.registerDevice(registeredDevice)
        if (response.isSuccessful) {
            emit(ApiData.success())
        } else {
            if (response.code() == 401) emit(ApiData.unauthorized(response))
            else emit(ApiData.error(response))
        }
    }
        .catch { emit(ApiData.error(R.string.error_message_api_failure)) }
        .flowOn(Dispatchers.IO)
}
