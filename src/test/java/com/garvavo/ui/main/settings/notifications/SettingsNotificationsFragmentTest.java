/*
 * Robolectric tests of the notification settings. The chat and normal entries hand off to the
 * system's channel settings. The normal screen's repeat switch and interval are kept in shared
 * preferences and sent to the server under the names NORMAL and PRIO, and a failed save at the
 * server turns the switch back. NotificationSettingModel names the tone for a channel that does
 * not exist yet or has no sound. saved looks a setting up by name in the server's store, so
 * waiting for it to be non-null marks the end of a save.
 */
package com.garvavo.ui.main.settings.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import com.garvavo.AppHarness;
import com.garvavo.data.model.NotificationSettingModel;
import com.garvavo.stubs.StubStore;
import com.garvavo.ui.main.MainActivity;
import com.garvavo.ui.main.MainActivityTest;
import com.garvavo.ui.main.settings.SettingsFragment;
import com.mytelemed.android.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsNotificationsFragmentTest extends AppHarness {

    private static StubStore.NotificationSetting saved(String name) {
        return server.store().notificationSetting(1, name);
    }

    @Test
    public void aRepeatingNormalAlertIsKeptOnTheDeviceAndSavedAtTheServer() throws Exception {
        MainActivity activity = launchMain("dreyes", "Lantern-Bay-42");
        SettingsFragment settings = (SettingsFragment) MainActivityTest.open(activity, R.id.navigationSettings);
        // Chat and comment alerts are the system's channel settings
        installHandlerFor(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS));
        settings.findPreference("chatNotifications").performClick();
        // The chat entry starts the system channel settings, and the channel is identified by its
        // id in the extra.
        assertEquals("november_chat_message", shadowOf(activity).getNextStartedActivity().getStringExtra(Settings.EXTRA_CHANNEL_ID));

        settings.findPreference("normalNotifications").performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        SettingsNotificationsFragment normal = (SettingsNotificationsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
        // The toolbar title shows that the normal-notifications screen is the one open.
        assertEquals(activity.getString(R.string.toolbar_title_settings_normal_notifications), activity.getSupportActionBar().getTitle().toString());
        // Its sound and alerts are the channel's
        normal.findPreference("channel").performClick();
        assertEquals("hotel_normal_message", shadowOf(activity).getNextStartedActivity().getStringExtra(Settings.EXTRA_CHANNEL_ID));

        ((SwitchPreference) normal.findPreference("NormalRepeat")).performClick();
        // Waiting for PRIO is enough because NORMAL is stored first: the second test shows PRIO is
        // never stored once NORMAL is refused.
        waitFor(() -> saved("PRIO") != null);
        assertTrue(saved("NORMAL").enabled);
        // Turning repeat on saves an interval of 5 under both names, not only NORMAL.
        assertEquals(Integer.valueOf(5), saved("NORMAL").interval);
        assertEquals(Integer.valueOf(5), saved("PRIO").interval);

        ((SeekBarPreference) normal.findPreference("NormalInterval")).setValue(15);
        waitFor(() -> Integer.valueOf(15).equals(saved("PRIO").interval));
        // The new interval of 15 reaches both names at the server and shared preferences on the
        // device.
        assertEquals(Integer.valueOf(15), saved("NORMAL").interval);
        assertTrue(preferences().getBoolean("NormalRepeat", false));
        assertEquals(15, preferences().getInt("NormalInterval", 0));
    }

    @Test
    public void aNormalSettingTheServerDoesNotSaveIsTurnedBack() throws Exception {
        // The server fails to store the normal setting, though it would store the priority one
        server.store().notificationSettings = new ArrayList<StubStore.NotificationSetting>() {
            @Override
            public boolean add(StubStore.NotificationSetting setting) {
                if (setting.name.equals("NORMAL")) throw new IllegalStateException("not stored");
                return super.add(setting);
            }
        };
        MainActivity activity = launchMain("dreyes", "Lantern-Bay-42");
        SettingsFragment settings = (SettingsFragment) MainActivityTest.open(activity, R.id.navigationSettings);
        settings.findPreference("normalNotifications").performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        SettingsNotificationsFragment normal = (SettingsNotificationsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
        SwitchPreference repeat = normal.findPreference("NormalRepeat");
        repeat.performClick();

        // The switch is expected to go back to off once the save fails.
        waitFor(() -> !repeat.isChecked());
        // An alert dialog reports the failure.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // True is the default here, so a missing key would fail the check too.
        assertFalse(preferences().getBoolean("NormalRepeat", true));
        // PRIO is never stored after NORMAL was refused.
        assertNull(saved("PRIO"));
    }

    @Test
    public void theToneIsNamedBeforeTheChannelExistsAndWhenItHasNoSound() {
        Context context = RuntimeEnvironment.getApplication();
        // The model is built for the chat setting before its channel exists.
        NotificationSettingModel chat = new NotificationSettingModel(context, "Chat");
        // The channel is not made yet: the stored tone it will get
        assertEquals("Sound: Default", chat.getSummary(context, true));

        NotificationChannel channel = new NotificationChannel("november_chat_message", "Chat", NotificationManager.IMPORTANCE_DEFAULT);
        // A channel with a null sound is silent, and its tone is named None/Silent.
        channel.setSound(null, null);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        assertEquals("None/Silent", chat.getTone(context));
    }
}
