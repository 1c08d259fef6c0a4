package com.garvavo.data.remote.api

import com.garvavo.data.model.MessageModel
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface MessageApi {
    /**
     * Pages hold 25 items; Retrofit appends the page number to the fixed query string.
     */
    @GET("Messages?ipp=25")  // fetch messages for current user
    suspend fun getMessages(@Query("pn") pageNumber: Int): Response<List<MessageModel>>

    /**
     * Null dates or account ID are left out of the query by Retrofit, so the server receives no
     * filter for them.
     */
    @GET("Messages?state=archive&ipp=25")  // fetch archived messages for current user
    suspend fun getArchivedMessages(
            @Query("pn") pageNumber: Int,
            @Query("start_utc") startDate: String?,
            @Query("end_utc") endDate: String?,
            @Query("acctID") acctId: Long?
    ): Response<List<MessageModel>>

    @GET("Messages")    // get message with specified ID
    suspend fun getMessageById(@Query("mdid") id: Long): Response<MessageModel>

    /**
     * The method string is passed through unchanged as the requested state change.
     */
    @POST("Messages")   // change message state
    suspend fun changeMessageState(@Query("mdid") id: Long, @Query("method") method: String): Response<Void>
}
