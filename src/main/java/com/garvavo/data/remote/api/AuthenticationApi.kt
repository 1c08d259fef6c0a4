/*
 * Declares a Retrofit PUT to AuthN that returns a Call, so callers such as an OkHttp authenticator
 * can execute it synchronously.
 */
package com.garvavo.data.remote.api

import com.garvavo.data.model.AuthenticationModel
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.PUT

interface AuthenticationApi {
    @PUT("AuthN") // refresh authentication tokens
    fun refreshTokens(@Body authenticationModel: AuthenticationModel): Call<AuthenticationModel>
}
