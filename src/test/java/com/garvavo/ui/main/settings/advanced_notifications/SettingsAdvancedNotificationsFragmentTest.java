/*
 * Robolectric test of the advanced notification settings. It first sets the system state:
 * background restricted, battery optimizations ignored, background data restricted and a named
 * device maker. It then opens the screen from settings and checks each entry's summary and where
 * each entry leads. The open helper clicks an entry, accepts the confirming dialog and returns the
 * next started intent. That intent is compared by filterEquals, so action, data and categories
 * must match while extras are not compared.
 */
package com.garvavo.ui.main.settings.advanced_notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.preference.Preference;

import com.garvavo.AppHarness;
import com.garvavo.ui.main.MainActivity;
import com.garvavo.ui.main.MainActivityTest;
import com.garvavo.ui.main.settings.SettingsFragment;
import com.mytelemed.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SettingsAdvancedNotificationsFragmentTest extends AppHarness {

    /** Taps the entry, then the dialog's go-on button, and returns the screen that was opened. */
    private static Intent open(MainActivity activity, Preference entry) {
        // Each entry first shows a dialog; the click alone starts nothing.
        entry.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so each call yields the one
        // started by this click.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachSummaryReflectsTheSystemAndEachEntryOpensItsSettings() throws Exception {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // All system state is set before launch, before the screen is created.
        shadowOf(context.getSystemService(ActivityManager.class)).setBackgroundRestricted(true);
        shadowOf(context.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(context.getPackageName(), true);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        ShadowBuild.setManufacturer("Samsung");
        MainActivity activity = launchMain("dreyes", "Lantern-Bay-42");
        SettingsFragment settings = (SettingsFragment) MainActivityTest.open(activity, R.id.navigationSettings);
        settings.findPreference("advancedNotifications").performClick();
        // Idling commits the transaction that puts the advanced screen in the main frame.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsAdvancedNotificationsFragment advanced = (SettingsAdvancedNotificationsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);

        Preference battery = advanced.findPreference("backgroundBatteryUsage");
        Preference optimization = advanced.findPreference("batteryOptimization");
        Preference data = advanced.findPreference("backgroundMobileData");
        Preference maker = advanced.findPreference("oemSettings");
        assertEquals(activity.getString(R.string.settings_advanced_notifications_preference_background_battery_usage_summary), battery.getSummary());
        // The package is marked as ignoring battery optimizations, so the summary is the disabled
        // one.
        assertEquals(activity.getString(R.string.settings_advanced_notifications_preference_battery_optimization_disabled_summary), optimization.getSummary());
        assertEquals(activity.getString(R.string.settings_advanced_notifications_preference_background_mobile_data_summary), data.getSummary());
        // The maker entry is visible for the manufacturer set above.
        assertTrue(maker.isVisible());

        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
        Intent optimizations = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        Intent makersPage = new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/samsung"));
        // Every target intent gets a handler before any entry is clicked.
        for (Intent intent : new Intent[] {details, optimizations, makersPage}) installHandlerFor(intent);
        // Background battery use leads to this app's details page, addressed by its package URI.
        assertTrue(details.filterEquals(open(activity, battery)));
        assertTrue(optimizations.filterEquals(open(activity, optimization)));
        // Background mobile data leads to the same details page as battery use.
        assertTrue(details.filterEquals(open(activity, data)));
        // The maker entry opens a web page for the manufacturer set above.
        assertTrue(makersPage.filterEquals(open(activity, maker)));
    }
}
