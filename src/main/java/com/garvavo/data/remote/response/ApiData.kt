/*
 * Wraps a network result as a status plus optional data, error and error resource, with companion
 * factories for each status. The error factories read a Retrofit error body as JSON and fall back
 * to an HttpException when it cannot be parsed.
 */
package com.garvavo.data.remote.response

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import retrofit2.HttpException
import retrofit2.Response
import java.io.Reader

data class ApiData<T>(val status: ApiStatus, val data: T?, val error: Throwable?, val errorResource: Int?) {

    enum class ApiStatus { ERROR, LOADING, SUCCESS, UNAUTHORIZED }

    companion object {
        fun <S, T> error(response: Response<S>): ApiData<T> {
            return error(response, null)
        }

        fun <S, T> error(response: Response<S>, data: T?): ApiData<T> {
            val error = parseError(response.errorBody()?.charStream())
            return if (error != null) {
                // A parsed body with no Message still takes this branch, giving an Exception whose
                // message is null.
                ApiData(ApiStatus.ERROR, data, Exception(error.message), null)
            } else ApiData(ApiStatus.ERROR, data, HttpException(response), null)
        }

        fun <T> loading() = ApiData<T>(ApiStatus.LOADING, null, null, null)
        fun <S, T> unauthorized(response: Response<S>) = ApiData<T>(ApiStatus.UNAUTHORIZED, null, HttpException(response), null)
        fun <T> success() = ApiData<T>(ApiStatus.SUCCESS, null, null, null)
        fun <T> success(data: T?) = ApiData(ApiStatus.SUCCESS, data, null, null)
        /**
         * This error comes from an int resource rather than a response, so both error and data
         * stay null.
         */
        fun <T> error(resource: Int) = ApiData<T>(ApiStatus.ERROR, null, null, resource)

        // Returns null when the error body is missing or cannot be parsed
        private fun parseError(charStream: Reader?): ApiError? {
            // UPPER_CAMEL_CASE maps the JSON keys Message and Type onto the message and type
            // fields.
            val gson: Gson = GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                .create()
            return try {
                gson.fromJson(charStream, ApiError::class.java)
            } catch (exception: Exception) {
                null
            }
        }
    }
}
