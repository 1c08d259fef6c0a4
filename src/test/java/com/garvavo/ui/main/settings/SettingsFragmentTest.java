/*
 * Robolectric tests of the settings screen. They cover the session time-out switch and its effect
 * on a resumed session, the hiding of that switch for a profile that may not use it, and the
 * notification entries. Those entries' visibility follows the system notification permission and
 * the device registration. Each test signs in, opens settings through MainActivityTest.open and
 * reads preferences by key. After changing system state, the third test goes to help and back so
 * that its checks run against a newly opened settings screen.
 */
package com.garvavo.ui.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.preference.SwitchPreference;

import com.garvavo.AppHarness;
import com.garvavo.data.model.RegisteredDeviceModel;
import com.garvavo.ui.dialog.register_device.RegisterDeviceDialogFragment;
import com.garvavo.ui.main.MainActivity;
import com.garvavo.ui.main.MainActivityTest;
import com.mytelemed.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest extends AppHarness {

    @Test
    public void aDisabledTimeoutKeepsTheSessionPastTheTimeout() throws Exception {
        MainActivity activity = launchMain("dreyes", "Lantern-Bay-42");
        SettingsFragment settings = (SettingsFragment) MainActivityTest.open(activity, R.id.navigationSettings);
        SwitchPreference timeout = settings.findPreference("isTimeoutDisabled");
        // Before the change, the summary names the 30-minute limit.
        assertEquals("Log out after 30 minutes without use", timeout.getSummary().toString());

        timeout.performClick();
        // Turning the switch on needs confirming in an alert dialog, and the stored flag is
        // checked only after its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(preferences().getBoolean("isTimeoutDisabled", false));
        assertEquals(activity.getString(R.string.settings_preference_timeout_disabled_summary), timeout.getSummary().toString());

        mainController.pause().stop();
        // Sets the stored last-use time back by 60 × 60,000 ms, one hour and twice the 30-minute
        // limit, while the activity is stopped, so the resume sees an expired session.
        preferences().edit().putLong("timeInMilli", System.currentTimeMillis() - 60 * 60_000).commit();
        mainController.restart().resume();
        // With the time-out disabled, the resume starts no other activity and does not finish this
        // one.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aProfileThatMayNotDisableTheTimeoutHasItOn() throws Exception {
        // Set before sign-in to show that this profile clears the flag.
        preferences().edit().putBoolean("isTimeoutDisabled", true).commit();
        MainActivity activity = launchMain("sokafor", "Cedar-Path-17");
        SettingsFragment settings = (SettingsFragment) MainActivityTest.open(activity, R.id.navigationSettings);

        // The whole session category is hidden for this account.
        assertFalse(settings.findPreference("categorySessionTimeout").isVisible());
        // True is the default here, so a missing key would fail the check as well as a stored
        // true.
        assertFalse(preferences().getBoolean("isTimeoutDisabled", true));
    }

    @Test
    public void theNotificationEntriesFollowThePermissionAndTheRegistration() throws Exception {
        MainActivity activity = launchMain("dreyes", "Lantern-Bay-42");
        SettingsFragment settings = (SettingsFragment) MainActivityTest.open(activity, R.id.navigationSettings);
        // In the starting state the enable entry is hidden and the stat entry is shown.
        assertFalse(settings.findPreference("enableNotifications").isVisible());
        assertTrue(settings.findPreference("statNotifications").isVisible());

        // Notifications blocked: the entry to turn them on leads to the system's settings for the app
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        MainActivityTest.open(activity, R.id.navigationHelp);
        settings = (SettingsFragment) MainActivityTest.open(activity, R.id.navigationSettings);
        assertTrue(settings.findPreference("enableNotifications").isVisible());
        assertFalse(settings.findPreference("statNotifications").isVisible());
        Intent system = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        installHandlerFor(system);
        settings.findPreference("enableNotifications").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        // The intent names this app's package, so the system page opened is the one for this app.
        assertEquals(activity.getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Allowed but not registered: the entry registers the device first
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        // Marks the device unregistered while notifications stay allowed.
        RegisteredDeviceModel.getInstance().setIsRegistered(false);
        MainActivityTest.open(activity, R.id.navigationHelp);
        SettingsFragment unregistered = (SettingsFragment) MainActivityTest.open(activity, R.id.navigationSettings);
        assertFalse(unregistered.findPreference("statNotifications").isVisible());
        unregistered.findPreference("enableNotifications").performClick();
        // Idling lets the dialog's transaction commit before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        // The registration dialog is added to the settings fragment's child manager under the tag
        // RegisterDevice.
        assertTrue(unregistered.getChildFragmentManager().findFragmentByTag("RegisterDevice") instanceof RegisterDeviceDialogFragment);
    }
}
