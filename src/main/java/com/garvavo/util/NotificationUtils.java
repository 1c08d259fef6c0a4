package com.garvavo.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.mytelemed.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the app's notification channels on construction and builds notifications for them.
 */
public class NotificationUtils extends ContextWrapper
{
    private NotificationManager notificationManager;

    public NotificationUtils(Context base)
    {
        super(base);

        // Setup notification channels for Oreo and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Add the assorted notification channels to a list.
            List<NotificationChannel> channelList = new ArrayList<>();

            // Channel settings come from stored preferences; keys not yet saved fall back to the
            // defaults passed here.
            SharedPreferences sharedPreferences = getSharedPreferences("MyGarvaVoData", MODE_PRIVATE);

            // Channel IDs must match the ones used in createNotification. The system keeps sound,
            // vibration and DND settings of an existing channel, so later preference changes do
            // not reach a channel that was already created.
            channelList.add(initializeNotificationChannel("november_chat_message",
                    getString(R.string.notification_channel_chat_message),
                    sharedPreferences.getBoolean("ChatOverrideSilent", false),
                    sharedPreferences.getBoolean("ChatVibrate", true),
                    sharedPreferences.getString("ChatTonePath",
                            Settings.System.DEFAULT_NOTIFICATION_URI.toString())));

            channelList.add(initializeNotificationChannel("tango_comment",
                    getString(R.string.notification_channel_comment),
                    sharedPreferences.getBoolean("CommentOverrideSilent", false),
                    sharedPreferences.getBoolean("CommentVibrate", true),
                    sharedPreferences.getString("CommentTonePath",
                            Settings.System.DEFAULT_NOTIFICATION_URI.toString())));

            // Normal and STAT messages default to bypassing Do Not Disturb, while chat and
            // comments do not.
            channelList.add(initializeNotificationChannel("hotel_normal_message",
                    getString(R.string.notification_channel_normal_message),
                    sharedPreferences.getBoolean("NormalOverrideSilent", true),
                    sharedPreferences.getBoolean("NormalVibrate", true),
                    sharedPreferences.getString("NormalTonePath",
                            Settings.System.DEFAULT_NOTIFICATION_URI.toString())));

            channelList.add(initializeNotificationChannel("bravo_stat_message",
                    getString(R.string.notification_channel_stat_message),
                    sharedPreferences.getBoolean("StatOverrideSilent", true),
                    sharedPreferences.getBoolean("StatVibrate", true),
                    sharedPreferences.getString("StatTonePath",
                            Settings.System.DEFAULT_NOTIFICATION_URI.toString())));

            // Create the different notification channels.
            getNotificationManager().createNotificationChannels(channelList);
        }
    }

    private NotificationManager getNotificationManager()
    {
        if (notificationManager == null)
        {
            this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return this.notificationManager;
    }

    /**
     * Returns null below Oreo; the constructor only calls this on Oreo and above, so no null
     * enters the channel list.
     */
    private NotificationChannel initializeNotificationChannel(String notificationChannelId, CharSequence name, Boolean shouldOverrideDoNotDisturb, Boolean shouldVibrate, String soundUrl)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, name, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(shouldVibrate);
            notificationChannel.setBypassDnd(shouldOverrideDoNotDisturb);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setShowBadge(true);
            // soundUrl must be a parseable URI string; the default is the system notification
            // sound.
            notificationChannel.setSound(Uri.parse(soundUrl), audioAttributes);

            return notificationChannel;
        }
        else
        {
            return null;
        }
    }

    /**
     * Below Oreo the channel does not exist, so sound, vibration, priority and visibility are set
     * on each notification from the arguments. On Oreo and above these arguments are ignored and
     * the channel settings apply.
     */
    private NotificationCompat.Builder createNotification(String notificationChannelId, Intent intent, String contentDescription, int notificationId, String contentTitle, String urlToSound, boolean shouldVibrate)
    {
        // Create a notification.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannelId)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(PendingIntent.getActivity(getApplicationContext(), notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setContentText(contentDescription)
                .setContentTitle(contentTitle)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.notification);

        // Set some additional settings for Nougat and below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            // Set the type of alert, the importance/prioritization, and the filepath to the optional sound.
            notificationBuilder
                    .setDefaults(shouldVibrate ? Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS : Notification.DEFAULT_LIGHTS)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setSound(urlToSound != null && !urlToSound.equals("") ? Uri.parse(urlToSound) : null);

            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        return notificationBuilder;
    }

    /**
     * Creates a standard chat message notification.
     * @param intent The intent to be launched when the notification is pressed.
     * @param contentDescription A description of the notification.
     * @param notificationId The ID of the notification.
     * @param contentTitle The title of the notification.
     * @param urlToSound Path to the sound to be played with the notification.
     * @param shouldVibrate Flag to indicate if the device should vibrate when the notification occurs.
     * @return Result of the attempt to create the notification with these parameters.
     */
    public NotificationCompat.Builder createChatMessageNotification(Intent intent, String contentDescription, int notificationId, String contentTitle, String urlToSound, boolean shouldVibrate)
    {
        return createNotification("november_chat_message", intent, contentDescription, notificationId, contentTitle, urlToSound, shouldVibrate);
    }

    /**
     * Creates a standard comment notification.
     * @param intent The intent to be launched when the notification is pressed.
     * @param contentDescription A description of the notification.
     * @param notificationId The ID of the notification.
     * @param contentTitle The title of the notification.
     * @param urlToSound Path to the sound to be played with the notification.
     * @param shouldVibrate Flag to indicate if the device should vibrate when the notification occurs.
     * @return Result of the attempt to create the notification with these parameters.
     */
    public NotificationCompat.Builder createCommentNotification(Intent intent, String contentDescription, int notificationId, String contentTitle, String urlToSound, boolean shouldVibrate)
    {
        return createNotification("tango_comment", intent, contentDescription, notificationId, contentTitle, urlToSound, shouldVibrate);
    }

    /**
     * Creates a standard message notification.
     * @param intent The intent to be launched when the notification is pressed.
     * @param contentDescription A description of the notification.
     * @param contentTitle The title of the notification.
     * @param urlToSound Path to the sound to be played with the notification.
     * @param shouldVibrate Flag to indicate if the device should vibrate when the notification occurs.
     * @param isStatMessage Flag to indicate if the message is a STAT message.
     * @return Result of the attempt to create the notification with these parameters.
     */
    public NotificationCompat.Builder createMessageNotification(Intent intent, String contentDescription, String contentTitle, String urlToSound, boolean shouldVibrate, boolean isStatMessage)
    {
        // Every message notification uses ID 1 and so replaces the previous one, and it also
        // reuses the same PendingIntent request code, whose extras are then replaced by the new
        // message's.
        return createNotification(isStatMessage ? "bravo_stat_message" : "hotel_normal_message", intent, contentDescription, 1, contentTitle, urlToSound, shouldVibrate);
    }
}
