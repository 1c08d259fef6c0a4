/*
 * Declares a Retrofit suspend GET on SentMsgs that looks up one sent message by its msgid query
 * parameter.
 */
package com.garvavo.data.remote.api

import com.garvavo.data.model.SentMessageModel
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface SentMessageApi {
    @GET("SentMsgs") // get sent message by ID
    suspend fun getSentMessageById(@Query("msgid") id: Long): Response<SentMessageModel>
}
