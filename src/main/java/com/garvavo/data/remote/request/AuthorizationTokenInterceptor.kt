package com.garvavo.data.remote.request

import com.garvavo.data.model.AuthenticationModel
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Attaches the current access token as "Bearer <token>", read at send time so a refreshed token is
 * used by later requests.
 */
class AuthorizationTokenInterceptor(private val authenticationModel: AuthenticationModel) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any Authorization header the caller set, so each request carries one,
        // built from the token held at this moment.
        val request = chain.request().newBuilder()
            .header("Authorization", "Bearer ${authenticationModel.accessToken}")
            .build()
        return chain.proceed(request)
    }
}
