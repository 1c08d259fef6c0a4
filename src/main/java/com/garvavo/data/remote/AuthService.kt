/*
 * Builds Retrofit services against the authentication server's api path, with a lighter setup than
 * ApiService. It has no token interceptor and no authenticator. Gson is left at its defaults apart
 * from upper camel case naming, and read and write timeouts are both 20 seconds.
 */
package com.garvavo.data.remote

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.garvavo.BuildConfig
import com.garvavo.config.Constants
import com.garvavo.data.remote.request.JsonHeaderInterceptor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object AuthService {

    private val gson: Gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
        .create()
    private val jsonHeaderInterceptor: JsonHeaderInterceptor = JsonHeaderInterceptor()
    // Full request/response logging only in debug builds, since bodies carry credentials
    private val loggingInterceptor: HttpLoggingInterceptor = HttpLoggingInterceptor().apply {
        level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
    }
    private val httpClient = OkHttpClient.Builder()
        .addInterceptor(jsonHeaderInterceptor)
        .addInterceptor(loggingInterceptor)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    private val retrofit = Retrofit.Builder()
        .baseUrl(Constants.AUTHENTICATION_BASE_URL + "/api/")
        .addConverterFactory(GsonConverterFactory.create(gson))

    fun <S> createService(serviceClass: Class<S>): S {
        // As in ApiService, each call builds a new Retrofit from the shared builder and client.
        return retrofit.client(httpClient).build().create(serviceClass)
    }
}
