/*
 * Robolectric tests for the contact screen: placing a call to the support number, checks on the
 * support message form, a sent message stored on the server, a call allowed after the activity is
 * recreated, and logout when the session is refused. Calls only start once the permission is
 * granted and installHandlerFor has registered a handler for the call intent. Sends go to the
 * server's store, and the tests read its supportMessages list to check what arrived.
 */
package com.garvavo.ui.main.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.garvavo.AppHarness;
import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.stubs.StubStore;
import com.garvavo.ui.main.MainActivity;
import com.garvavo.ui.main.MainActivityTest;
import com.garvavo.ui.main.contact.message.ContactMessageFragment;
import com.mytelemed.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactFragmentTest extends AppHarness {

    private static String dialogMessage() {
        // Reads the message TextView of the latest platform AlertDialog; it throws if no dialog
        // has been shown yet.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void theContactScreenCallsSupportAndSendsItAMessage() throws Exception {
        MainActivity activity = launchMain("dreyes", "Lantern-Bay-42");
        MainActivityTest.open(activity, R.id.navigationContact);

        // Call: the support number of the profile, with the permission granted and a dialer present
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The expected intent uses the support number held in the store, so the check below proves
        // the screen dialed the number it got from the profile.
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + server.store().supportPhoneNumber));
        // Registering a handler lets the started call resolve instead of failing for lack of a
        // dialer.
        installHandlerFor(call);
        activity.findViewById(R.id.buttonCallGarvaVo).performClick();
        // Only the tel: data URI is compared, not the action or flags.
        assertEquals(call.getData(), shadowOf(activity).getNextStartedActivity().getData());

        activity.findViewById(R.id.buttonMessageGarvaVo).performClick();
        // Idling commits the transaction that puts the message form in frame_layout.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof ContactMessageFragment);
        assertEquals(activity.getString(R.string.toolbar_title_contact_message), activity.getSupportActionBar().getTitle().toString());
        EditText email = activity.findViewById(R.id.editTextEmailAddress);
        // The email field is prefilled from the user's profile.
        assertEquals("dana.reyes@example.org", email.getText().toString());

        // The form's own checks: the address first, then the message; nothing is sent
        email.setText("");
        // With the address empty the form stops at the address check, and the message check is not
        // reached.
        shadowOf(activity).clickMenuItem(R.id.action_send);
        assertEquals("Please enter your email address.", dialogMessage());
        email.setText("dana@example.org");
        shadowOf(activity).clickMenuItem(R.id.action_send);
        assertEquals("Please enter your message.", dialogMessage());
        // Neither failed check may send anything to the server.
        assertTrue(server.store().supportMessages.isEmpty());

        ((EditText) activity.findViewById(R.id.editTextMessage)).setText("Notifications arrive late on my phone.");
        shadowOf(activity).clickMenuItem(R.id.action_send);
        // The send runs asynchronously, so the test waits for the success dialog before reading
        // the store.
        waitFor(() -> dialogMessage().equals("Message sent successfully."));
        StubStore.SupportMessage sent = server.store().supportMessages.get(0);
        assertEquals("dana@example.org", sent.fromAddress);
        assertEquals("Notifications arrive late on my phone.", sent.bodyText);
        // The stored message records user 1 as its sender.
        assertEquals(1, sent.userID);

        // OK goes back to the contact screen
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The OK button pops the form and leaves the contact screen on top.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof ContactFragment);
    }

    @Test
    public void aCallAllowedAfterTheDeviceTurnsIsPlaced() throws Exception {
        MainActivity activity = launchMain("dreyes", "Lantern-Bay-42");
        MainActivityTest.open(activity, R.id.navigationContact);
        // No permission is granted here, so the click asks for it instead of calling.
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + server.store().supportPhoneNumber));
        installHandlerFor(call);
        activity.findViewById(R.id.buttonCallGarvaVo).performClick();

        // The screen is made anew while the permission prompt is open, then the call is allowed
        MainActivity turned = mainController.recreate().get();
        waitFor(() -> turned.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof ContactFragment);
        shadowOf(turned.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Delivers a granted CALL_PHONE result to the restored fragment directly, with request
        // code 0.
        turned.getSupportFragmentManager().findFragmentById(R.id.frame_layout).onRequestPermissionsResult(0,
                new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The call must start from the new activity, not the one that asked for permission.
        assertEquals(call.getData(), shadowOf(turned).getNextStartedActivity().getData());
    }

    @Test
    public void aRefusedSessionLogsOutWithoutADialog() throws Exception {
        MainActivity activity = launchMain("dreyes", "Lantern-Bay-42");
        MainActivityTest.open(activity, R.id.navigationContact);
        activity.findViewById(R.id.buttonMessageGarvaVo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.editTextMessage)).setText("Hello");
        // The session fails only after the form is filled, so the refused request is the send
        // itself.
        server.store().expireAccessTokens();
        AuthenticationModel.getInstance().setRefreshToken("no-longer-valid");
        shadowOf(activity).clickMenuItem(R.id.action_send);

        // Logout shows as the next started activity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The last dialog is the finished "Sending..." one
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
