/*
 * Robolectric tests of the sent-messages list and a sent message's detail, plus a parcel round
 * trip of the sent-message model. send posts a new message straight to the server's NewMsg
 * endpoint with the signed-in user's bearer token, which gives the list fresh rows to load. The
 * first test opens the list from the navigation drawer, sends another message while the activity
 * is stopped, and expects the restarted activity to show it. The detail test opens a sent message
 * by id and follows it to the forward screen, whose arguments carry the recipients.
 */
package com.garvavo.ui.main.sent_messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garvavo.AppHarness;
import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.data.model.MessageEventModel;
import com.garvavo.data.model.MessageRecipientModel;
import com.garvavo.data.model.SentMessageModel;
import com.garvavo.ui.main.MainActivity;
import com.garvavo.ui.main.messages.detail.MessageDetailFragment;
import com.garvavo.ui.main.messages.forward.MessageForwardFragment;
import com.google.android.material.navigation.NavigationView;
import com.mytelemed.android.R;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SentMessagesFragmentTest extends AppHarness {

    /**
     * Assigned by each test that launches the activity; top() reads the frame through it, so it
     * must be set before top() is called.
     */
    private MainActivity activity;

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    /** Sends a message at the stand-in as the signed-in user. */
    private static void send(long accountId, String text, long... recipients) throws Exception {
        StringBuilder ids = new StringBuilder();
        // Adds a comma only once the builder is non-empty: ids 2 and 3 give "2,3", and no ids give
        // an empty JSON array.
        for (long id : recipients) ids.append(ids.length() == 0 ? "" : ",").append(id);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(server.host() + "/MyTmdWebApi/api/NewMsg").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Reuses the access token from sign-in, so the message is sent as the same user whose list
        // is shown.
        connection.setRequestProperty("Authorization", "Bearer " + AuthenticationModel.getInstance().getAccessToken());
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            // For account 101 and recipients 2 and 3 the body ends with
            // "MessageRecipients":[2,3]}.
            out.write(("{\"AccountID\":" + accountId + ",\"MessageText\":\"" + text + "\",\"MessageRecipients\":[" + ids + "]}").getBytes(StandardCharsets.UTF_8));
        }
        // Only 204 No Content is accepted; any other response fails the test at the send.
        assertEquals(204, connection.getResponseCode());
    }

    @Test
    public void theListShowsWhatWasSentAndReloadsInTheForeground() throws Exception {
        activity = launchMain("dreyes", "Lantern-Bay-42");
        send(101, "Please review the lab results for bed 4.", 2, 3);
        NavigationView navigation = activity.findViewById(R.id.navigationView);
        // Calling the activity's navigation listener with the menu item opens the list as a tap on
        // the drawer would.
        activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.navigationSentMessages));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.listViewSentMessages);
        // Four rows are expected after the send above; the adapter is checked for null because it
        // is only there once loading has set it.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);

        SentMessageAdapter adapter = (SentMessageAdapter) list.getAdapter();
        View row = adapter.getView(0, null, list);
        assertEquals("Please review the lab results for bed 4.", ((TextView) row.findViewById(R.id.textViewFormattedMessageText)).getText().toString());
        // The name column shows the first recipient and a count of the rest: two recipients give
        // one name followed by "& 1 more...".
        assertEquals("Lindqvist, Mira & 1 more...", ((TextView) row.findViewById(R.id.textViewName)).getText().toString());
        // The background is checked by the resource it was created from; the message was sent with
        // no priority field and gets the normal background.
        assertEquals(R.drawable.background_message_normal, shadowOf(row.findViewById(R.id.layoutSentMessage).getBackground()).getCreatedFromResId());

        // Sent while the list is showing; it is expected to appear after the activity comes back
        // to the foreground.
        send(102, "Clinic closes early on Friday.", 4);
        // The app goes to the background and comes back
        mainController.pause().stop();
        // Stopping, letting a second pass, and then restarting walks the activity through a full
        // background and foreground cycle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        mainController.restart().start().resume();
        // Five rows: the earlier four plus the message sent while stopped.
        waitFor(() -> list.getAdapter().getCount() == 5);

        // Clicking row 0 with a null view still goes through the list's click listener, which is
        // expected to open that message's detail.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top() instanceof MessageDetailFragment);
        ListView comments = top().requireView().findViewById(R.id.listViewComments);
        // findViewById on the comments list returns the name view of its first row.
        assertEquals("Park, Jun", ((TextView) comments.findViewById(R.id.textViewName)).getText().toString());
    }

    /**
     * Collects each event's detail text in adapter order, so the assertions can check membership
     * without relying on order.
     */
    private static List<String> details(ListAdapter adapter) {
        List<String> details = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) details.add(((MessageEventModel) adapter.getItem(i)).getDetail());
        return details;
    }

    @Test
    public void aSentMessageShowsItsRecipientsAndWhatEachDid() throws Exception {
        activity = launchMain("dreyes", "Lantern-Bay-42");
        // The id goes in under the sentMessageId key, which marks the detail as a sent message.
        MessageDetailFragment detail = showDetail(activity, "sentMessageId", 5047L);
        shadowOf(Looper.getMainLooper()).idle();
        View view = detail.requireView();
        // For a sent message, the first comment row lists every recipient, separated by
        // semicolons.
        TextView names = ((ListView) view.findViewById(R.id.listViewComments)).findViewById(R.id.textViewName);
        waitFor(() -> names.getText().toString().equals("Okafor, Sam; Lindqvist, Mira"));
        // The archive action is hidden for a sent message.
        assertEquals(View.GONE, view.findViewById(R.id.archiveMessage).getVisibility());

        ListView events = view.findViewById(R.id.listViewEvents);
        // Events load asynchronously, so the test waits until there is at least one.
        waitFor(() -> events.getAdapter().getCount() > 0);
        List<String> history = details(events.getAdapter());
        assertTrue(history.containsAll(List.of("Delivered to Sam Okafor", "Delivered to Mira Lindqvist", "Read by Mira Lindqvist")));
        // One recipient read the message and the other did not, so only one read event may appear.
        assertFalse(history.contains("Read by Sam Okafor"));

        // Forwarding offers the message's recipients (MsgRecips)
        view.findViewById(R.id.forwardMessage).performClick();
        waitFor(() -> top() instanceof MessageForwardFragment);
        // The forward screen receives the recipients as parcelables under messageRecipients, in
        // the order the test expects from the server.
        ArrayList<MessageRecipientModel> recipients = top().requireArguments().getParcelableArrayList("messageRecipients");
        assertEquals(List.of("Okafor, Sam", "Lindqvist, Mira"), recipients.stream().map(MessageRecipientModel::getName).collect(Collectors.toList()));
    }

    @Test
    public void aSentMessageWithoutAPriorityTravelsInAParcel() throws Exception {
        Parcel parcel = Parcel.obtain();
        // JSON holding only MessageID leaves the priority unset, so writing and reading a null
        // priority is exercised.
        new SentMessageModel(new JSONObject("{\"MessageID\": 5001}")).writeToParcel(parcel, 0);
        // The parcel must be rewound to position 0 before reading back what was just written.
        parcel.setDataPosition(0);

        SentMessageModel copy = SentMessageModel.CREATOR.createFromParcel(parcel);
        assertEquals(5001, copy.getId());
        assertNull(copy.getPriority());
    }
}
