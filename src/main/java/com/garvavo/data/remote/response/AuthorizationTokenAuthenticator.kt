/*
 * Answers OkHttp authentication challenges by refreshing the tokens held in a shared
 * AuthenticationModel and retrying the request with a new bearer header. All work runs under
 * AuthenticationRepository's shared lock, so when several requests fail at once only one refresh
 * runs and the others reuse the updated token.
 */
package com.garvavo.data.remote.response

import android.util.Log
import com.garvavo.data.model.AuthenticationModel
import com.garvavo.data.remote.AuthService
import com.garvavo.data.remote.api.AuthenticationApi
import com.garvavo.data.repository.AuthenticationRepository
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class AuthorizationTokenAuthenticator(private val authenticationModel: AuthenticationModel) : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {
        // Captures the token this request actually sent, before the lock is taken, so it can be
        // compared with the current token.
        val responseAccessToken = response.request().header("Authorization")?.replace("Bearer ", "")

        synchronized(AuthenticationRepository.sharedLock) {
            Log.d("MyGarvaVo", "*** Refresh Unauthorized Tokens ***")

            // Returning null makes OkHttp stop and deliver the failed response.
            if (!authenticationModel.hasRefreshToken() || !authenticationModel.hasAccessToken()) return null

            if (responseAccessToken == authenticationModel.accessToken) {
                // Runs synchronously on the calling thread while the lock is held, so other
                // requests wait for the result.
                val refreshTokenCall = AuthService.createService(AuthenticationApi::class.java).refreshTokens(authenticationModel)
                val refreshedTokens = refreshTokenCall.execute().body()

                if (refreshedTokens != null) {
                    if (refreshedTokens.hasAccessToken()) {
                        Log.d("MyGarvaVo", "*** Save New Access Token ***")
                        this.authenticationModel.accessToken = refreshedTokens.accessToken // store access token locally
                        this.authenticationModel.refreshToken = refreshedTokens.refreshToken    // store refresh token locally
                        return response.request().newBuilder().header("Authorization", "Bearer ${refreshedTokens.accessToken}").build() // try again with new access token
                    }
                }

                // A failed or empty refresh clears both tokens, so later challenges stop at the
                // check above.
                this.authenticationModel.accessToken = null
                this.authenticationModel.refreshToken = null
                return null
            } else {
                Log.d("MyGarvaVo", "*** Tokens Already Refreshed By Another Request ***")
                return response.request().newBuilder().header("Authorization", "Bearer ${authenticationModel.accessToken}").build()
            }
        }
    }
}
