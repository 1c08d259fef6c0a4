/*
 * Robolectric tests for the chat screens: the conversation list, a conversation's messages, the
 * new-conversation flow with its participant picker, selection and deletion, and logout on a
 * refused session. Static helpers drive the UI with real menu actions and touch events, and wait
 * until a list holds a given count before reading its rows. addChatMessage writes straight into
 * the server's store under its lock, so a test can make a message appear as if another participant
 * sent it. Each test launches and logs in the main activity, opens the chat screen and checks both
 * the views and the store.
 */
package com.garvavo.ui.main.chat_messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garvavo.AppHarness;
import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.stubs.StubStore;
import com.garvavo.ui.login.LoginActivity;
import com.garvavo.ui.main.MainActivity;
import com.garvavo.ui.main.chat_messages.detail.ChatMessageDetailFragment;
import com.garvavo.ui.main.messages.recipients.MessageRecipientsFragment;
import com.google.android.material.navigation.NavigationView;
import com.mytelemed.android.R;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChatConversationsFragmentTest extends AppHarness {

    /** Opens the chat screen from the drawer, as the user does. */
    public static void openChat(MainActivity activity) {
        // performIdentifierAction goes through the menu's own callback as a tap would, unlike
        // calling the activity's selection handler directly.
        NavigationView navigation = activity.findViewById(R.id.navigationView);
        navigation.getMenu().performIdentifierAction(R.id.navigationChatMessages, 0);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof ChatConversationsFragment);
    }

    /** The list once it holds that many conversations (the small test screen shows three rows). */
    private static RecyclerView rows(MainActivity activity, int count) {
        RecyclerView list = activity.findViewById(R.id.recyclerViewChatConversations);
        // Both conditions are needed: the adapter count proves the data arrived, and a child count
        // above zero proves rows are laid out, because callers read rows through getChildAt.
        waitFor(() -> list.getAdapter().getItemCount() == count && list.getChildCount() > 0);
        return list;
    }

    /** The row of the message at that position, as the conversation's list shows it. */
    private static View message(ListView messages, int position) {
        // A null convertView makes the adapter inflate a new row, so a position can be read even
        // when the ListView has not laid it out on screen.
        return messages.getAdapter().getView(position, null, messages);
    }

    /** Opens the conversation in that row and returns its messages once it holds that many. */
    private static ListView openConversation(MainActivity activity, int row, int count) {
        // Waits for three conversations before clicking, so this helper only fits tests where the
        // list holds three; row is an index among the visible children.
        rows(activity, 3).getChildAt(row).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof ChatMessageDetailFragment);
        ListView messages = activity.findViewById(R.id.listViewChatMessages);
        // Waits for the adapter as well as the count, because the detail screen sets its adapter
        // only after its view exists.
        waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == count);
        return messages;
    }

    public static String text(View view, int id) {
        // Throws if the id is missing from the view or is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A new message in a conversation of the stand-in, as another participant's app sends it. */
    public static StubStore.ChatMessage addChatMessage(long chatId, long senderId, String text) {
        StubStore store = server.store();
        // Holding the store's monitor keeps code that also synchronizes on the store from seeing
        // nextId or a chat's message list half updated.
        synchronized (store) {
            StubStore.ChatMessage message = new StubStore.ChatMessage();
            // The post-increment hands each new message the current counter value and moves the
            // counter on, so two calls never share an ID.
            message.ID = store.nextId++;
            message.senderID = senderId;
            message.text = text;
            // The send time is in UTC with nanoseconds dropped, giving whole seconds.
            message.sent = LocalDateTime.now(ZoneOffset.UTC).withNano(0);
            // The sender counts as having opened their own message, so it is unread only for the
            // other participants.
            message.openedBy.add(senderId);
            // The message is added to each chat with that ID; if none matches it is still returned
            // but belongs to no chat.
            for (StubStore.Chat chat : store.chats) if (chat.ID == chatId) chat.messages.add(message);
            return message;
        }
    }

    /** A finger on the row: a tap, or held past the long-press time. */
    private static void touch(RecyclerView list, int row, boolean hold) {
        View view = list.getChildAt(row);
        // The touch point is the centre of the row, in the list's coordinates.
        float x = view.getX() + view.getWidth() / 2f, y = view.getY() + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding 100 ms past the long-press timeout lets the long-press callback fire; 50 ms
        // stays under the timeout, so the up event reads as a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold ? ViewConfiguration.getLongPressTimeout() + 100 : 50));
        // The up event reuses the down time so the two events form one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A finger pulling the list down from its top. The layout calls its refresh listener when its
     * spinner animation ends, which Robolectric never draws: the test calls it as the layout would.
     */
    private static void pullDown(SwipeRefreshLayout layout) {
        float x = layout.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Twenty move events, from y 30 to 600 in steps of 30, drag well past the distance that
        // starts a refresh.
        for (int y = 30; y <= 600; y += 30)
            layout.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 600, 0));
        // The layout must already show it is refreshing, which proves the gesture was seen as a
        // pull before the listener is called by hand.
        assertTrue(layout.isRefreshing());
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
    }

    @Test
    public void theListShowsTheConversationsNewestFirstAndAPullRefreshesIt() throws Exception {
        MainActivity activity = launchMain("dreyes", "Lantern-Bay-42");
        openChat(activity);
        RecyclerView list = rows(activity, 3);

        // Rows 0 and 2 are the first and last of the three the screen shows.
        View top = list.getChildAt(0), last = list.getChildAt(2);
        assertEquals("Mira Lindqvist", text(top, R.id.textViewChatParticipants));
        assertEquals("Could you look over the triage protocol draft when you have a minute?", text(top, R.id.textViewText));
        assertEquals(View.VISIBLE, top.findViewById(R.id.imageViewUnread).getVisibility());
        assertEquals("Noted, I will be there.", text(last, R.id.textViewText));
        // The read row uses INVISIBLE rather than GONE, so the indicator keeps its space.
        assertEquals(View.INVISIBLE, last.findViewById(R.id.imageViewUnread).getVisibility());

        // Puts a new message from user 4 into chat 302; after the refresh that conversation should
        // rise to the top and show as unread to the logged-in user.
        addChatMessage(302, 4, "Huddle is in room 2.");
        pullDown(activity.findViewById(R.id.swipeRefreshLayout));
        waitFor(() -> text(list.getChildAt(0), R.id.textViewText).equals("Huddle is in room 2."));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.imageViewUnread).getVisibility());
    }

    @Test
    public void aConversationIsReadAndAMessageSentInIt() throws Exception {
        MainActivity activity = launchMain("dreyes", "Lantern-Bay-42");
        openChat(activity);
        ListView messages = openConversation(activity, 1, 3); // 301, with Sam Okafor
        assertEquals("Okafor, Sam", text(activity.findViewById(R.id.layoutChatParticipants), R.id.textViewChatParticipants));
        // Position 0 was received and position 1 was sent by the logged-in user; they differ in
        // sender text and in gravity.
        View received = message(messages, 0), sent = message(messages, 1);
        assertEquals("Can you cover my 3 pm clinic on Thursday?", text(received, R.id.textViewText));
        assertEquals("Sam Okafor", text(received, R.id.textViewSender));
        assertEquals(Gravity.START, ((LinearLayout.LayoutParams) received.findViewById(R.id.textViewText).getLayoutParams()).gravity);
        assertEquals("Yes, I can take it.", text(sent, R.id.textViewText));
        assertEquals(Gravity.END, ((LinearLayout.LayoutParams) sent.findViewById(R.id.textViewText).getLayoutParams()).gravity);
        // Opening the conversation must mark each of its messages as opened by user 1 on the
        // server.
        assertTrue(server.store().chatOfMessage(3103).messages.stream().allMatch(m -> m.openedBy.contains(1L)));

        ((EditText) activity.findViewById(R.id.editTextChatMessage)).setText("See you Thursday.");
        activity.findViewById(R.id.buttonSendChatMessage).performClick();
        // The list grows to four only once the send has succeeded and the screen has refreshed.
        waitFor(() -> messages.getAdapter().getCount() == 4);
        View mine = message(messages, 3);
        assertEquals("See you Thursday.", text(mine, R.id.textViewText));
        assertEquals(Gravity.END, ((LinearLayout.LayoutParams) mine.findViewById(R.id.textViewText).getLayoutParams()).gravity);
        List<StubStore.ChatMessage> stored = server.store().chatOfMessage(3103).messages;
        assertEquals("See you Thursday.", stored.get(3).text);
        // The stored message is the fourth in the chat and has user 1 as its sender.
        assertEquals(1L, stored.get(3).senderID);

        activity.onBackPressed(); // the list again: the conversation on top, read
        // Back on the list, the conversation with the new message must be first; it shows as read
        // because the user has just viewed it.
        waitFor(() -> text(rows(activity, 3).getChildAt(0), R.id.textViewText).equals("See you Thursday."));
        assertEquals(View.INVISIBLE, rows(activity, 3).getChildAt(0).findViewById(R.id.imageViewUnread).getVisibility());
    }

    @Test
    public void aNewConversationStartsWithAPickedParticipant() throws Exception {
        MainActivity activity = launchMain("dreyes", "Lantern-Bay-42");
        openChat(activity);
        rows(activity, 3);
        // The create button opens an empty conversation screen with no participant yet.
        activity.findViewById(R.id.buttonCreateChatConversation).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof ChatMessageDetailFragment);

        activity.findViewById(R.id.layoutChatParticipants).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof MessageRecipientsFragment);
        ListView participants = activity.findViewById(R.id.listViewMessageRecipients);
        // Waits for three laid-out rows, since the row at index 0 is clicked next.
        waitFor(() -> participants.getChildCount() == 3);
        assertEquals("Jun Park", text(participants.getChildAt(0), R.id.textViewMessageRecipientName));
        participants.getChildAt(0).findViewById(R.id.layoutAdapterMessageRecipient).performClick();
        // Save returns to the conversation screen, whose participant label is then expected in
        // last-name-first form.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof ChatMessageDetailFragment);
        assertEquals("Park, Jun", text(activity.findViewById(R.id.layoutChatParticipants), R.id.textViewChatParticipants));

        ((EditText) activity.findViewById(R.id.editTextChatMessage)).setText("Welcome to the team.");
        activity.findViewById(R.id.buttonSendChatMessage).performClick();
        ListView messages = activity.findViewById(R.id.listViewChatMessages);
        waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1);
        assertEquals("Welcome to the team.", text(message(messages, 0), R.id.textViewText));
        // A new conversation is appended to the store's chat list, so the last entry is the one
        // just made.
        StubStore.Chat chat = server.store().chats.get(server.store().chats.size() - 1);
        // Participant IDs are stored with the sender first, then the picked user.
        assertEquals(List.of(1L, 4L), chat.participantIDs);
        assertEquals("Welcome to the team.", chat.messages.get(0).text);

        activity.onBackPressed();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof ChatConversationsFragment);
        // The list now holds four conversations, with the new one at the top.
        RecyclerView list = rows(activity, 4);
        assertEquals("Welcome to the team.", text(list.getChildAt(0), R.id.textViewText));
    }

    @Test
    public void aLongPressSelectsAndDeleteRemovesEachSelectedConversation() throws Exception {
        MainActivity activity = launchMain("dreyes", "Lantern-Bay-42");
        openChat(activity);
        RecyclerView list = rows(activity, 3);

        touch(list, 2, true); // 302, read
        assertTrue(list.getChildAt(2).isActivated());
        touch(list, 1, false); // 301, with an unread message
        assertTrue(list.getChildAt(1).isActivated());
        // Once a long press has started selection, each tap toggles a row, so two taps on row 0
        // leave it unselected.
        touch(list, 0, false);
        touch(list, 0, false); // selected and deselected again
        assertTrue(!list.getChildAt(0).isActivated());

        activity.findViewById(R.id.action_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Of the two selected conversations only 301 has an unread message, so the warning counts
        // one.
        assertEquals("Warning: 1 of these secure chat messages has not been read yet. Selecting Continue will delete it from our system.",
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waits until a single conversation is left on screen.
        rows(activity, 1);
        // The store keeps exactly one conversation for user 1 after the delete, and it is 304.
        assertEquals(1, server.store().chats.stream().filter(c -> c.participantIDs.contains(1L)).count());
        assertEquals(304, server.store().chats.stream().filter(c -> c.participantIDs.contains(1L)).findFirst().get().ID);
    }

    @Test
    public void aRefusedSessionLogsOut() throws Exception {
        MainActivity activity = launchMain("dreyes", "Lantern-Bay-42");
        server.store().expireAccessTokens();
        AuthenticationModel.getInstance().setRefreshToken("no-longer-valid");
        openChat(activity);

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Logout stores the authentication-failure message in preferences under
        // reasonApplicationDidLogout.
        assertEquals(activity.getString(R.string.error_message_authentication_failure),
                preferences().getString("reasonApplicationDidLogout", null));
    }

    @Test
    public void theListStaysWhenItsViewIsMadeAgain() throws Exception {
        MainActivity activity = launchMain("dreyes", "Lantern-Bay-42");
        openChat(activity);
        rows(activity, 3);
        Fragment chats = activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
        // Detach destroys the fragment's view but keeps its instance, and attach builds a new
        // view; commitNow runs each step at once.
        activity.getSupportFragmentManager().beginTransaction().detach(chats).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(chats).commitNow();
        // The rebuilt view must show the same data without another load.
        assertEquals("Mira Lindqvist", text(rows(activity, 3).getChildAt(0), R.id.textViewChatParticipants));
    }

    @Test
    @Config(qualifiers = "fa")
    public void aConversationLoadsInALocaleWithOtherDigits() throws Exception {
        MainActivity activity = launchMain("dreyes", "Lantern-Bay-42");
        openChat(activity);
        openConversation(activity, 1, 3); // 301, with Sam Okafor
    }

    @Test
    public void aRowReusedForASenderNoLongerListedShowsNoName() throws Exception {
        MainActivity activity = launchMain("dreyes", "Lantern-Bay-42");
        // User 3 posts into chat 301, which the test name describes as a sender no longer listed
        // among its participants.
        addChatMessage(301, 3, "Mira here, I left this chat.");
        openChat(activity);
        ListView messages = openConversation(activity, 0, 4); // 301, now the newest
        View row = message(messages, 0);
        assertEquals("Sam Okafor", text(row, R.id.textViewSender));
        // Passing the row built for position 0 as the convertView for position 3 checks that the
        // adapter clears the reused sender text to an empty string rather than leaving the
        // previous name.
        assertEquals("", text(messages.getAdapter().getView(3, row, messages), R.id.textViewSender));
    }
}
