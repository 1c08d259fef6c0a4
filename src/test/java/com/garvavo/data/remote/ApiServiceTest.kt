/*
 * Exercises the REST layer against the harness's stub server. MessageRepository and
 * AccountRepository flows are collected to the end, and RestWebService is called directly. Each
 * test signs in first, then changes server or token state through server.store() or
 * AuthenticationModel before the call, so the order matters: sign in, alter state, fetch. The
 * assertions check how server fields map to models, how an expired access token is refreshed or
 * cleared, and how an unreachable host is reported.
 */
package com.garvavo.data.remote

import com.garvavo.AppHarness
import com.garvavo.config.Constants
import com.garvavo.data.model.AuthenticationModel
import com.garvavo.data.model.MessagePriorityModel
import com.garvavo.data.model.MessageStatusModel
import com.garvavo.data.remote.response.ApiData
import com.garvavo.data.repository.AccountRepository
import com.garvavo.data.repository.MessageRepository
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiServiceTest : AppHarness() {

    @Test
    fun messagesReadTheServersTimesPrioritiesAndStates() = runBlocking {
        signIn("dreyes", "Lantern-Bay-42")

        // toList collects every emission of the flow, so the first element is the loading state
        // and the last is the final result.
        val results = MessageRepository.fetch(1).toList()

        assertEquals(ApiData.ApiStatus.LOADING, results.first().status)
        assertEquals(ApiData.ApiStatus.SUCCESS, results.last().status)
        val messages = results.last().data!!
        assertEquals(25, messages.size)
        for (message in messages) {
            val delivery = server.store().delivery(message.id)
            // Server priorities 2 to 4 index the array after 2 is subtracted: priority 3, for
            // example, gives index 1, PRIORITY. A value outside 2 to 4 would throw.
            val priority = arrayOf(MessagePriorityModel.NORMAL, MessagePriorityModel.PRIORITY, MessagePriorityModel.STAT)[delivery.message.priority - 2]
            assertEquals(priority, message.priority)
            assertEquals(MessageStatusModel.valueOf(delivery.state), message.status)
            // The local time is the UTC time shifted by the user's offset (-6 h)
            assertEquals(delivery.received.minusHours(6).withNano(0), java.time.LocalDateTime.parse(message.timeReceived_LCL.toString()))
        }
    }

    @Test
    fun a401RefreshesTheTokensAndRetries() = runBlocking {
        signIn("dreyes", "Lantern-Bay-42")
        val oldToken = AuthenticationModel.getInstance().accessToken
        // Expiring the tokens makes the next authorized call answer 401, which drives the refresh
        // path.
        server.store().expireAccessTokens()

        val result = AccountRepository.fetch().toList().last()

        assertEquals(ApiData.ApiStatus.SUCCESS, result.status)
        assertEquals(2, result.data!!.size)
        assertNotEquals(oldToken, AuthenticationModel.getInstance().accessToken)
    }

    @Test
    fun aFailedRefreshClearsTheTokensAndAnswersUnauthorized() = runBlocking {
        signIn("dreyes", "Lantern-Bay-42")
        server.store().expireAccessTokens()
        // With the refresh token also invalid, the refresh that follows the 401 fails too.
        AuthenticationModel.getInstance().refreshToken = "no-longer-valid"

        val result = AccountRepository.fetch().toList().last()

        assertEquals(ApiData.ApiStatus.UNAUTHORIZED, result.status)
        assertFalse(AuthenticationModel.getInstance().hasAccessToken())
    }

    @Test
    fun aRequestThatGetsNoAnswerCountsAsTimedOut() {
        signIn("dreyes", "Lantern-Bay-42")
        val service = RestWebService()
        service.makeRequest("${Constants.API_BASE_URL}/MyStatus", "GET", AuthenticationModel.getInstance().accessToken, null)
        assertTrue(service.isSuccessful())

        // Nothing listens on port 1
        for (method in arrayOf("POST", "GET")) {
            // A POST with a body and a GET both come back as an empty string rather than an
            // exception, and each leaves isSuccessful false.
            assertEquals("", service.makeRequest("https://localhost:1/MyTmdWebApi/api/MyStatus", method, "token", JSONObject()))
            assertFalse(service.isSuccessful())
        }
    }
}
