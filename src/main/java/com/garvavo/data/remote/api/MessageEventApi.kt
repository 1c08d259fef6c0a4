/*
 * Declares a Retrofit suspend GET on MsgEvents.
 */
package com.garvavo.data.remote.api

import com.garvavo.data.model.MessageEventModel
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.QueryMap

interface MessageEventApi {
    /**
     * Each map entry becomes its own query parameter, so callers choose the names and Long values.
     */
    @GET("MsgEvents")   // fetch message events for specified ID
    suspend fun getMessageEvents(@QueryMap params: Map<String, Long>): Response<List<MessageEventModel>>
}
