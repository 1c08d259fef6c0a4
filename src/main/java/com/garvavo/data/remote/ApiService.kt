/*
 * Builds Retrofit service implementations for the main API, with one shared Gson setup and one
 * shared OkHttp client. Requests pass through the token interceptor, then the JSON header
 * interceptor, then logging, in that order. When a response demands authentication, the
 * authenticator, built on the same AuthenticationModel instance as the interceptor, can supply a
 * retried request. Gson uses upper camel case field names and skips static, transient and volatile
 * fields. It has adapters for the date-time types, message priority and status, and maps
 * AccountInterface to AccountModel.
 */
package com.garvavo.data.remote

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.garvavo.BuildConfig
import com.garvavo.config.Constants
import com.garvavo.data.model.AccountInterface
import com.garvavo.data.model.AccountModel
import com.garvavo.data.model.AuthenticationModel
import com.garvavo.data.model.MessagePriorityModel
import com.garvavo.data.model.MessageStatusModel
import com.garvavo.data.remote.request.AuthorizationTokenInterceptor
import com.garvavo.data.remote.request.JsonHeaderInterceptor
import com.garvavo.data.remote.response.AuthorizationTokenAuthenticator
import com.garvavo.data.remote.response.serializer.InterfaceSerializer
import com.garvavo.data.remote.response.serializer.LocalDateTimeSerializer
import com.garvavo.data.remote.response.serializer.MessagePrioritySerializer
import com.garvavo.data.remote.response.serializer.MessageStatusSerializer
import com.garvavo.data.remote.response.serializer.ZonedDateTimeSerializer
import java.lang.reflect.Modifier
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZonedDateTime
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiService {

    private val authenticationModel: AuthenticationModel = AuthenticationModel.getInstance()
    private val gson: Gson = GsonBuilder()
        .excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT, Modifier.VOLATILE)
        .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
        .registerTypeAdapter(LocalDateTime::class.java, LocalDateTimeSerializer())
        .registerTypeAdapter(ZonedDateTime::class.java, ZonedDateTimeSerializer())
        .registerTypeAdapter(MessagePriorityModel::class.java, MessagePrioritySerializer())
        .registerTypeAdapter(MessageStatusModel::class.java, MessageStatusSerializer())
        .registerTypeAdapter(
            AccountInterface::class.java,
            InterfaceSerializer.interfaceSerializer(AccountModel::class.java)
        )
        .create()
    /**
     * OkHttp calls this authenticator on 401 responses, after the interceptors have already
     * attached the current token.
     */
    private val authorizationTokenAuthenticator: AuthorizationTokenAuthenticator =
        AuthorizationTokenAuthenticator(authenticationModel)
    private val authorizationTokenInterceptor: AuthorizationTokenInterceptor =
        AuthorizationTokenInterceptor(authenticationModel)
    private val jsonHeaderInterceptor: JsonHeaderInterceptor = JsonHeaderInterceptor()

    // Full request/response logging only in debug builds, since it includes authorization tokens
    private val loggingInterceptor: HttpLoggingInterceptor = HttpLoggingInterceptor().apply {
        level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
    }
    private val httpClient = OkHttpClient.Builder()
        .addInterceptor(authorizationTokenInterceptor)
        .addInterceptor(jsonHeaderInterceptor)
        .addInterceptor(loggingInterceptor)
        .authenticator(authorizationTokenAuthenticator)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private val retrofit = Retrofit.Builder()
        .baseUrl(Constants.API_BASE_URL + "/")
        .addConverterFactory(GsonConverterFactory.create(gson))

    fun <S> createService(serviceClass: Class<S>): S {
        // Every call sets the same client on the shared builder and builds a fresh Retrofit, so
        // services share interceptors and connection pool but not a Retrofit instance.
        return retrofit.client(httpClient).build().create(serviceClass)
    }
}
