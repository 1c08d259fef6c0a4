/*
 * Declares one Retrofit suspend call that fetches the account list with a GET on Accounts.
 */
package com.garvavo.data.remote.api

import com.garvavo.data.model.AccountInterface
import retrofit2.Response
import retrofit2.http.GET

interface AccountApi {
    @GET("Accounts")    // fetch accounts for current user
    suspend fun getAccounts(): Response<List<AccountInterface>>
}
