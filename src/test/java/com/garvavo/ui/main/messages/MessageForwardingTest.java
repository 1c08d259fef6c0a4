/*
 * Robolectric tests for acting on a received message and for creating one: forwarding a copy with
 * a comment, redirecting to an on-call slot or, for one's own slot, to a picked recipient,
 * escalating, and the create form's checks and send. Helpers open a message's detail, click an
 * option of its forward dialog, wait for the screen that comes on top, pick recipients by the name
 * shown in a row, and read alerts by their title. After each action the tests check the server's
 * store: recipients, the delivery's current and previous user, and the detail text of its events.
 * Two tests build a MessageRedirectInfoModel or the redirect screen directly to check handling of
 * recipients without a name or a recipient list.
 */
package com.garvavo.ui.main.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.AppHarness;
import com.garvavo.data.model.MessageRedirectInfoModel;
import com.garvavo.data.model.OnCallSlotModel;
import com.garvavo.stubs.StubStore;
import com.garvavo.ui.main.MainActivity;
import com.garvavo.ui.main.messages.create.MessageCreateFragment;
import com.garvavo.ui.main.messages.detail.MessageDetailFragment;
import com.garvavo.ui.main.messages.escalate.MessageEscalateFragment;
import com.garvavo.ui.main.messages.forward.MessageForwardFragment;
import com.garvavo.ui.main.messages.recipients.MessageRecipientsFragment;
import com.garvavo.ui.main.messages.redirect.MessageRedirectFragment;
import com.garvavo.ui.main.on_call_slots.OnCallSlotsFragment;
import com.mytelemed.android.R;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Forward, redirect and escalate from a message opened in the messages list, through its Forward
 * button and options dialog, and create from the list's create button, checked on the stand-in's
 * data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MessageForwardingTest extends AppHarness {

    /**
     * Set by openFromList or launchMain; menu and top both read it, so one of those must run
     * first.
     */
    private MainActivity activity;

    private Fragment top() {
        // The fragment in frame_layout is the screen on top.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    /** Opens the received message from the messages list and keeps its screen's activity. */
    private MessageDetailFragment openFromList(long deliveryId) throws Exception {
        MessageDetailFragment detail = AppHarness.openMessage(deliveryId);
        // Keeps the detail's activity so menu clicks and top() work on the screen that opened the
        // message.
        activity = (MainActivity) detail.requireActivity();
        return detail;
    }

    /** The detail's Forward button, then this option of the dialog it offers, to the screen it opens. */
    private <F extends Fragment> F option(MessageDetailFragment detail, int button, Class<F> screen) {
        // The Forward button shows a dialog fragment tagged with the options title string, held by
        // the detail's child fragment manager.
        detail.requireView().findViewById(R.id.forwardMessage).performClick();
        String tag = activity.getString(R.string.message_forward_options_title);
        waitFor(() -> {
            DialogFragment options = (DialogFragment) detail.getChildFragmentManager().findFragmentByTag(tag);
            // Waits for the dialog to be showing, not just for the fragment to exist, since the
            // buttons are looked up in the dialog.
            return options != null && options.getDialog() != null && options.getDialog().isShowing();
        });
        Dialog dialog = ((DialogFragment) detail.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
        // Asserts the option is visible first, so a hidden option fails the test instead of being
        // clicked anyway.
        assertEquals(View.VISIBLE, dialog.findViewById(button).getVisibility());
        dialog.findViewById(button).performClick();
        return screen(screen);
    }

    /** Waits for a screen of this class on top, with its view. */
    @SuppressWarnings("unchecked")
    private <F extends Fragment> F screen(Class<F> screen) {
        // Also requires a view, so callers can call requireView on the result; the isInstance
        // check is what makes the unchecked cast below hold.
        waitFor(() -> screen.isInstance(top()) && top().getView() != null);
        return (F) top();
    }

    /** Waits for the screen of this class on top and for its list. */
    private ListView listOf(Class<? extends Fragment> screen, int listId) {
        ListView list = screen(screen).requireView().findViewById(listId);
        // Waits for laid-out rows, because rowNamed scans only children on screen.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    private static void tapRow(ListView list, String name) {
        // Looks the row up again after the wait, because the list may have rebound its children in
        // between.
        waitFor(() -> rowNamed(list, name) != null);
        rowNamed(list, name).performClick();
    }

    private static View rowNamed(ListView list, String name) {
        // Checks only children on screen, and skips rows without a name TextView; null means no
        // visible row shows that name.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.textViewMessageRecipientName);
            if (text != null && text.getText().toString().equals(name)) return list.getChildAt(i);
        }
        return null;
    }

    /** Picks one recipient on the form's recipient screen and returns to the form. */
    private void pickRecipient(Fragment form, String name) {
        form.requireView().findViewById(R.id.layoutMessageRecipients).performClick();
        tapRow(listOf(MessageRecipientsFragment.class, R.id.listViewMessageRecipients), name);
        menu(R.id.action_save);
        // Save must return to this same form instance, not a new one.
        waitFor(() -> top() == form);
    }

    private void menu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
    }

    /** Waits for the app's alert with this title and returns its message. */
    private static String alert(String title) {
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The title is a CharSequence, so contentEquals compares its text with the expected
            // string.
            return dialog != null && dialog.isShowing() && title.contentEquals(shadowOf(dialog).getTitle());
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void confirm() {
        // Clicks OK on whichever alert was shown last.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static Set<Long> recipientsOf(StubStore.Message message) {
        Set<Long> users = new HashSet<>();
        // Collects user IDs into a set, so order does not matter and duplicates count once.
        for (StubStore.Delivery delivery : message.deliveries) users.add(delivery.userID);
        return users;
    }

    private static String lastEvent(StubStore.Delivery delivery) {
        // Throws if the delivery has no events.
        return delivery.events.get(delivery.events.size() - 1).detail;
    }

    @Test
    public void forwardACopyWithACommentToRecipientsPickedBySearch() throws Exception {
        MessageDetailFragment detail = openFromList(7001);
        MessageForwardFragment screen = option(detail, R.id.buttonForwardCopy, MessageForwardFragment.class);
        screen.requireView().findViewById(R.id.layoutMessageRecipients).performClick();
        ListView list = listOf(MessageRecipientsFragment.class, R.id.listViewMessageRecipients);
        EditText search = top().requireView().findViewById(R.id.search);
        search.setText("oka");
        // Typing oka narrows the list to one recipient before it is picked.
        waitFor(() -> list.getAdapter().getCount() == 1);
        tapRow(list, "Okafor, Sam");
        // Clearing the search brings back the full list; the label assertion below shows the first
        // pick survives the filter change.
        search.setText("");
        tapRow(list, "Lindqvist, Mira");
        menu(R.id.action_save);
        waitFor(() -> top() == screen);
        // The label lists both picks' last names, joined by an ampersand, in the order they were
        // picked.
        assertEquals("Okafor & Lindqvist",
                ((TextView) screen.requireView().findViewById(R.id.textViewMessageRecipients)).getText().toString());
        ((EditText) screen.requireView().findViewById(R.id.editTextMessage)).setText("Please call the mother back.");
        menu(R.id.action_send);

        assertEquals("Message forwarded successfully.", alert("Forward Message"));
        confirm();
        waitFor(() -> top() == detail);
        // The forward makes a new message whose forwardedFromMessageID is 5001; get throws if none
        // was made.
        StubStore.Message copy = server.store().messages.stream().filter(m -> m.forwardedFromMessageID == 5001).findFirst().get();
        assertEquals(Set.of(2L, 3L), recipientsOf(copy));
        assertTrue(server.store().sentBy(1).contains(copy));
        StubStore.Delivery original = server.store().delivery(7001);
        // The forward adds two events to the original delivery: the second to last names the
        // recipients, the last holds the comment with type 2.
        assertEquals("Forwarded by Dana Reyes to Mira Lindqvist, Sam Okafor", original.events.get(original.events.size() - 2).detail);
        assertEquals("Please call the mother back.", lastEvent(original));
        assertEquals(2, original.events.get(original.events.size() - 1).type);
    }

    @Test
    public void redirectToAnOnCallSlotMovesTheDeliveryToWhoIsOnCall() throws Exception {
        MessageDetailFragment detail = openFromList(7001);
        option(detail, R.id.buttonRedirect, MessageRedirectFragment.class)
                .requireView().findViewById(R.id.buttonRedirectToSlot).performClick();
        ListView slots = listOf(OnCallSlotsFragment.class, R.id.listViewOnCallSlots);
        assertEquals("Primary On Call", ((OnCallSlotModel) slots.getAdapter().getItem(0)).getName());
        // Choosing the slot at position 0 and sending moves delivery 7001 to user 2, with user 1
        // recorded as its previous holder.
        shadowOf(slots).performItemClick(0);
        menu(R.id.action_send);

        assertEquals("Message redirected successfully.", alert("Redirect Message"));
        confirm();
        waitFor(() -> top() == detail);
        StubStore.Delivery delivery = server.store().delivery(7001);
        assertEquals(2, delivery.userID);
        assertEquals(List.of(1L), delivery.previousUserIDs);
        assertEquals("Redirected by Dana Reyes to Sam Okafor (Primary On Call)", lastEvent(delivery));
    }

    @Test
    public void choosingOnesOwnSlotRedirectsThroughTheRecipientPicker() throws Exception {
        option(openFromList(7002), R.id.buttonRedirect, MessageRedirectFragment.class)
                .requireView().findViewById(R.id.buttonRedirectToSlot).performClick();
        ListView slots = listOf(OnCallSlotsFragment.class, R.id.listViewOnCallSlots);
        // Position 1 is the user's own slot, which sends the user on to the recipient picker
        // instead of going straight to the send.
        assertTrue(((OnCallSlotModel) slots.getAdapter().getItem(1)).isSelfOnCallSlot());

        shadowOf(slots).performItemClick(1);
        tapRow(listOf(MessageRecipientsFragment.class, R.id.listViewMessageRecipients), "Lindqvist, Mira");
        menu(R.id.action_send);

        assertEquals("Message redirected successfully.", alert("Redirect Message"));
        assertEquals("Redirected by Dana Reyes to Mira Lindqvist (Backup On Call)", lastEvent(server.store().delivery(7002)));
        // The delivery goes to the picked user 3, and the event names the backup slot.
        assertEquals(3, server.store().delivery(7002).userID);
    }

    @Test
    public void escalationOfOnesOwnSlotGoesToThePickedRecipient() throws Exception {
        MessageDetailFragment detail = openFromList(7003);
        MessageEscalateFragment screen = option(detail, R.id.buttonEscalate, MessageEscalateFragment.class);
        // The escalation screen shows the slot the message will be escalated from.
        assertEquals("Pediatrics Escalation",
                ((TextView) screen.requireView().findViewById(R.id.textViewOnCallSlotName)).getText().toString());

        // Next opens the recipient picker, and send then escalates to the picked user 4.
        menu(R.id.action_next);
        tapRow(listOf(MessageRecipientsFragment.class, R.id.listViewMessageRecipients), "Park, Jun");
        menu(R.id.action_send);

        assertEquals("Message escalated successfully.", alert("Escalate Message"));
        confirm();
        waitFor(() -> top() == detail);
        StubStore.Delivery delivery = server.store().delivery(7003);
        assertEquals(4, delivery.userID);
        assertEquals("Escalated by Dana Reyes to Jun Park (Pediatrics Escalation)", lastEvent(delivery));
    }

    @Test
    public void createAsksForRecipientsThenTextThenSendsFromTheChosenAccount() throws Exception {
        activity = launchMain("dreyes", "Lantern-Bay-42");
        // The create button first shows a dialog with an account spinner; the new-message form
        // opens only after OK.
        activity.findViewById(R.id.buttonCreateMessage).performClick();
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.spinnerAccounts) != null;
        });
        ((Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.spinnerAccounts)).setSelection(1);
        confirm();
        Fragment screen = screen(MessageCreateFragment.class);
        // The message count before the failed sends proves the two validation errors sent nothing.
        int messages = server.store().messages.size();

        // With no recipient the form reports that first, before checking the text.
        menu(R.id.action_send);
        assertEquals("Please select at least one recipient for the message.", alert("New Message Error"));
        confirm();
        pickRecipient(screen, "Park, Jun");
        menu(R.id.action_send);
        assertEquals("Please enter your message.", alert("New Message Error"));
        confirm();
        assertEquals(messages, server.store().messages.size());
        ((EditText) screen.requireView().findViewById(R.id.editTextMessage)).setText("Huddle notes are in the shared folder.");
        menu(R.id.action_send);

        assertEquals("Message sent successfully.", alert("New Message"));
        confirm();
        // After the success alert the form closes and the messages list is on top.
        waitFor(() -> top() instanceof MessagesFragment);
        StubStore.Message sent = server.store().messages.get(server.store().messages.size() - 1);
        assertEquals(1, sent.senderID);
        assertEquals(102, sent.accountID);
        assertEquals("Huddle notes are in the shared folder.", sent.text);
        assertEquals(Set.of(4L), recipientsOf(sent));
    }

    @Test
    public void aForwardWhoseCommentIsRefusedSaysSoAndStaysOpen() throws Exception {
        MessageForwardFragment screen = option(openFromList(7001), R.id.buttonForwardCopy, MessageForwardFragment.class);
        pickRecipient(screen, "Okafor, Sam");
        ((EditText) screen.requireView().findViewById(R.id.editTextMessage)).setText("   ");
        menu(R.id.action_send);

        assertEquals("Message forwarded successfully, but there was a problem adding your comment. "
                + "Please retry your comment from the Message Detail screen.", alert("Forward Message Error"));
        // The forwarded copy exists even though the comment failed.
        assertTrue(server.store().messages.stream().anyMatch(m -> m.forwardedFromMessageID == 5001));
        confirm();
        // Unlike a full success, OK on this alert leaves the forward screen on top.
        assertSame(screen, top());
    }

    @Test
    public void recipientsWithoutANameStillLoadTheRedirectOptions() throws Exception {
        // One forward recipient has a null name and one redirect recipient has no Name key.
        MessageRedirectInfoModel info = new MessageRedirectInfoModel(new JSONObject("{\"ForwardRecipients\": [{\"ID\": 1, \"Name\": \"Reyes, Dana\"}, "
                + "{\"ID\": 2, \"Name\": null}], \"RedirectRecipients\": [{\"ID\": 3, \"Name\": \"Park, Jin\"}, {\"ID\": 4}]}"));

        // The recipient without a name is kept and comes first in both lists, ahead of the named
        // one.
        assertEquals(2, info.getForwardRecipients().get(0).getId());
        assertEquals(4, info.getRedirectRecipients().get(0).getId());
        assertEquals(3, info.getRedirectRecipients().get(1).getId());
    }

    @Test
    @Config(qualifiers = "fa-w360dp-h640dp")
    public void createFetchesRecipientsInALocaleWithOtherDigitsAndFiltersByTextTypedBefore() throws Exception {
        activity = launchMain("dreyes", "Lantern-Bay-42");
        activity.findViewById(R.id.buttonCreateMessage).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.spinnerAccounts) != null);
        confirm();
        screen(MessageCreateFragment.class).requireView().findViewById(R.id.layoutMessageRecipients).performClick();
        activity.getSupportFragmentManager().executePendingTransactions(); // the recipients not there yet
        ((EditText) top().requireView().findViewById(R.id.search)).setText("oka");
        ListView list = listOf(MessageRecipientsFragment.class, R.id.listViewMessageRecipients);
        waitFor(() -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void aRedirectWithoutARecipientListOffersTheSlots() throws Exception {
        MessageRedirectFragment shown = option(openFromList(7001), R.id.buttonRedirect, MessageRedirectFragment.class);
        // Copies the arguments of the screen the Forward dialog opened and sets messageRecipients
        // to null, so the new screen has no recipient list.
        Bundle args = new Bundle(shown.requireArguments());
        args.putParcelableArrayList("messageRecipients", null);
        MessageRedirectFragment redirect = new MessageRedirectFragment();
        redirect.setArguments(args);
        // addFragment puts the new screen on top with the redirect title.
        activity.addFragment(redirect, activity.getString(R.string.toolbar_title_message_redirect));
        View view = screen(MessageRedirectFragment.class).requireView();
        assertSame(redirect, top());
        // Without a recipient list the screen hides the recipient option and offers only the
        // slots.
        assertEquals(View.GONE, view.findViewById(R.id.buttonRedirectToRecipient).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.buttonRedirectToSlot).getVisibility());
    }
}
