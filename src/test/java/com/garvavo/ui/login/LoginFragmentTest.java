/*
 * Drives the sign-in form: the fields, the log in button, the terms dialog and the WebView that
 * carries the sign-in page. showSignInForm idles past the splash so the form is present, and enter
 * types both fields and presses log in. submitSignInForm then submits the page, so the outcome
 * reaches the form: a session, or the page's error text. Tests that set isAgreementSigned skip the
 * terms dialog, and the first test leaves it unset so the dialog is exercised.
 */
package com.garvavo.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garvavo.AppHarness;
import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.ui.main.MainActivity;
import com.mytelemed.android.R;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest extends AppHarness {

    private LoginActivity showSignInForm() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Four seconds of looper time take the activity past the splash to the form.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return activity;
    }

    private static void enter(LoginActivity activity, String userName, String password) {
        ((EditText) activity.findViewById(R.id.editTextUsername)).setText(userName);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        activity.findViewById(R.id.buttonLogin).performClick();
    }

    @Test
    public void signInWithGoodCredentialsReachesMainActivity() throws Exception {
        // A registered device with its number, so the sign-in goes straight on to the main screen
        preferences().edit().putString("Telephone", "(555) 201-0101").putBoolean("Registered", true).commit();
        LoginActivity activity = showSignInForm();
        enter(activity, "dreyes", "Lantern-Bay-42");

        // First sign-in: the terms dialog; only a ticked box goes on
        android.app.Dialog terms = ShadowDialog.getLatestDialog();
        terms.findViewById(R.id.agree).performClick();
        assertTrue(terms.isShowing());
        ((CheckBox) terms.findViewById(R.id.policy_checkbox)).setChecked(true);
        terms.findViewById(R.id.agree).performClick();
        assertFalse(terms.isShowing());

        // The credentials travel through the page in the WebView, so submitting the page is what
        // starts the sign-in.
        submitSignInForm(activity.findViewById(R.id.webView));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AuthenticationModel.getInstance().hasAccessToken());
        assertNotNull(server.store().sessionByAccess(AuthenticationModel.getInstance().getAccessToken()));
        // The sign-in screen finishes once it hands over to MainActivity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordShowsThePagesErrorText() throws Exception {
        // A signed agreement skips the terms dialog, so the page can be submitted at once.
        preferences().edit().putBoolean("isAgreementSigned", true).commit();
        LoginActivity activity = showSignInForm();
        enter(activity, "dreyes", "wrong");

        submitSignInForm(activity.findViewById(R.id.webView));
        shadowOf(Looper.getMainLooper()).idle();

        // The error text is the one the sign-in page reports for bad credentials, shown in the
        // form's status line.
        assertEquals("The user name or password is incorrect.", ((TextView) activity.findViewById(R.id.textViewStatusMessage)).getText().toString());
        assertFalse(AuthenticationModel.getInstance().hasAccessToken());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "w240dp-h320dp")
    public void onASmallScreenTheErrorDialogLeavesTheLogInButtonToTryAgain() throws Exception {
        preferences().edit().putBoolean("isAgreementSigned", true).commit();
        LoginActivity activity = showSignInForm();
        enter(activity, "dreyes", "wrong");

        submitSignInForm(activity.findViewById(R.id.webView));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The user name or password is incorrect.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        View form = activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout).requireView();
        // After the error the form is usable again: log in is visible and the progress bar is
        // hidden.
        assertEquals(View.VISIBLE, form.findViewById(R.id.buttonLogin).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void aSignInPageThatFailedToLoadIsLoadedAgainOnLogIn() {
        preferences().edit().putBoolean("isAgreementSigned", true).commit();
        LoginActivity activity = showSignInForm();
        WebView webView = activity.findViewById(R.id.webView);
        String page = shadowOf(webView).getLastLoadedUrl();
        // The client is taken from the WebView so that its callbacks can be invoked by hand.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // No network: the page fails, and the WebView still reports it finished
        client.onPageStarted(webView, page, null);
        // The request and error objects only supply the main frame flag, the URL and a host lookup
        // failure that the callback needs.
        client.onReceivedError(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(page); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        }, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        // Even though the page then reports finished, the earlier error must still mark it as
        // failed.
        client.onPageFinished(webView, page);

        enter(activity, "dreyes", "Lantern-Bay-42");
        // Log in reloads the same URL and shows the generic error text in the status line.
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        assertEquals("Something went wrong. Try again!", ((TextView) activity.findViewById(R.id.textViewStatusMessage)).getText().toString());
    }

    @Test
    public void emptyFieldsShowTheirErrorsAndSendNothing() {
        LoginActivity activity = showSignInForm();
        WebView webView = activity.findViewById(R.id.webView);
        String page = shadowOf(webView).getLastLoadedUrl();

        // A user name of only a space counts as empty.
        enter(activity, " ", "secret");
        assertEquals(activity.getString(R.string.loginsso_error_username_required), ((EditText) activity.findViewById(R.id.editTextUsername)).getError());
        enter(activity, "dreyes", "");
        assertEquals(activity.getString(R.string.loginsso_error_password_required), ((EditText) activity.findViewById(R.id.editTextPassword)).getError());

        // Validation stops before anything reaches the page or the terms dialog: the URL is
        // unchanged and no dialog was shown, although the agreement is unsigned here.
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
