package com.garvavo.ui.main.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.AppHarness;
import com.garvavo.config.Constants;
import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.data.model.MessageModel;
import com.garvavo.data.model.MessageRedirectInfoModel;
import com.garvavo.data.model.OnCallSlotModel;
import com.garvavo.data.model.RecipientInterface;
import com.garvavo.data.remote.RestWebService;
import com.garvavo.stubs.StubStore;
import com.garvavo.ui.main.MainActivity;
import com.garvavo.ui.main.messages.create.MessageCreateFragment;
import com.garvavo.ui.main.messages.detail.MessageDetailViewModel;
import com.garvavo.ui.main.messages.detail.MessageForwardOptionsDialogFragment;
import com.garvavo.ui.main.messages.escalate.MessageEscalateFragment;
import com.garvavo.ui.main.messages.forward.MessageForwardFragment;
import com.garvavo.ui.main.messages.recipients.MessageRecipientsFragment;
import com.garvavo.ui.main.messages.redirect.MessageRedirectFragment;
import com.garvavo.ui.main.on_call_slots.OnCallSlotsFragment;
import com.garvavo.util.ViewModelFactory;
import com.mytelemed.android.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Forward, redirect, escalate and create, from the screens the message detail opens (with the
 * arguments it gives them) and the create button of the messages list, checked on the stand-in's
 * data.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageForwardingTest extends AppHarness {

    /** Owns the detail's view model as MessageDetailFragment does, so its options dialog can run. */
    public static class DetailHost extends Fragment {
        MessageDetailViewModel viewModel;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            viewModel = new ViewModelProvider(this, new ViewModelFactory<>(() -> new MessageDetailViewModel(getArguments())))
                    .get(MessageDetailViewModel.class);
        }
    }

    private MainActivity activity;

    /** The received message as the messages list holds it. */
    private MessageModel listed(long deliveryId) {
        RecyclerView list = activity.findViewById(R.id.recyclerViewMessages);
        waitFor(() -> list.getChildCount() > 0);
        for (MessageModel message : ((MessageAdapter) list.getAdapter()).getCurrentList())
            if (message.getId() == deliveryId) return message;
        throw new AssertionError("message " + deliveryId + " not listed");
    }

    /** What the detail loads (MsgRedirectInfo) before it offers forwarding. */
    private static MessageRedirectInfoModel redirectInfo(long deliveryId) throws Exception {
        return new MessageRedirectInfoModel(new JSONObject(new RestWebService().makeRequest(
                Constants.API_BASE_URL + "/MsgRedirectInfo?deliveryId=" + deliveryId, "GET",
                AuthenticationModel.getInstance().getAccessToken(), null)));
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    private <F extends Fragment> F open(F fragment, Bundle args, int title) {
        fragment.setArguments(args);
        activity.addFragment(fragment, activity.getString(title));
        waitFor(() -> top() == fragment);
        return fragment;
    }

    /** A detail screen in the back stack for the screens that return to it. */
    private DetailHost openDetail(MessageModel message) {
        Bundle args = new Bundle();
        args.putParcelable("message", message);
        return open(new DetailHost(), args, R.string.toolbar_title_message_detail);
    }

    private static Bundle args(MessageModel message, String key, List<? extends RecipientInterface> recipients) {
        Bundle args = new Bundle();
        args.putParcelable("message", message);
        args.putParcelableArrayList(key, new ArrayList<>(recipients));
        return args;
    }

    /** Waits for the screen of this class on top and for its list. */
    private ListView listOf(Class<? extends Fragment> screen, int listId) {
        waitFor(() -> screen.isInstance(top()) && top().getView() != null);
        ListView list = top().requireView().findViewById(listId);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    private static void tapRow(ListView list, String name) {
        waitFor(() -> rowNamed(list, name) != null);
        rowNamed(list, name).performClick();
    }

    private static View rowNamed(ListView list, String name) {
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
        waitFor(() -> top() == form);
    }

    private void menu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
    }

    /** Waits for the app's alert with this title and returns its message. */
    private static String alert(String title) {
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && title.contentEquals(shadowOf(dialog).getTitle());
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static Set<Long> recipientsOf(StubStore.Message message) {
        Set<Long> users = new HashSet<>();
        for (StubStore.Delivery delivery : message.deliveries) users.add(delivery.userID);
        return users;
    }

    private static String lastEvent(StubStore.Delivery delivery) {
        return delivery.events.get(delivery.events.size() - 1).detail;
    }

    @Test
    public void optionsDialogForwardsACopyWithACommentToRecipientsPickedBySearch() throws Exception {
        activity = launchMain("dreyes", "Lantern-Bay-42");
        MessageModel message = listed(7001);
        DetailHost detail = openDetail(message);
        MessageForwardOptionsDialogFragment options = new MessageForwardOptionsDialogFragment();
        Bundle optionArgs = new Bundle();
        optionArgs.putParcelable("message", message);
        optionArgs.putParcelable("messageRedirectInfo", redirectInfo(7001));
        options.setArguments(optionArgs);
        options.show(detail.getChildFragmentManager(), activity.getString(R.string.message_forward_options_title));
        waitFor(() -> options.getDialog() != null && options.getDialog().isShowing());
        for (int button : new int[] {R.id.buttonEscalate, R.id.buttonForwardCopy, R.id.buttonRedirect})
            assertEquals(View.VISIBLE, options.getDialog().findViewById(button).getVisibility());

        options.getDialog().findViewById(R.id.buttonForwardCopy).performClick();
        MessageDetailViewModel.MessageRedirectData forward = detail.viewModel.getOnForwardMessage().getValue();
        assertSame(message, forward.getMessage());
        MessageForwardFragment screen = open(new MessageForwardFragment(),
                args(message, "messageRecipients", forward.getMessageRedirectInfo().getForwardRecipients()),
                R.string.toolbar_title_message_forward);
        screen.requireView().findViewById(R.id.layoutMessageRecipients).performClick();
        ListView list = listOf(MessageRecipientsFragment.class, R.id.listViewMessageRecipients);
        EditText search = top().requireView().findViewById(R.id.search);
        search.setText("oka");
        waitFor(() -> list.getAdapter().getCount() == 1);
        tapRow(list, "Okafor, Sam");
        search.setText("");
        tapRow(list, "Lindqvist, Mira");
        menu(R.id.action_save);
        waitFor(() -> top() == screen);
        assertEquals("Okafor & Lindqvist",
                ((TextView) screen.requireView().findViewById(R.id.textViewMessageRecipients)).getText().toString());
        ((EditText) screen.requireView().findViewById(R.id.editTextMessage)).setText("Please call the mother back.");
        menu(R.id.action_send);

        assertEquals("Message forwarded successfully.", alert("Forward Message"));
        confirm();
        waitFor(() -> top() == detail);
        StubStore.Message copy = server.store().messages.stream().filter(m -> m.forwardedFromMessageID == 5001).findFirst().get();
        assertEquals(Set.of(2L, 3L), recipientsOf(copy));
        assertTrue(server.store().sentBy(1).contains(copy));
        StubStore.Delivery original = server.store().delivery(7001);
        assertEquals("Forwarded by Dana Reyes to Mira Lindqvist, Sam Okafor", original.events.get(original.events.size() - 2).detail);
        assertEquals("Please call the mother back.", lastEvent(original));
        assertEquals(2, original.events.get(original.events.size() - 1).type);
    }

    @Test
    public void redirectToAnOnCallSlotMovesTheDeliveryToWhoIsOnCall() throws Exception {
        activity = launchMain("dreyes", "Lantern-Bay-42");
        MessageModel message = listed(7001);
        MessageRedirectInfoModel info = redirectInfo(7001);
        DetailHost detail = openDetail(message);
        Bundle args = args(message, "messageRecipients", info.getRedirectRecipients());
        args.putParcelableArrayList("onCallSlots", new ArrayList<>(info.getRedirectSlots()));
        MessageRedirectFragment screen = open(new MessageRedirectFragment(), args, R.string.toolbar_title_message_redirect);

        screen.requireView().findViewById(R.id.buttonRedirectToSlot).performClick();
        ListView slots = listOf(OnCallSlotsFragment.class, R.id.listViewOnCallSlots);
        assertEquals("Primary On Call", ((OnCallSlotModel) slots.getAdapter().getItem(0)).getName());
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
        activity = launchMain("dreyes", "Lantern-Bay-42");
        MessageModel message = listed(7002);
        MessageRedirectInfoModel info = redirectInfo(7002);
        openDetail(message);
        Bundle args = args(message, "messageRecipients", info.getRedirectRecipients());
        args.putParcelableArrayList("onCallSlots", new ArrayList<>(info.getRedirectSlots()));
        open(new MessageRedirectFragment(), args, R.string.toolbar_title_message_redirect)
                .requireView().findViewById(R.id.buttonRedirectToSlot).performClick();
        ListView slots = listOf(OnCallSlotsFragment.class, R.id.listViewOnCallSlots);
        assertTrue(((OnCallSlotModel) slots.getAdapter().getItem(1)).isSelfOnCallSlot());

        shadowOf(slots).performItemClick(1);
        tapRow(listOf(MessageRecipientsFragment.class, R.id.listViewMessageRecipients), "Lindqvist, Mira");
        menu(R.id.action_send);

        assertEquals("Message redirected successfully.", alert("Redirect Message"));
        assertEquals("Redirected by Dana Reyes to Mira Lindqvist (Backup On Call)", lastEvent(server.store().delivery(7002)));
        assertEquals(3, server.store().delivery(7002).userID);
    }

    @Test
    public void escalationOfOnesOwnSlotGoesToThePickedRecipient() throws Exception {
        activity = launchMain("dreyes", "Lantern-Bay-42");
        MessageModel message = listed(7003);
        MessageRedirectInfoModel info = redirectInfo(7003);
        DetailHost detail = openDetail(message);
        Bundle args = args(message, "messageRecipients", info.getRedirectRecipients());
        args.putParcelable("escalationSlot", info.getEscalationSlot());
        MessageEscalateFragment screen = open(new MessageEscalateFragment(), args, R.string.toolbar_title_message_escalate);
        assertEquals("Pediatrics Escalation",
                ((TextView) screen.requireView().findViewById(R.id.textViewOnCallSlotName)).getText().toString());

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
    public void createSendsANewMessageFromTheChosenAccount() throws Exception {
        activity = launchMain("dreyes", "Lantern-Bay-42");
        activity.findViewById(R.id.buttonCreateMessage).performClick();
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.spinnerAccounts) != null;
        });
        ((Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.spinnerAccounts)).setSelection(1);
        confirm();
        waitFor(() -> top() instanceof MessageCreateFragment && top().getView() != null);
        Fragment screen = top();

        pickRecipient(screen, "Park, Jun");
        ((EditText) screen.requireView().findViewById(R.id.editTextMessage)).setText("Huddle notes are in the shared folder.");
        menu(R.id.action_send);

        assertEquals("Message sent successfully.", alert("New Message"));
        confirm();
        waitFor(() -> top() instanceof MessagesFragment);
        StubStore.Message sent = server.store().messages.get(server.store().messages.size() - 1);
        assertEquals(1, sent.senderID);
        assertEquals(102, sent.accountID);
        assertEquals("Huddle notes are in the shared folder.", sent.text);
        assertEquals(Set.of(4L), recipientsOf(sent));
    }

    @Test
    public void theCreateFormAsksForRecipientsThenTextAndSendsNothing() throws Exception {
        activity = launchMain("dreyes", "Lantern-Bay-42");
        Bundle args = new Bundle();
        args.putParcelable("account", listed(7001).getAccount());
        Fragment screen = open(new MessageCreateFragment(), args, R.string.toolbar_title_message_create);
        int messages = server.store().messages.size();

        menu(R.id.action_send);
        assertEquals("Please select at least one recipient for the message.", alert("New Message Error"));
        confirm();
        pickRecipient(screen, "Okafor, Sam");
        menu(R.id.action_send);
        assertEquals("Please enter your message.", alert("New Message Error"));
        assertEquals(messages, server.store().messages.size());
        assertSame(screen, top());
    }

    @Test
    public void aForwardWhoseCommentIsRefusedSaysSoAndStaysOpen() throws Exception {
        activity = launchMain("dreyes", "Lantern-Bay-42");
        MessageModel message = listed(7001);
        MessageForwardFragment screen = open(new MessageForwardFragment(),
                args(message, "messageRecipients", redirectInfo(7001).getForwardRecipients()),
                R.string.toolbar_title_message_forward);
        pickRecipient(screen, "Okafor, Sam");
        ((EditText) screen.requireView().findViewById(R.id.editTextMessage)).setText("   ");
        menu(R.id.action_send);

        assertEquals("Message forwarded successfully, but there was a problem adding your comment. "
                + "Please retry your comment from the Message Detail screen.", alert("Forward Message Error"));
        assertTrue(server.store().messages.stream().anyMatch(m -> m.forwardedFromMessageID == 5001));
        confirm();
        assertSame(screen, top());
    }
}
