/*
 * Drives the push service directly with data payloads and checks what it produces: the
 * notifications it posts, the local broadcasts it sends and, for chat pushes, the open
 * conversation list. listen runs before each test and records every local broadcast for the three
 * notification actions in broadcasts, which the tests read by index. push builds a payload from
 * alternating keys and values and hands it to a freshly created service. It then drains the main
 * looper so the broadcasts arrive before any assertion. Notification content, channels and ids are
 * read back through the shadow of the system NotificationManager.
 */
package com.garvavo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.AppHarness;
import com.garvavo.data.model.RegisteredDeviceModel;
import com.garvavo.stubs.StubStore;
import com.garvavo.ui.main.MainActivity;
import com.garvavo.ui.main.chat_messages.ChatConversationsFragmentTest;
import com.garvavo.ui.main.chat_messages.detail.ChatMessageDetailFragment;
import com.google.firebase.messaging.RemoteMessage;
import com.mytelemed.android.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyGarvaVoMessagingServiceTest extends AppHarness {

    /**
     * Filled on the main looper by the receiver registered in listen; JUnit makes a new instance
     * per test, so each test starts with an empty list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private NotificationManager notificationManager;

    @Before
    public void listen() {
        Context context = RuntimeEnvironment.getApplication();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter filter = new IntentFilter("ChatMessageFirebaseNotification");
        filter.addAction("MessageCommentFirebaseNotification");
        filter.addAction("MessageFirebaseNotification");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Hands the payload to the service as the push service does. */
    private static void push(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("garvavo@fcm.googleapis.com");
        // Arguments pair up as key then value, so an odd count throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) message.addData(keysAndValues[i], keysAndValues[i + 1]);
        Robolectric.buildService(MyGarvaVoMessagingService.class).create().get().onMessageReceived(message.build());
        shadowOf(Looper.getMainLooper()).idle(); // the local broadcasts
    }

    @Test
    public void aChatPushNotifiesBroadcastsAndRefreshesTheOpenList() throws Exception {
        MainActivity activity = launchMain("dreyes", "Lantern-Bay-42");
        ChatConversationsFragmentTest.openChat(activity);
        RecyclerView list = activity.findViewById(R.id.recyclerViewChatConversations);
        // Three conversations must be on screen before the push, so that the refresh can be seen
        // to change the first row.
        waitFor(() -> list.getChildCount() == 3);

        StubStore.ChatMessage message = ChatConversationsFragmentTest.addChatMessage(302, 4, "Huddle is in room 2.");
        push("chatMsgID", String.valueOf(message.ID), "text", message.text);

        // The chat notification's id is the chat message ID narrowed to int.
        Notification notification = shadowOf(notificationManager).getNotification((int) message.ID);
        assertEquals("november_chat_message", notification.getChannelId());
        assertEquals("New Secure Chat", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Huddle is in room 2.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("ChatMessageFirebaseNotification", broadcasts.get(0).getAction());
        assertEquals(message.ID, broadcasts.get(0).getLongExtra("chatConversationId", 0));
        // The open list reloads asynchronously, so the test polls until the pushed text reaches
        // the first row.
        waitFor(() -> ChatConversationsFragmentTest.text(list.getChildAt(0), R.id.textViewText).equals("Huddle is in room 2."));
    }

    @Test
    public void tappingAChatNotificationOpensTheConversation() throws Exception {
        launchMain("dreyes", "Lantern-Bay-42"); // the app is open when the notification is tapped
        // Keys are capitalised here, unlike the previous test, and the service must accept this
        // spelling too.
        push("ChatMsgID", "3401", "Text", "Could you look over the triage protocol draft when you have a minute?");

        Intent tap = shadowOf(shadowOf(notificationManager).getNotification(3401).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Launching MainActivity with the saved tap intent must open the chat detail fragment
        // showing the one message.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof ChatMessageDetailFragment);
        ListView messages = activity.findViewById(R.id.listViewChatMessages);
        waitFor(() -> messages.getChildCount() == 1);
        assertEquals("Could you look over the triage protocol draft when you have a minute?",
                ChatConversationsFragmentTest.text(messages.getChildAt(0), R.id.textViewText));
    }

    @Test
    public void aCommentPushNotifiesAndBroadcasts() {
        push("Commenter", "Sam Okafor", "DeliveryID", "7001", "MessageID", "5001");

        // The notification id and the broadcast's messageId both come from DeliveryID, 7001, not
        // from MessageID.
        Notification notification = shadowOf(notificationManager).getNotification(7001);
        assertEquals("tango_comment", notification.getChannelId());
        assertEquals("New Comment", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New Comment from Sam Okafor", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("MessageCommentFirebaseNotification", broadcasts.get(0).getAction());
        assertEquals(7001, broadcasts.get(0).getLongExtra("messageId", 0));
        assertEquals(7001, shadowOf(notification.contentIntent).getSavedIntent().getLongExtra("messageId", 0));
    }

    @Test
    public void aMessagePushCountsItsKindsAndTakesTheStatSettings() {
        // Preferences are written before the push, since the channels must reflect them once the
        // push has been handled.
        preferences().edit().putBoolean("StatVibrate", false).putString("StatTonePath", "content://media/internal/audio/media/7")
                .putBoolean("NormalVibrate", true).commit();
        push("NewMsgCount", "3", "PrioMsgCount", "2", "StatMsgCount", "1", "DeliveryID", "7002");

        // Message notifications use the fixed id 1 whatever the delivery.
        Notification notification = shadowOf(notificationManager).getNotification(1);
        assertEquals("bravo_stat_message", notification.getChannelId());
        assertEquals("New Message", notification.extras.getString(Notification.EXTRA_TITLE));
        // With a STAT count above zero the STAT channel is used, and the text gives the total,
        // then the STAT count, then the PRIO count.
        assertEquals("3 New Messages (1 STAT) (2 PRIO)", notification.extras.getString(Notification.EXTRA_TEXT));
        NotificationChannel stat = notificationManager.getNotificationChannel("bravo_stat_message");
        assertFalse(stat.shouldVibrate());
        assertEquals(Uri.parse("content://media/internal/audio/media/7"), stat.getSound());
        assertTrue(notificationManager.getNotificationChannel("hotel_normal_message").shouldVibrate());
        assertEquals("MessageFirebaseNotification", broadcasts.get(0).getAction());
        assertEquals(7002, broadcasts.get(0).getLongExtra("messageId", 0));

        // Counts of zero drop their parts and a total of one takes the singular; without STAT the
        // normal channel is used.
        push("NewMsgCount", "1", "PrioMsgCount", "0", "StatMsgCount", "0", "DeliveryID", "7003");
        notification = shadowOf(notificationManager).getNotification(1);
        assertEquals("hotel_normal_message", notification.getChannelId());
        assertEquals("1 New Message", notification.extras.getString(Notification.EXTRA_TEXT));
        // A tap opens the newest message
        assertEquals(7003, shadowOf(notification.contentIntent).getSavedIntent().getLongExtra("messageId", 0));
        // The second message notification replaced the first under id 1, so only one is posted.
        assertEquals(1, shadowOf(notificationManager).size());
    }

    @Test
    public void aNewTokenRegistersTheDeviceAtTheServer() throws Exception {
        signIn("dreyes", "Lantern-Bay-42");
        preferences().edit().putString("Telephone", "(555) 201-0102").commit();
        // onNewToken is called on a freshly created service after the number is stored, as the
        // push library would call it.
        Robolectric.buildService(MyGarvaVoMessagingService.class).create().get().onNewToken("push-token-2");

        // Registration runs in the background, so the test polls until the device model reports it
        // registered.
        waitFor(() -> RegisteredDeviceModel.getInstance().isRegistered());
        StubStore.Registration registration = server.store().registrations.get(0);
        assertEquals("push-token-2", registration.token);
        // The registration carries the user ID of the account signed in above.
        assertEquals(1, registration.userID);
        assertEquals(RegisteredDeviceModel.getInstance().getId(), registration.deviceID);
    }

    @Test
    public void anUnknownPayloadDoesNothing() {
        // None of the chat, comment or message payload keys is present, so neither a notification
        // nor a broadcast may result.
        push("Unrelated", "1");

        assertEquals(0, shadowOf(notificationManager).size());
        assertTrue(broadcasts.isEmpty());
    }
}
