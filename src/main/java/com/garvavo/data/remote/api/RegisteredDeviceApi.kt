/*
 * Declares a Retrofit suspend POST that sends a RegisteredDeviceModel as the request body and
 * expects no response body.
 */
package com.garvavo.data.remote.api

import com.garvavo.data.model.RegisteredDeviceModel
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface RegisteredDeviceApi {
    @POST("RegisteredDevices") // register this device with the server
    suspend fun registerDevice(@Body registeredDevice: RegisteredDeviceModel): Response<Void>
}
