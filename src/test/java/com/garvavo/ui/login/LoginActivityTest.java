/*
 * Launches LoginActivity with and without a stored session and checks where it leads: the splash
 * and then the sign-in form, or straight on to MainActivity. storeSession has to run before the
 * activity is built, because the activity decides at launch whether to restore. The token tests
 * first expire the server's access tokens, so that restoring meets a 401 and has to refresh.
 */
package com.garvavo.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.garvavo.AppHarness;
import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.ui.main.MainActivity;
import android.widget.TextView;
import com.mytelemed.android.R;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppHarness {

    @Test
    public void launchShowsTheSignInFormAfterTheSplash() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        // The progress bar shows during the splash, before the form is placed.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

        // Four seconds of main looper time is enough for the splash to hand over to the form.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof LoginFragment);
        assertTrue(activity.findViewById(R.id.editTextUsername) instanceof EditText);
        assertTrue(activity.findViewById(R.id.editTextPassword) instanceof EditText);
    }

    /** A stored session with timeouts disabled, as a previous sign-in leaves it. */
    private static void storeSession() throws Exception {
        signIn("dreyes", "Lantern-Bay-42");
        // With the device registered and a number stored, the restore needs no registration step
        // and can go straight to the main screen.
        preferences().edit().putBoolean("isTimeoutDisabled", true).putBoolean("loggedOut", false)
                .putString("Telephone", "(555) 201-0101").putBoolean("Registered", true).commit();
    }

    @Test
    public void launchRestoresAStoredSessionAtOnce() throws Exception {
        storeSession();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aScreenRecreatedWhileTheSessionIsRestoredOpensTheMainScreenOnce() throws Exception {
        storeSession();
        // The fetch waits in the background queue until the screen is recreated, e.g. rotated
        CountDownLatch gate = new CountDownLatch(1);
        // The blocking task occupies the serial executor, so tasks queued after it cannot run
        // until the gate opens.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        // The activity is recreated while the restore is still blocked, and get returns the new
        // instance.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().recreate().get();
        gate.countDown();

        // Finishing marks the hand-over to the main screen once the gate is released.
        waitFor(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A second started activity would mean the old and the new screen both opened the main
        // screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void a401RefreshesTheTokensOnceAndRetries() throws Exception {
        storeSession();
        String oldToken = AuthenticationModel.getInstance().getAccessToken();
        server.store().expireAccessTokens();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The access token changed, and the server holds the new one as a live session.
        assertNotEquals(oldToken, AuthenticationModel.getInstance().getAccessToken());
        assertNotNull(server.store().sessionByAccess(AuthenticationModel.getInstance().getAccessToken()));
    }

    @Test
    public void aFailedRefreshLogsOutWithItsReason() throws Exception {
        storeSession();
        server.store().expireAccessTokens();
        // With the refresh token also invalid, the refresh fails and the session is dropped.
        AuthenticationModel.getInstance().setRefreshToken("no-longer-valid");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof LoginFragment);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AuthenticationModel.getInstance().hasAccessToken());
        // A failed restore reports the profile validation failure message, not the authentication
        // failure one.
        assertEquals(activity.getString(R.string.error_message_profile_validation_failure),
                ((TextView) activity.findViewById(R.id.textViewStatusMessage)).getText().toString());
    }
}
