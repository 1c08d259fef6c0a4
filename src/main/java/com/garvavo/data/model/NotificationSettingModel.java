/*
 * Reads and writes the notification settings of one group in the "MyGarvaVoData" preferences, and
 * falls back to resource defaults when a key has not been written. Each value getter pairs a
 * per-group key, found by a switch on the stored name, with that default. On Android 8.0 and up,
 * getTone and getSummary take importance, sound and do-not-disturb bypass from the group's system
 * notification channel when it exists, and from the stored preferences otherwise. Some reads
 * migrate old data as a side effect: an interval stored as a string is rewritten as an int, and
 * the shared "NormOverrideSilent" flag is copied to the per-group keys and then removed.
 */
package com.garvavo.data.model;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mytelemed.android.R;

/**
 * Per-group notification settings backed by the shared "MyGarvaVoData" preferences; one instance
 * covers exactly one of the four groups Chat, Comment, Normal or Stat.
 */
public class NotificationSettingModel {
    /**
     * Always one of the four accepted names, because the constructor checks it and the field is
     * final, so the key switches below always reach a named case rather than their null default.
     */
    @NonNull
    private final String name;
    @NonNull
    private final SharedPreferences preferences;
    @NonNull
    private final Resources resources;
    @NonNull
    private final NotificationManager notificationManager;

    /**
     * The preferences, notification service and resources are fetched before the name is checked.
     * The check is case-sensitive, so "chat" throws and no instance is created.
     */
    public NotificationSettingModel(@NonNull final Context context, @NonNull final String name) throws RuntimeException {
        this.preferences = context.getSharedPreferences("MyGarvaVoData", Context.MODE_PRIVATE);
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.resources = context.getResources();
        if (name.equals("Chat") || name.equals("Comment") || name.equals("Normal") || name.equals("Stat")) {
            this.name = name;
        } else {
            throw new RuntimeException(name + " is not a valid notification setting");
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Nullable
    public NotificationChannel getChannel() {
        // NotificationChannels are supported in Android 8.0 and up
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The system returns null when no channel with this id has been created yet, and
            // callers treat that the same as running below API 26.
            return (this.notificationManager.getNotificationChannel(this.getChannelKey()));
        } else {
            return (null);
        }
    }

    @Nullable
    public String getChannelKey() {
        @NonNull
        final String name = this.getName();
        // Each group maps to a fixed channel id, so changing one of these strings makes the lookup
        // find a different channel, or none.
        switch (name) {
            case "Chat":
                return "november_chat_message";
            case "Comment":
                return "tango_comment";
            case "Normal":
                return "hotel_normal_message";
            case "Stat":
                return "bravo_stat_message";
            default:
                return null;
        }
    }

    @NonNull
    public Boolean isEnabled() {
        // Falls back to the resource default until the group's enabled key has been written.
        return (this.preferences.getBoolean(this.getEnabledKey(), this.resources.getBoolean(R.bool.preference_enabled_default_value)));
    }

    @Nullable
    public String getEnabledKey() {
        @NonNull final String name = this.getName();
        switch (name) {
            case "Chat":
                return "ChatEnabled";
            case "Comment":
                return "CommentEnabled";
            case "Normal":
                return "NormalEnabled";
            case "Stat":
                return "StatEnabled";
            default:
                return null;
        }
    }

    @Nullable
    public Integer getInterval() {
        // Chat and Comment map to the shared "Interval" key, so for them this returns null without
        // reading preferences; only Normal and Stat read a stored interval.
        if (!this.getIntervalKey().equals("Interval")) {
            // Returning 0 here means repeat is off, while null means there is no usable stored
            // value.
            if (!this.isRepeatEnabled()) {
                return (0);
            }

            if (this.preferences.contains(this.getIntervalKey())) {
                try {
                    return (this.preferences.getInt(this.getIntervalKey(), this.resources.getInteger(R.integer.preference_interval_default_value)));
                } catch (ClassCastException ex) {
                    // Older versions stored the interval as a string; migrate it to an int
                    @Nullable String interval = this.preferences.getString(this.getIntervalKey(), String.valueOf(this.resources.getInteger(R.integer.preference_interval_default_value)));

                    if (interval != null) {
                        // A stored string that is not a number makes parseInt throw
                        // NumberFormatException, which is not caught here. Example: a stored "15"
                        // is rewritten as the int 15 under the same key and returned.
                        int value = Integer.parseInt(interval);

                        @NonNull SharedPreferences.Editor editor = this.preferences.edit();

                        // Remove and put go through one editor. apply updates the in-memory
                        // preferences at once, so the next call reads an int and skips this
                        // branch.
                        editor.remove(this.getIntervalKey());
                        editor.putInt(this.getIntervalKey(), value);
                        editor.apply();

                        return (value);
                    } else {
                        return (null);
                    }
                }
            }

            // A key that was never written gives null, not the resource default.
            return (null);
        }

        return (null);
    }

    @Nullable
    public String getIntervalKey() {
        @NonNull
        final String name = this.getName();
        // Chat and Comment share the "Interval" and "Repeat" keys, which getInterval and
        // isRepeatEnabled both screen out.
        switch (name) {
            case "Chat":
            case "Comment":
                return "Interval";
            case "Normal":
                return "NormalInterval";
            case "Stat":
                return "StatInterval";
            default:
                return null;
        }
    }

    @NonNull
    public String getName() {
        return (this.name);
    }

    @NonNull
    public Boolean isOverrideSilentEnabled() {
        // The group's own key wins. Next comes the legacy shared key, and with neither present the
        // result is false rather than the resource default.
        if (this.preferences.contains(this.getOverrideSilentKey()))
        {

            return (this.preferences.getBoolean(this.getOverrideSilentKey(), this.resources.getBoolean(R.bool.preference_override_silent_default_value)));
        } else if (this.preferences.contains("NormOverrideSilent"))
        {
            // Migrate the legacy key to the per-group key
            boolean value = this.preferences.getBoolean("NormOverrideSilent", this.resources.getBoolean(R.bool.preference_override_silent_default_value));

            @NonNull SharedPreferences.Editor editor = this.preferences.edit();

            editor.putBoolean(this.getOverrideSilentKey(), value);
            // The legacy key is shared, so the first group read migrates it to every group without
            // a key of its own and then removes it.
            for (String key : new String[] {"ChatOverrideSilent", "CommentOverrideSilent", "NormalOverrideSilent", "StatOverrideSilent"})
                if (!this.preferences.contains(key)) editor.putBoolean(key, value);
            editor.remove("NormOverrideSilent");
            editor.apply();

            return (value);
        } else
            return (Boolean.FALSE);
    }

    @Nullable
    public String getOverrideSilentKey()
    {
        @NonNull final String name = this.getName();
        switch (name)
        {
            case "Chat":
                return "ChatOverrideSilent";
            case "Comment":
                return "CommentOverrideSilent";
            case "Normal":
                return "NormalOverrideSilent";
            case "Stat":
                return "StatOverrideSilent";
            default:
                return null;
        }
    }

    public void setOverrideSilent(@NonNull final Boolean overrideSilent)
    {
        // Writes only on API 24 and 25; on any other level the call changes nothing. The flag goes
        // to all four groups whichever instance is called, so one call overrides every group's own
        // value.
        if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.N) || (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1)) {
            // Apply the setting to every notification group
            @NonNull SharedPreferences.Editor editor = this.preferences.edit();
            editor.putBoolean("ChatOverrideSilent", overrideSilent);
            editor.putBoolean("CommentOverrideSilent", overrideSilent);
            editor.putBoolean("NormalOverrideSilent", overrideSilent);
            editor.putBoolean("StatOverrideSilent", overrideSilent);
            editor.apply();
        }
    }

    @NonNull
    public Boolean isRepeatEnabled() {
        // Chat and Comment use the shared "Repeat" key, so this is false for them without a read.
        // Normal and Stat read their own key, falling back to the resource default.
        return (!this.getRepeatKey().equals("Repeat") && this.preferences.getBoolean(this.getRepeatKey(), this.resources.getBoolean(R.bool.preference_repeat_default_value)));
    }

    @Nullable
    public String getRepeatKey() {
        @NonNull final String name = this.getName();
        switch (name) {
            case "Chat":
            case "Comment":
                return "Repeat";
            case "Normal":
                return "NormalRepeat";
            case "Stat":
                return "StatRepeat";
            default:
                return null;
        }
    }

    @NonNull
    public String getTone(@NonNull final Context context) {
        // Until the group's channel is created, the stored tone it will be created with is shown.
        final NotificationChannel channel = this.getChannel();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channel != null) {
            // A channel without a sound, or with one that cannot be resolved, has no ringtone.
            @Nullable final Ringtone ringtone = RingtoneManager.getRingtone(context, channel.getSound());

            // A channel below IMPORTANCE_DEFAULT plays no sound, so it is reported as
            // "None/Silent" even when a sound is set. Example: an IMPORTANCE_LOW channel with a
            // resolvable ringtone still shows "None/Silent".
            return (channel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT && ringtone != null ? ringtone.getTitle(context) : "None/Silent");
        } else {
            // Below API 26, or before the channel exists, this shows the title saved by
            // setTonePath, or the resource default if none was saved.
            return this.preferences.getString(this.getToneKey(), this.resources.getString(R.string.preference_tone_default_value));
        }
    }

    @Nullable
    public String getToneKey() {
        @NonNull final String name = this.getName();
        switch (name) {
            case "Chat":
                return "ChatTone";
            case "Comment":
                return "CommentTone";
            case "Normal":
                return "NormalTone";
            case "Stat":
                return "StatTone";
            default:
                return null;
        }
    }

    public void setTone(@NonNull final Context context, @Nullable final Uri uri) {
        // Only the path setter runs, and it also stores the title, so nothing is stored on API 26
        // and up.
        this.setTonePath(context, uri);
    }

    @NonNull
    public String getTonePath()
        {
            // With no stored path the system default notification sound URI is returned as a
            // string.
            return (this.preferences.getString(this.getTonePathKey(), Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
        }

    @Nullable
    public String getTonePathKey()
    {
        @NonNull final String name = this.getName();
        switch (name)
        {
            case "Chat":
                return "ChatTonePath";
            case "Comment":
                return "CommentTonePath";
            case "Normal":
                return "NormalTonePath";
            case "Stat":
                return "StatTonePath";
            default:
                return null;
        }
    }

    public void setTonePath(@NonNull final Context context, @Nullable final Uri uri) {
        // On API 26 and up nothing is stored, because there getTone reads the sound from the
        // channel when it exists.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // This title is used for a null uri, and for a uri whose ringtone cannot be resolved:
            // "None" on API 23 to 25, "Silent" below 23.
            @NonNull final String tone = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? "None" : "Silent");
            @Nullable String path;
            @NonNull String title = tone;

            if (uri != null) {
                path = uri.toString();
                @Nullable final Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
                if (path.startsWith("content://settings")) {
                    title = "Default";
                } else if (ringtone != null) {
                    title = ringtone.getTitle(context);
                }
            } else {
                // A null uri is stored as an empty path. The key then exists, so getTonePath
                // returns "" instead of the default URI.
                path = "";
            }

            @NonNull final SharedPreferences.Editor editor = this.preferences.edit();
            // Title and path are written in one edit, so the shown tone and the stored path change
            // together.
            editor.putString(this.getToneKey(), title);
            editor.putString(this.getTonePathKey(), path);
            editor.apply();
        }
    }

    @NonNull
    public Boolean isVibrateEnabled() {
        return (this.preferences.getBoolean(this.getVibrateKey(), this.resources.getBoolean(R.bool.preference_vibrate_default_value)));
    }

    @Nullable
    public String getVibrateKey() {
        @NonNull final String name = this.getName();
        switch (name) {
            case "Chat":
                return "ChatVibrate";
            case "Comment":
                return "CommentVibrate";
            case "Normal":
                return "NormalVibrate";
            case "Stat":
                return "StatVibrate";
            default:
                return null;
        }
    }

    @NonNull
    public Boolean isNormalMessage()
    {
        return this.getName().equals("Normal");
    }

    @NonNull
    public String getSummary(@Nullable final Context context, final boolean includeRepeatDetails) {
        // A null context cannot resolve the resource strings, so "Unknown" is returned without
        // reading any setting.
        if (context == null) {
            return "Unknown";
        } else {
            @NonNull String summary;

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                final NotificationChannel channel = this.getChannel();
                boolean overrideSilent = false;
                // With no channel yet on API 26+, the summary is still built and getTone shows the
                // stored tone.
                if (channel != null) {

                    // On API 26 and up only the channel decides this: IMPORTANCE_NONE means the
                    // channel is blocked and gives "Disabled", and the stored enabled flag is not
                    // read.
                    if (channel.getImportance() != NotificationManager.IMPORTANCE_NONE) {
                        overrideSilent = channel.canBypassDnd();
                    } else {
                        return "Disabled";
                    }
                }

                // The result is an optional override-silent title and newline, then "<sound
                // title>: <tone>", then the repeat part. Example: with bypass on, a tone "Chime"
                // and a 15 minute Normal repeat, it reads "<override title>\n<sound title>: Chime,
                // 15 Min Repeat". The repeat part can only appear for Normal and Stat, because
                // isRepeatEnabled is false for Chat and Comment.
                summary = String.format("%1$s%2$s: %3$s%4$s",
                        (overrideSilent ? context.getString(R.string.settings_notifications_preference_override_silent_title) + "\n" : ""),
                        context.getString(R.string.settings_notifications_preference_sound_title),
                        this.getTone(context),
                        (includeRepeatDetails && this.isRepeatEnabled() && this.getInterval() != null ? ", " + this.getInterval() + " Min Repeat" : ""));

            } else {
                // Below API 26 the stored enabled flag decides. Reading override-silent here can
                // also migrate the legacy key as a side effect.
                if (this.isEnabled()) {
                    Boolean overrideSilent = this.isOverrideSilentEnabled();

                    summary = String.format("%1$s%2$s: %3$s%4$s",
                            (overrideSilent ? context.getString(R.string.settings_notifications_preference_override_silent_title) + "\n" : ""),
                            context.getString(R.string.settings_notifications_preference_sound_title),
                            this.getTone(context),
                            (includeRepeatDetails && this.isRepeatEnabled() && this.getInterval() != null ? ", " + this.getInterval() + " Min Repeat" : ""));
                } else {
                    return "Disabled";
                }
            }

            return (summary);
        }
    }
}
