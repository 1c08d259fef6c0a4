/*
 * Covers device registration after a restored sign-in: the permission requests, the phone number
 * dialog, and where the stub server's answer sends the user (the main screen, back to the number
 * dialog or out to the sign-in form). launchSignedIn stores a session so that LoginActivity
 * restores it at once instead of showing the form. With no stored number, the activity asks for
 * two permissions and then shows the number dialog; with a stored number, it registers straight
 * away. The helpers must be called in order: answer the permissions, fetch the shown dialog, save
 * a number, then wait for the error dialog or the main screen.
 */
package com.garvavo.ui.login;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.garvavo.AppHarness;
import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.data.model.RegisteredDeviceModel;
import com.garvavo.stubs.StubStore.Registration;
import com.garvavo.stubs.push.StubPushRegistrar;
import com.garvavo.ui.dialog.register_device.RegisterDeviceDialogFragment;
import com.garvavo.ui.main.MainActivity;
import com.mytelemed.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationTest extends AppHarness {
    /**
     * Keys the platform's permission request intent and its result use for the requested names and
     * their grant results.
     */
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /** Opens the sign-in screen with a stored session (timeouts disabled) and the number, if any. */
    private static LoginActivity launchSignedIn(String telephone) throws Exception {
        signIn("dreyes", "Lantern-Bay-42");
        // Timeouts off and loggedOut false make LoginActivity restore this session on launch
        // rather than show the form.
        SharedPreferences.Editor edit = preferences().edit().putBoolean("isTimeoutDisabled", true).putBoolean("loggedOut", false);
        // A null telephone leaves no number stored, which leads to the permission requests and the
        // number dialog.
        if (telephone != null) edit.putString("Telephone", telephone);
        edit.commit();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Answers the permission requests as the system's permission screen would, granting them one
     * at a time, and returns the number dialog shown after them.
     */
    private static AlertDialog grantPermissions(LoginActivity activity) {
        return answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
    }

    /** Answers each permission request once, granting or denying it, and returns the number dialog. */
    private static AlertDialog answerPermissions(LoginActivity activity, int answer) {
        // The requests come one at a time and in this order, phone state first, and each intent
        // must name exactly its one permission.
        for (String permission : new String[] {READ_PHONE_STATE, POST_NOTIFICATIONS}) {
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent request = shadowOf(activity).getNextStartedActivity();
            String[] names = request.getStringArrayExtra(PERMISSION_NAMES);
            assertArrayEquals(new String[] {permission}, names);
            // The shadow grant comes before the result, so a later permission check agrees with
            // the granted answer; a denial only changes the result.
            if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(activity.getApplication()).grantPermissions(permission);
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(PERMISSION_NAMES, names)
                    .putExtra(PERMISSION_RESULTS, new int[] {answer}));
        }
        return shownNumberDialog(activity);
    }

    private static AlertDialog shownNumberDialog(LoginActivity activity) {
        // Idling lets the dialog fragment's pending transaction run so it can be found by its tag;
        // if it was never shown, getDialog is called on null and throws.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((RegisterDeviceDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("RegisterDevice")).getDialog();
    }

    private static void save(AlertDialog dialog, String telephone) {
        ((EditText) dialog.findViewById(R.id.editTextTelephoneNumber)).setText(telephone);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static AlertDialog waitForErrorDialog(AlertDialog previous) {
        // Passing null waits for any alert dialog; otherwise the wait is for one other than the
        // given dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void assertMainActivityStarted(LoginActivity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theNumberDialogRegistersTheDeviceAndGoesOnToMain() throws Exception {
        LoginActivity activity = launchSignedIn(null);
        save(grantPermissions(activity), "(555) 201-0102");

        assertMainActivityStarted(activity);
        assertEquals(1, server.store().registrations.size());
        Registration registration = server.store().registrations.get(0);
        assertEquals(1, registration.userID);
        assertEquals(RegisteredDeviceModel.getInstance().getId(), registration.deviceID);
        // The dialog entry (555) 201-0102 reaches the server as digits only, 5552010102, while the
        // preference keeps the formatted text.
        assertEquals("5552010102", registration.phoneNumber);
        assertEquals(3, registration.platformID);
        assertEquals("(555) 201-0102", preferences().getString("Telephone", null));
        assertTrue(preferences().getBoolean("Registered", false));
    }

    @Test
    public void deniedPermissionsAreNotAskedAgainAndTheNumberCanStillBeEntered() throws Exception {
        LoginActivity activity = launchSignedIn(null);
        // Denied permissions still lead to the number dialog, and registration goes ahead with the
        // entered number.
        save(answerPermissions(activity, PackageManager.PERMISSION_DENIED), "(555) 201-0102");

        assertMainActivityStarted(activity);
        assertEquals("5552010102", server.store().registrations.get(0).phoneNumber);
    }

    @Test
    public void aRefusedNumberOffersRetryWithTheNumberThenSkipGoesOnWithoutOne() throws Exception {
        LoginActivity activity = launchSignedIn(null);
        AlertDialog dialog = grantPermissions(activity);
        // The stub server refuses this number, so the registration fails with the general API
        // failure message.
        save(dialog, "(555) 999-0000");

        AlertDialog error = waitForErrorDialog(dialog);
        assertEquals(activity.getString(R.string.error_message_api_failure), shadowOf(error).getMessage().toString());
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // Retry: the dialog again, with the number
        dialog = shownNumberDialog(activity);
        assertTrue(dialog.isShowing());
        // The retried dialog is filled with the number as digits only, not as typed.
        assertEquals("5559990000", ((EditText) dialog.findViewById(R.id.editTextTelephoneNumber)).getText().toString());

        save(dialog, "(555) 999-0000");
        waitForErrorDialog(dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // Skip
        assertMainActivityStarted(activity);
        // Skipping goes on to the main screen with nothing registered and with neither the number
        // nor the Registered flag stored.
        assertTrue(server.store().registrations.isEmpty());
        assertNull(preferences().getString("Telephone", null));
        assertFalse(preferences().getBoolean("Registered", false));
    }

    @Test
    public void cancellingTheNumberDialogLogsOut() throws Exception {
        LoginActivity activity = launchSignedIn(null);
        // Cancelling the number dialog must return to the sign-in form and record the logout in
        // preferences.
        grantPermissions(activity).cancel();

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof LoginFragment);
        assertTrue(preferences().getBoolean("loggedOut", false));
    }

    @Test
    public void anUnauthorizedRegistrationLogsOutWithItsReason() throws Exception {
        LoginActivity activity = launchSignedIn(null);
        AlertDialog dialog = grantPermissions(activity);
        // Expiring the tokens and spoiling the refresh token before saving makes the refresh
        // inside the registration call fail.
        server.store().expireAccessTokens();
        AuthenticationModel.getInstance().setRefreshToken("no-longer-valid");
        save(dialog, "(555) 201-0102");

        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof LoginFragment);
        // Idling lets the form's status text be set before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.error_message_authentication_failure),
                ((TextView) activity.findViewById(R.id.textViewStatusMessage)).getText().toString());
        assertTrue(server.store().registrations.isEmpty());
    }

    @Test
    public void aStoredNumberIsRegisteredWithThePushToken() throws Exception {
        LoginActivity activity = launchSignedIn("(555) 201-0101");

        assertMainActivityStarted(activity);
        Registration registration = server.store().registrations.get(0);
        // A stored number skips the permissions and the dialog. The device registers at launch
        // with the stub push token, and the number is sent as stored, formatting included, unlike
        // the dialog path.
        assertEquals("stub-push-token", registration.token);
        assertEquals("(555) 201-0101", registration.phoneNumber);
        assertEquals(RegisteredDeviceModel.getInstance().getId(), registration.deviceID);
        assertTrue(preferences().getBoolean("Registered", false));
    }

    @Test
    public void aRefusedStoredNumberShowsTheRegistrationErrorAndRetryAsksForTheNumber() throws Exception {
        LoginActivity activity = launchSignedIn("(555) 999-0000");

        // No dialog exists before this one, so null waits for the first alert dialog.
        AlertDialog error = waitForErrorDialog(null);
        assertEquals("Please verify that your phone number is correct for this device and already exists in your account.",
                shadowOf(error).getMessage().toString());
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Retry goes through the permission requests again, and the dialog is filled with the
        // stored number as formatted.
        assertEquals("(555) 999-0000", ((EditText) grantPermissions(activity).findViewById(R.id.editTextTelephoneNumber)).getText().toString());
        assertTrue(server.store().registrations.isEmpty());
    }

    @Test
    public void withoutAPushTokenTheSignInGoesOnUnregistered() throws Exception {
        // The registrar's token is static, so it is cleared here and restored in finally to keep
        // other tests on the default token.
        StubPushRegistrar.token = null;
        try {
            LoginActivity activity = launchSignedIn("(555) 201-0101");

            assertMainActivityStarted(activity);
            assertTrue(server.store().registrations.isEmpty());
            // The default of true means the assertion passes only if Registered was explicitly
            // stored as false.
            assertFalse(preferences().getBoolean("Registered", true));
        } finally {
            StubPushRegistrar.token = "stub-push-token";
        }
    }
}
