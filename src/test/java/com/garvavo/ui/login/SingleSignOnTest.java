/*
 * Drives single sign-on through AppAuth end to end under Robolectric. It taps the SSO button,
 * captures the management activity AppAuth starts and replays it, then plays the browser's part by
 * posting credentials straight to the authorization URL. The redirect is routed back through
 * AppAuth's receiver, and the result is handed to the sign-in screen's activity result registry.
 * The static `login` controller lets one variant recreate that same screen mid-flow. The two
 * failure tests check that a denied consent and an unreachable configuration endpoint both leave
 * the sign-in form showing the same status text, with nothing started.
 */
package com.garvavo.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garvavo.AppHarness;
import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.stubs.StubStore.Session;
import com.garvavo.ui.main.MainActivity;
import com.mytelemed.android.R;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class SingleSignOnTest extends AppHarness {

    private static final String BROWSER = "org.example.browser";
    private static final String LOGIN_PROBLEM = "There was a problem completing the login process. Please try again.";
    /**
     * Set by each call to showSignInForm, replacing the previous controller; signOnInTheBrowser
     * uses it to recreate the screen while the browser is in front.
     */
    private static ActivityController<LoginActivity> login;

    /** The sign-in screen after the splash, with a browser installed for AppAuth to hand the request to. */
    private static LoginActivity showSignInForm() {
        login = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = login.get();
        // Installs a package whose activity handles browsable VIEW intents for http and https, so
        // AppAuth's browser lookup has a candidate; the test later asserts that this package
        // received the request.
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        PackageInfo browser = new PackageInfo();
        browser.packageName = BROWSER;
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = BROWSER;
        browser.signatures = new Signature[] {new Signature("0000")};
        packages.installPackage(browser);
        ComponentName component = new ComponentName(BROWSER, BROWSER + ".Browser");
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(component, filter);
        // Advances the main looper's clock by four seconds so delayed posts run and the sign-in
        // form is in place before the activity is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return activity;
    }

    /** The browser's part: the user signs in on the identity provider's page, which redirects to the app. */
    private static Uri signInAtIdentityProvider(Uri authorizationRequest, String userName, String password) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(authorizationRequest.toString()).openConnection();
        // Redirects are not followed, so the 302 itself and its Location header, the redirect back
        // to the app, can be read.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The credentials are sent as a form body without URL encoding, so test values must
            // not contain '&' or '='.
            out.write(("username=" + userName + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, connection.getResponseCode());
        return Uri.parse(connection.getHeaderField("Location"));
    }

    @Test
    public void singleSignOnStoresTheClaimsTokensAndReachesMain() throws Exception {
        signOnInTheBrowser(false);
    }

    @Test
    public void aSignInScreenRecreatedWhileTheBrowserIsOpenStillSignsOn() throws Exception {
        signOnInTheBrowser(true);
    }

    /**
     * When recreate is true, the result is dispatched into the recreated activity's registry under
     * the request code taken from the first instance, which checks that the pending sign-in
     * survives the rebuild.
     */
    private static void signOnInTheBrowser(boolean recreate) throws Exception {
        // Written before showSignInForm so the values are already stored when the sign-in screen
        // is created.
        preferences().edit().putString("Telephone", "(555) 201-0101").putBoolean("Registered", true).commit();
        LoginActivity first = showSignInForm();
        first.findViewById(R.id.buttonSSO).performClick();

        // AppAuth's activity, started for the fragment's result, opens the browser on the request
        waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
        // Peeked before getNextStartedActivity removes the entry from the queue; the code is
        // needed later to dispatch the result.
        int requestCode = shadowOf(first).peekNextStartedActivityForResult().requestCode;
        Intent management = shadowOf(first).getNextStartedActivity();
        // The system may recreate the sign-in screen while the browser is in front
        LoginActivity activity = recreate ? login.recreate().get() : first;
        assertEquals(AuthorizationManagementActivity.class.getName(), management.getComponent().getClassName());
        // Robolectric does not launch started activities, so AppAuth's management activity is
        // built from the captured intent; on start it opens the browser.
        ActivityController<AuthorizationManagementActivity> controller = Robolectric.buildActivity(AuthorizationManagementActivity.class, management).setup();
        Intent browser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(BROWSER, browser.getPackage());

        // The browser: sign-in at the identity provider, then its redirect reaches AppAuth's receiver
        Intent redirect = new Intent(Intent.ACTION_VIEW, signInAtIdentityProvider(browser.getData(), "dreyes", "Lantern-Bay-42"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Checks that the manifest routes the provider's redirect URI to AppAuth's receiver.
        assertEquals(RedirectUriReceiverActivity.class.getName(), activity.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
        RedirectUriReceiverActivity receiver = Robolectric.buildActivity(RedirectUriReceiverActivity.class, redirect).create().get();
        // The receiver forwards the redirect as a new intent to the management activity; pausing,
        // delivering it and resuming mimics that activity returning to the front, after which it
        // finishes with its result.
        controller.pause().newIntent(shadowOf(receiver).getNextStartedActivity()).resume();
        assertTrue(controller.get().isFinishing());
        activity.getActivityResultRegistry().dispatchResult(requestCode, shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());

        // Tokens are fetched off the main thread, so waitFor polls until the screen starts the
        // next activity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The access token kept by the app must belong to a session the server issued for user 1,
        // and the stored refresh token must be that session's.
        Session session = server.store().sessionByAccess(AuthenticationModel.getInstance().getAccessToken());
        assertEquals(1, session.userID);
        assertEquals(session.refreshToken, AuthenticationModel.getInstance().getRefreshToken());
    }

    @Test
    public void aDeniedConsentShowsTheProblemOnTheSignInScreen() {
        LoginActivity activity = showSignInForm();
        activity.findViewById(R.id.buttonSSO).performClick();
        // The only activity started is AppAuth's, so its result can be supplied without running
        // the browser or the management activity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // The identity provider redirects with an error, which AppAuth returns as a result
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                AuthorizationException.AuthorizationRequestErrors.ACCESS_DENIED.toIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LOGIN_PROBLEM, ((TextView) activity.findViewById(R.id.textViewStatusMessage)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aFailedConfigurationFetchShowsTheProblemOnTheSignInScreen() {
        LoginActivity activity = showSignInForm();
        // Stopping the server before the click makes the configuration fetch fail.
        server.stop();
        activity.findViewById(R.id.buttonSSO).performClick();

        // The fetch fails off the main thread; the log line is the signal that it has failed, and
        // idling afterwards runs the UI update that follows.
        waitFor(() -> ShadowLog.getLogsForTag("MyGarvaVo").stream().anyMatch(log -> log.msg.equals("failed to fetch configuration")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof LoginFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonLogin).getVisibility());
        assertEquals(LOGIN_PROBLEM, ((TextView) activity.findViewById(R.id.textViewStatusMessage)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The failure leaves the form and the login button in place and no access token stored.
        assertFalse(AuthenticationModel.getInstance().hasAccessToken());
    }
}
