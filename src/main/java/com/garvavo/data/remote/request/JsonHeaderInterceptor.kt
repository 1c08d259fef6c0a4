/*
 * Rewrites each request passing through the OkHttp chain so that it carries JSON headers, then
 * hands it on down the chain.
 */
package com.garvavo.data.remote.request

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Every request asks for and sends JSON.
 */
class JsonHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .build()
        return chain.proceed(request)
    }
}
