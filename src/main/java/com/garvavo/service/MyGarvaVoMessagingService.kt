/*
 * Receives Firebase Cloud Messaging data messages and turns each one into a system notification
 * plus an in-app local broadcast, and keeps the device's push token registered with the backend.
 * onMessageReceived normalizes the payload keys, then picks the chat, comment or message handler
 * by which key is present. Each handler reads a per-category NotificationSettingModel. Below
 * Android N, when the setting allows it, the handler raises the ringer and volumes before posting
 * and restores them afterwards. overrideSilent and restoreVolumeSettings share the saved-volume
 * fields and the shouldRestoreVolume flag, so a restore is meaningful only after an override on
 * the same instance.
 */
package com.garvavo.service

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.garvavo.BuildConfig
import com.garvavo.data.model.AuthenticationModel
import com.garvavo.data.model.NotificationSettingModel
import com.garvavo.data.model.RegisteredDeviceModel
import com.garvavo.data.remote.ApiService
import com.garvavo.data.remote.api.RegisteredDeviceApi
import com.garvavo.ui.main.MainActivity
import com.garvavo.util.NotificationUtils
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MyGarvaVoMessagingService : FirebaseMessagingService() {

    /**
     * Set in onCreate and used by every handler to tell in-app receivers that a notification
     * arrived.
     */
    private lateinit var localBroadcastManager: LocalBroadcastManager
    /**
     * The ringer mode saved by overrideSilent and written back by restoreVolumeSettings; this
     * initial value is never applied, because restoring requires shouldRestoreVolume, which is set
     * only after saving.
     */
    private var originalRingerMode: Int = AudioManager.RINGER_MODE_SILENT
    private var originalVolumeAlarm: Int = 0
    private var originalVolumeNotification: Int = 0
    /**
     * True only when overrideSilent actually changed the audio state, so restoreVolumeSettings
     * leaves untouched devices alone.
     */
    private var shouldRestoreVolume: Boolean = false

    companion object {
        private const val TAG = "MyGarvaVo"
    }

    override fun onCreate() {
        super.onCreate()
        localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext)
    }

    /**
     * Called when message is received.
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "*** Firebase Messaging Service: Message Received ***")
        Log.d(TAG, remoteMessage.toString())
        // Data keys are normalized to start with an upper-case letter
        val data = remoteMessage.data.mapKeys { it.key.replaceFirstChar { c -> if (c.isLowerCase()) c.titlecase(Locale.ROOT) else c.toString() } }
        // Payload values are written to the log only on debug builds.
        if (BuildConfig.BUILD_TYPE == "debug") {
            for ((key, value) in data) {
                Log.d(TAG, "*** Message Data $key: $value ***")
            }
        }
        // Only the first matching key decides the type, so a payload carrying both ChatMsgID and
        // Commenter is handled as a chat.
        if (data.containsKey("ChatMsgID")) {
            handleChatNotification(data)
        }
        else if (data.containsKey("Commenter")) {
            handleMessageCommentNotification(data)
        }
        else if (data.containsKey("NewMsgCount")) {
            handleMessageNotification(data)
        }
        else {
            Log.d(TAG, "*** MyGarvaVo Messaging Unknown Notification Type ***")
        }
    }

    /**
     * Called if the FCM registration token is updated. Ensures that the current token is registered.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "*** Firebase Messaging Service: New Firebase Token: $token ***")
        updateDeviceRegistration(token)
    }

    /**
     * Processes a chat message notification.
     * @param data The data received with the notification.
     */
    private fun handleChatNotification(data: Map<String, String>) {
        val chatSetting = NotificationSettingModel(applicationContext, "Chat")
        // The silent-mode override runs only below API 24 (Android N), and only when this
        // category's setting enables it.
        if (chatSetting.isOverrideSilentEnabled() && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            overrideSilent(applicationContext)
        }
        // A missing or non-numeric ID becomes 0; the modulo keeps the notification ID within Int
        // range, e.g. 12_345_678_901 gives 345_678_901.
        val chatMessageId = data["ChatMsgID"]?.toLongOrNull() ?: 0
        val notificationId = (chatMessageId % 1_000_000_000L).toInt()
        val intent = Intent("ChatMessageFirebaseNotification")
        val startIntent = Intent(applicationContext, MainActivity::class.java)
        // The extra is added only for a positive ID, so receivers and MainActivity see no
        // chatConversationId when the payload had none.
        if (chatMessageId > 0) {
            intent.putExtra("chatConversationId", chatMessageId)
            startIntent.putExtra("chatConversationId", chatMessageId)
        }
        val chatMessage = data["Text"]
        val notificationUtils = NotificationUtils(applicationContext)
        notificationUtils.createChatMessageNotification(startIntent, chatMessage, notificationId, "New Secure Chat", chatSetting.getTonePath(), chatSetting.isVibrateEnabled()).also { builder ->
            (applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(notificationId, builder.build())
        }
        // The in-app broadcast goes out after the system notification has been posted.
        localBroadcastManager.sendBroadcast(intent)
        // Restoring sleeps two seconds on this thread, so the raised volume stays in effect
        // briefly after notify returns.
        if (chatSetting.isOverrideSilentEnabled() && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            restoreVolumeSettings(applicationContext)
        }
    }

    /**
     * Processes a new message notification.
     * @param data The data received with the notification.
     */
    private fun handleMessageNotification(data: Map<String, String>) {
        // Each count defaults to 0 when it is absent or not an integer.
        val newMsgCount = data["NewMsgCount"]?.toIntOrNull() ?: 0
        val prioMsgCount = data["PrioMsgCount"]?.toIntOrNull() ?: 0
        val statMsgCount = data["StatMsgCount"]?.toIntOrNull() ?: 0
        // STAT notification settings take precedence over NORMAL ones when any STAT message is present.
        val messageSetting = if (statMsgCount > 0) NotificationSettingModel(applicationContext, "Stat") else NotificationSettingModel(applicationContext, "Normal")
        if (messageSetting.isOverrideSilentEnabled() && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            overrideSilent(applicationContext)
        }
        val deliveryId = data["DeliveryID"]?.toLongOrNull() ?: 0
        // A fixed ID means each new-message notification replaces the previous one instead of
        // adding another.
        val notificationId = 1
        val intent = Intent("MessageFirebaseNotification")
        val startIntent = Intent(applicationContext, MainActivity::class.java)
        if (deliveryId > 0) {
            intent.putExtra("messageId", deliveryId)
            startIntent.putExtra("messageId", deliveryId)
        }
        // For example new=3, stat=1, prio=2 gives "3 New Messages (1 STAT) (2 PRIO)"; new=1 with
        // no STAT or PRIO gives "1 New Message".
        val messageHeader = "$newMsgCount New Message${if (newMsgCount > 1) "s" else ""}" + if(statMsgCount > 0 && prioMsgCount > 0) " ($statMsgCount STAT) ($prioMsgCount PRIO)" else if(prioMsgCount > 0) " ($prioMsgCount PRIO)" else if (statMsgCount > 0) " ($statMsgCount STAT)" else ""
        val notificationUtils = NotificationUtils(applicationContext)
        // The final flag is true when at least one STAT message is present, matching the choice of
        // the Stat setting above.
        notificationUtils.createMessageNotification(startIntent, messageHeader, "New Message", messageSetting.getTonePath(), messageSetting.isVibrateEnabled(), (statMsgCount > 0)).also { builder ->
            (applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(notificationId, builder.build())
        }
        localBroadcastManager.sendBroadcast(intent)
        if (messageSetting.isOverrideSilentEnabled() && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            restoreVolumeSettings(applicationContext)
        }
    }

    /**
     * Processes a new comment notification.
     * @param data The data received with the notification.
     */
    private fun handleMessageCommentNotification(data: Map<String, String>) {
        val commentSetting = NotificationSettingModel(applicationContext, "Comment")
        if (commentSetting.isOverrideSilentEnabled() && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            overrideSilent(applicationContext)
        }
        val deliveryId = data["DeliveryID"]?.toLongOrNull() ?: 0
        val messageId = data["MessageID"]?.toLongOrNull() ?: 0
        // Stays 0 when neither ID is usable, so such comments all share notification ID 0.
        var notificationId = 0
        val intent = Intent("MessageCommentFirebaseNotification")
        val startIntent = Intent(applicationContext, MainActivity::class.java)
        // A positive DeliveryID takes precedence; MessageID is used only when there is none.
        if (deliveryId > 0) {
            intent.putExtra("messageId", deliveryId)
            startIntent.putExtra("messageId", deliveryId)
            notificationId = (deliveryId % 1_000_000_000).toInt()
        }
        else if (data.containsKey("MessageID")) {
            intent.putExtra("sentMessageId", messageId)
            startIntent.putExtra("sentMessageId", messageId)
            notificationId = (messageId % 1_000_000_000).toInt()
        }
        val notificationUtils = NotificationUtils(applicationContext)
        // The Commenter value is always present here, because this handler runs only when that key
        // exists.
        notificationUtils.createCommentNotification(startIntent, "New Comment from ${data["Commenter"]}", notificationId, "New Comment", commentSetting.getTonePath(), commentSetting.isVibrateEnabled()).also { builder ->
            (applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(notificationId, builder.build())
        }
        localBroadcastManager.sendBroadcast(intent)
        if (commentSetting.isOverrideSilentEnabled() && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            restoreVolumeSettings(applicationContext)
        }
    }

    /**
     * Forcibly overrides the device's silent mode.
     */
    private fun overrideSilent(context: Context) {
        // Checked again here, so the method does nothing on Android N and later whatever the
        // caller does.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            try {
                originalRingerMode = audioManager.ringerMode
                // The override runs only when the ringer is not normal or notification volume is
                // muted; otherwise nothing changes and the restore flag stays false.
                if ((originalRingerMode != AudioManager.RINGER_MODE_NORMAL) || (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0)) {
                    audioManager.ringerMode = AudioManager.RINGER_MODE_NORMAL
                    originalVolumeAlarm = audioManager.getStreamVolume(AudioManager.STREAM_ALARM)
                    originalVolumeNotification = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
                    // Alarm and notification streams are raised to their maximum;
                    // FLAG_REMOVE_SOUND_AND_VIBRATE suppresses the feedback for the alarm change.
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE)
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0)
                    shouldRestoreVolume = true
                }
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Restores the original volume and silent mode settings if they were changed.
     */
    private fun restoreVolumeSettings(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            try {
                if (shouldRestoreVolume) {
                    // The flag is cleared before restoring, so a second call cannot write the
                    // saved values again.
                    shouldRestoreVolume = false
                    // Blocks the calling thread for 2000 ms before the volumes go back.
                    Thread.sleep(2000)
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalVolumeAlarm, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE)
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, originalVolumeNotification, 0)
                    // The ringer mode is restored after the stream volumes.
                    audioManager.ringerMode = originalRingerMode
                }
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Updates the device registration by updating the stored FCM registration token.
     */
    private fun updateDeviceRegistration(token: String) {
        val registeredDeviceApi : RegisteredDeviceApi = ApiService.createService(RegisteredDeviceApi::class.java)
        val registeredDevice = RegisteredDeviceModel.getInstance()
        // The token is stored and the device marked unregistered before the checks, so a deferred
        // registration still keeps the new token.
        registeredDevice.setIsRegistered(false)
        registeredDevice.setToken(token)
        // Registration is only attempted when a telephone number is available.
        if (!registeredDevice.hasPhoneNumber()) {
            Log.d(TAG, "*** Firebase Messaging Service: Device Registration Pending: No Telephone Number Available ***")
        }
        else if (!AuthenticationModel.getInstance().hasAccessToken()) { // Registration also needs an access token.
            Log.d(TAG, "*** Firebase Messaging Service: Device Registration Pending: No Access Token Available ***")
        }
        else if (BuildConfig.BUILD_TYPE == "debug") { // Skip device registration on debug builds.
            Log.d(TAG, "*** Firebase Messaging Service: Skip Device Registration when on Debug ***")
        }
        else {
            // The request runs on the IO dispatcher in a new scope not tied to the service, so
            // this method returns at once.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val response = registeredDeviceApi.registerDevice(registeredDevice)
                    if (response.isSuccessful) {
                        // Only a successful HTTP response marks the device registered; errors and
                        // exceptions leave it false.
                        registeredDevice.setIsRegistered(true)
                    }
                    else {
                        Log.d(TAG, "*** Firebase Messaging Service: Device Registration Error ***")
                    }
                }
                catch (e: Exception) {
                    e.printStackTrace()
                    Log.d(TAG, "*** $e ***")
                }
            }
        }
    }

}
