/*
 * Drives the message detail screen in Robolectric against the harness server's store. Most tests
 * open delivery 7001 from the list through openFirstMessage; one opens an id the store lacks, and
 * one also opens a sent message. The tests check the header and comments, marking as read, posting
 * a comment and viewing the history, archiving with a confirmation, the forward, return-call and
 * contact entries, the close on a load error, and forwarding under another locale. The top helper
 * reads whatever fragment currently fills the main frame, where each entry places its screen.
 */
package com.garvavo.ui.main.messages.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.AppHarness;
import com.garvavo.data.model.MessageEventModel;
import com.garvavo.data.model.MessageModel;
import com.garvavo.ui.main.MainActivity;
import com.garvavo.ui.main.contact.message.ContactMessageFragment;
import com.garvavo.ui.main.messages.MessageAdapter;
import com.garvavo.ui.main.messages.forward.MessageForwardFragment;
import com.garvavo.ui.main.phone_call.PhoneCallFragment;
import com.mytelemed.android.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The fixed screen size keeps the layout of the detail and the list the same across runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MessageDetailFragmentTest extends AppHarness {

    /**
     * The activity is taken from the opened detail fragment, or from launchMain in the load-error
     * test.
     */
    private MainActivity activity;

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    /**
     * Reads the list's adapter, so it requires the messages list to still be in the activity's
     * view hierarchy behind the detail.
     */
    private List<Long> listIds() {
        RecyclerView list = activity.findViewById(R.id.recyclerViewMessages);
        List<Long> ids = new ArrayList<>();
        for (MessageModel m : ((MessageAdapter) list.getAdapter()).getCurrentList()) ids.add(m.getId());
        return ids;
    }

    /** Opens the newest message (delivery 7001, unread) from the list with a tap. */
    private MessageDetailFragment openFirstMessage() throws Exception {
        // openMessage comes from the harness; the activity is read back from the fragment because
        // the other helpers and assertions need it.
        MessageDetailFragment detail = openMessage(7001);
        activity = (MainActivity) detail.requireActivity();
        return detail;
    }

    /**
     * Keeps only MessageEventModel items and skips any other row type the adapter mixes in,
     * returning their detail texts in adapter order.
     */
    private static List<String> details(ListAdapter adapter) {
        List<String> details = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof MessageEventModel) details.add(((MessageEventModel) adapter.getItem(i)).getDetail());
        return details;
    }

    @Test
    public void aMessageOpensMarkedReadAndTakesAComment() throws Exception {
        MessageDetailFragment detail = openFirstMessage();
        View view = detail.requireView();
        ListView comments = view.findViewById(R.id.listViewComments);
        // The sender and account name are looked up inside the comments list, so they appear as
        // rows or a header of that list.
        assertEquals("Maria Gomez", ((TextView) comments.findViewById(R.id.textViewName)).getText().toString());
        assertEquals("Northgate Family Practice", ((TextView) comments.findViewById(R.id.textViewAccountName)).getText().toString());
        // Opening the message changes the delivery's state on the server to 1, the value this test
        // takes as marking it read.
        waitFor(() -> server.store().delivery(7001).state == 1);
        // The office event is listed with the comments
        waitFor(() -> details(comments.getAdapter()).contains("Message taken by operator K. Tran"));

        ((EditText) view.findViewById(R.id.editTextSendComment)).setText("Calling the mother now.");
        view.findViewById(R.id.buttonSendComment).performClick();

        waitFor(() -> details(comments.getAdapter()).contains("Calling the mother now."));
        // The posted comment is stored on the server as an event of type 2 carrying the same text.
        assertTrue(server.store().delivery(7001).events.stream().anyMatch(e -> e.type == 2 && e.detail.equals("Calling the mother now.")));
        // The history: every event of the delivery, the read among them
        view.findViewById(R.id.messageHistory).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.tabHostMessageDetail).getVisibility());
        List<String> history = details(((ListView) view.findViewById(R.id.listViewEvents)).getAdapter());
        assertTrue(history.containsAll(List.of("Delivered to Dana Reyes", "Read by Dana Reyes", "Calling the mother now.")));
    }

    @Test
    public void archiveAsksFirstAndTakesTheMessageOffTheList() throws Exception {
        MessageDetailFragment detail = openFirstMessage();
        detail.requireView().findViewById(R.id.archiveMessage).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The confirmation must show the detail's archive text before anything is archived.
        assertEquals(activity.getString(R.string.message_detail_text_archive_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> server.store().delivery(7001).archived);
        // After archiving, the detail stays open but hides its archive entry, and the list behind
        // it no longer holds 7001.
        waitFor(() -> detail.requireView().findViewById(R.id.archiveMessage).getVisibility() == View.GONE);
        assertFalse(listIds().contains(7001L));
    }

    @Test
    public void itsEntriesLeadToForwardReturnCallAndContact() throws Exception {
        MessageDetailFragment detail = openFirstMessage();
        // Forward: the redirect info allows forwarding, redirecting and escalating, so the options show
        detail.requireView().findViewById(R.id.forwardMessage).performClick();
        // The forward options appear as a child fragment tagged with the options title string.
        waitFor(() -> detail.getChildFragmentManager().findFragmentByTag(activity.getString(R.string.message_forward_options_title)) != null);

        detail.requireView().findViewById(R.id.returnCall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top() instanceof PhoneCallFragment);
        assertEquals(7001L, ((MessageModel) top().requireArguments().getParcelable("message")).getId());
        // Popping the back stack puts the detail back on top, so the contact entry can be clicked
        // on the same view.
        activity.getSupportFragmentManager().popBackStackImmediate();

        detail.requireView().findViewById(R.id.contactGarvaVo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top() instanceof ContactMessageFragment);
        // The contact screen receives the delivery id as a long argument named messageDeliveryId.
        assertEquals(7001L, top().requireArguments().getLong("messageDeliveryId"));
    }

    @Test
    public void aMessageThatCannotBeLoadedShowsTheErrorAndCloses() throws Exception {
        activity = launchMain("dreyes", "Lantern-Bay-42");
        // 424242 is not in the store, so loading the detail fails.
        MessageDetailFragment detail = showDetail(activity, "messageId", 424242L);

        waitFor(() -> errorDialog() != null);
        errorDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the error dialog removes the detail fragment.
        assertFalse(detail.isAdded());
    }

    /**
     * Searches every shown dialog rather than only the latest one, and returns the first
     * AlertDialog that is showing with the detail error as its title, or null if there is none.
     */
    private AlertDialog errorDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && activity.getString(R.string.message_detail_error_message).equals(shadowOf((AlertDialog) dialog).getTitle().toString()))
                return (AlertDialog) dialog;
        return null;
    }

    @Test
    @Config(qualifiers = "fa-w360dp-h640dp")
    public void forwardFetchesWhatItOffersInALocaleWithOtherDigits() throws Exception {
        MessageDetailFragment received = openFirstMessage();
        received.requireView().findViewById(R.id.forwardMessage).performClick();
        waitFor(() -> received.getChildFragmentManager().findFragmentByTag(activity.getString(R.string.message_forward_options_title)) != null);

        // The sent message is opened with the sentMessageId argument rather than messageId.
        MessageDetailFragment sent = showDetail(activity, "sentMessageId", 5047L);
        // Waits for the view and its first comments row, so the forward click is handled on loaded
        // data.
        waitFor(() -> sent.getView() != null && ((ListView) sent.requireView().findViewById(R.id.listViewComments)).getCount() > 0);
        sent.requireView().findViewById(R.id.forwardMessage).performClick();
        waitFor(() -> top() instanceof MessageForwardFragment);
    }
}
