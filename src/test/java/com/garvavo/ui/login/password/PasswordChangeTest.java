/*
 * Exercises password changes from two entry points: the forced change the sign-in screen shows for
 * a stored session whose profile requires one, and the voluntary change reached from settings on
 * the main screen. Each test fills the three form fields, taps save, and reads the outcome from
 * alert dialogs, the server's user store and started activities. nextAlertMessage takes the
 * previously shown dialog, so each check waits for a newly shown alert instead of rereading the
 * last one.
 */
package com.garvavo.ui.login.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.garvavo.AppHarness;
import com.garvavo.stubs.StubStore.User;
import com.garvavo.ui.login.LoginActivity;
import com.garvavo.ui.main.MainActivity;
import com.garvavo.ui.main.settings.SettingsFragment;
import com.garvavo.ui.main.settings.password.SettingsPasswordFragment;
import com.google.android.material.navigation.NavigationView;
import com.mytelemed.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PasswordChangeTest extends AppHarness {

    /** Opens the sign-in screen with a stored session of mlindqvist, whose profile requires a password change. */
    private static LoginActivity launchSignedInWithChangeRequired() throws Exception {
        // Creates a session at the server first; the preferences then mark the user as not logged
        // out with timeout disabled, so the sign-in screen goes from the stored session to the
        // password form, which the wait below confirms.
        signIn("mlindqvist", "Welcome-Temp-1");
        preferences().edit().putBoolean("isTimeoutDisabled", true).putBoolean("loggedOut", false)
                .putString("Telephone", "(555) 203-0301").putBoolean("Registered", true).commit();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> frame(activity) instanceof PasswordFragment);
        return activity;
    }

    private static Fragment frame(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    /**
     * Sets the current, new and confirmation fields in that order, then taps save; the screen
     * decides whether anything is sent.
     */
    private static void submit(View form, String current, String newPassword, String confirmation) {
        ((EditText) form.findViewById(R.id.editTextCurrentPassword)).setText(current);
        ((EditText) form.findViewById(R.id.editTextNewPassword)).setText(newPassword);
        ((EditText) form.findViewById(R.id.editTextConfirmPassword)).setText(confirmation);
        form.findViewById(R.id.save).performClick();
    }

    /** Waits for an alert other than the one given (and the progress dialog) and returns its message. */
    private static String nextAlertMessage(AlertDialog previous) {
        // ProgressDialog is an AlertDialog subclass shown while a request runs, so it is excluded.
        // Skipping `previous` keeps a dialog from an earlier submit from matching; with null, any
        // other alert matches.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aForcedChangeGoesOnToMainAndTheNewPasswordSignsIn() throws Exception {
        LoginActivity activity = launchSignedInWithChangeRequired();
        submit(frame(activity).requireView(), "Welcome-Temp-1", "Harbor-Light-5", "Harbor-Light-5");

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        User user = server.store().userByName("mlindqvist");
        assertEquals("Harbor-Light-5", user.password);
        assertFalse(user.passwordChangeRequired);
        // Counting sessions before and after signing in with the new password proves the server
        // accepted it: one more session means the sign-in succeeded.
        int sessions = server.store().sessions.size();
        signIn("mlindqvist", "Harbor-Light-5");
        assertEquals(sessions + 1, server.store().sessions.size());
    }

    @Test
    public void theFormsOwnChecksShowTheirMessagesAndSendNothing() throws Exception {
        LoginActivity activity = launchSignedInWithChangeRequired();
        View form = frame(activity).requireView();

        // An empty confirmation is caught by the all-fields check.
        submit(form, "Welcome-Temp-1", "Harbor-Light-5", "");
        assertEquals(activity.getString(R.string.password_error_all_fields_required), nextAlertMessage(null));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // All fields are filled but the confirmation differs, which gives the mismatch message.
        submit(form, "Welcome-Temp-1", "Harbor-Light-5", "Harbor-Light-6");
        assertEquals(activity.getString(R.string.password_error_password_mismatch), nextAlertMessage(shown));
        shown = ShadowAlertDialog.getLatestAlertDialog();
        // The new password equals the current one, which gives the unchanged message.
        submit(form, "Welcome-Temp-1", "Welcome-Temp-1", "Welcome-Temp-1");
        assertEquals(activity.getString(R.string.password_error_password_unchanged), nextAlertMessage(shown));

        // After the queue drains, the stored password is still the old one, the form is still
        // shown and nothing was started, so none of the three checks sent a request.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Welcome-Temp-1", server.store().userByName("mlindqvist").password);
        assertTrue(frame(activity) instanceof PasswordFragment);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void fromSettingsAWrongCurrentPasswordIsRefusedAndASuccessReturnsToSettings() throws Exception {
        MainActivity activity = launchMain("dreyes", "Lantern-Bay-42");
        // With the app's notifications off, settings show only their "enable" entry (the per-kind
        // entries' tone summaries need a ringtone, which Robolectric does not have)
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        NavigationView navigation = activity.findViewById(R.id.navigationView);
        // Calls the activity's navigation listener directly with the settings item instead of
        // tapping the drawer.
        activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.navigationSettings));
        waitFor(() -> frame(activity) instanceof SettingsFragment);
        ((PreferenceFragmentCompat) frame(activity)).findPreference("changePassword").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The password screen is looked up by a tag equal to its toolbar title string.
        Fragment password = activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.toolbar_title_settings_password));
        assertTrue(password instanceof SettingsPasswordFragment);

        submit(password.requireView(), "Not-My-Password", "Harbor-Light-5", "Harbor-Light-5");
        // Compared with literal text rather than a string resource, and the stored password stays
        // unchanged.
        assertEquals("Current Password is incorrect.", nextAlertMessage(null));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Lantern-Bay-42", server.store().userByName("dreyes").password);

        submit(password.requireView(), "Lantern-Bay-42", "Harbor-Light-5", "Harbor-Light-5");
        // The previous refusal dialog is passed in so this wait finds the success alert.
        assertEquals("Password changed successfully.", nextAlertMessage(shown));
        // Confirming the success alert removes the password screen and shows settings again; the
        // new password is now stored at the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(password.isAdded());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.toolbar_title_settings)).isVisible());
        assertEquals("Harbor-Light-5", server.store().userByName("dreyes").password);
    }
}
