package com.garvavo.data.remote.api

import retrofit2.Response
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Recording is always disabled through the fixed query in the path; callers cannot override it.
 */
interface CallApi {
    @POST("Calls?recordCall=false")  // initiate phone call to the sender of the specified message
    suspend fun callMessageSender(@Query("mdid") id: Long, @Query("userNumber") number: String): Response<Void>
}
