/*
 * Robolectric tests of the return-call screen, run through the main activity. openReturnCall adds
 * the fragment, with the delivery's message in its arguments when there is one, and drains the
 * main looper. Each test then checks the call request recorded in the server's store, the dialog
 * that ends the wait, and which fragment is left in the frame. Advancing the main looper by 61
 * seconds crosses the one-minute wait, so whether a time-out dialog appears shows whether the wait
 * had already ended.
 */
package com.garvavo.ui.main.phone_call

import android.app.AlertDialog
import android.os.Bundle
import android.os.Looper
import android.telephony.TelephonyManager
import android.widget.TextView
import com.garvavo.AppHarness
import com.garvavo.data.repository.MessageRepository
import com.garvavo.ui.main.MainActivity
import com.garvavo.ui.main.messages.MessagesFragment
import com.mytelemed.android.R
import java.time.Duration
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PhoneCallFragmentTest : AppHarness() {

    /** Opens the return call as the message detail does: the delivery's message in the bundle, if any. */
    private fun openReturnCall(activity: MainActivity, deliveryId: Long?) {
        val fragment = PhoneCallFragment()
        if (deliveryId != null) {
            // The repository returns a flow; toList collects every emission, and last().data takes
            // the final one's payload. The double bang fails the test at once if that payload is
            // null.
            val message = runBlocking { MessageRepository.fetchById(deliveryId).toList().last().data!! }
            // With a null deliveryId no arguments are set, which the third test uses to open the
            // screen with no message.
            fragment.arguments = Bundle().apply { putParcelable("message", message) }
        }
        activity.addFragment(fragment, activity.getString(R.string.toolbar_title_return_call))
        // Idling runs the queued fragment transaction and posted work, so the screen is in place
        // when this returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The fragment now in the main frame, used to check which screen is left after a dialog is
     * dismissed.
     */
    private fun shown(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.frame_layout)

    /**
     * Sixty-one seconds rather than sixty, so the clock passes the one-minute mark instead of only
     * reaching it.
     */
    private fun aMinuteLater() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))

    /** The shown dialog with this title, if any (the messages screen underneath shows its own progress dialogs). */
    private fun dialog(activity: MainActivity, title: Int) = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .lastOrNull { shadowOf(it).title.toString() == activity.getString(title) }

    @Test
    fun theSenderIsCalledOnTheRegisteredNumberAndAnAnsweredCallEndsTheWait() {
        val activity = launchMain("dreyes", "Lantern-Bay-42")
        openReturnCall(activity, 7001)

        // The request goes out asynchronously, so the test waits until the server has recorded it
        // before reading it.
        waitFor { server.store().callRequests.isNotEmpty() }
        // The wait began before the request went out
        shadowOf(Looper.getMainLooper()).idle()
        // The first recorded request is the one this screen made, since nothing else in this test
        // places a call.
        val call = server.store().callRequests[0]
        assertEquals(7001, call.messageDeliveryID)
        // userNumber carries the number registered for the account signed in at launch.
        assertEquals("(555) 201-0101", call.userNumber)
        assertFalse(call.recordCall)
        assertEquals(activity.getString(R.string.phone_call_text_name_intro), activity.findViewById<TextView>(R.id.textViewNameIntro)!!.text.toString())
        assertEquals("Maria Gomez", activity.findViewById<TextView>(R.id.textViewName)!!.text.toString())

        // The call rings and is answered: no time-out once the minute has passed
        val telephony = shadowOf(activity.getSystemService(TelephonyManager::class.java))
        // Ringing followed by off-hook is how the telephony manager reports an answered call,
        // which the screen is expected to treat as the end of its wait.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "5553011001")
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        // The minute then passes with no time-out dialog, which holds only if the answered call
        // cancelled the timer.
        aMinuteLater()
        assertNull(dialog(activity, R.string.phone_call_error_timed_out))
    }

    @Test
    fun withoutACallTheWaitTimesOutAfterAMinute() {
        val activity = launchMain("dreyes", "Lantern-Bay-42")
        openReturnCall(activity, 7001)
        waitFor { server.store().callRequests.isNotEmpty() }

        // With no call-state change the minute runs out and the time-out dialog appears.
        aMinuteLater()
        // Its positive button closes the return-call screen.
        dialog(activity, R.string.phone_call_error_timed_out)!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // After the dialog closes, the messages list is back in the frame.
        assertTrue(shown(activity) is MessagesFragment)
    }

    @Test
    fun aRefusedCallShowsItsErrorAndNoMessageMeansNoCall() {
        val activity = launchMain("dreyes", "Lantern-Bay-42")
        openReturnCall(activity, null)
        // Without a message the screen leaves at once, back to the messages list.
        assertTrue(shown(activity) is MessagesFragment)

        // The stand-in refuses: the sender has no number
        server.store().delivery(7001).message.senderContact = null
        openReturnCall(activity, 7001)
        waitFor { dialog(activity, R.string.phone_call_error_call) != null }
        dialog(activity, R.string.phone_call_error_call)!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown(activity) is MessagesFragment)

        // The wait ended with the error: no time-out follows
        aMinuteLater()
        // No time-out dialog appears a minute later, because the error already ended the wait.
        assertNull(dialog(activity, R.string.phone_call_error_timed_out))
        // The store holds no call request, since neither opening placed one.
        assertTrue(server.store().callRequests.isEmpty())
    }
}
