/*
 * Drives the messages list screen in Robolectric against the harness server's store. It checks row
 * rendering, paging on scroll, selecting rows with a long press and a tap then archiving them, a
 * refresh from a push broadcast, the empty state, message creation through the account choice, and
 * the error paths for archiving and loading. Most tests call openList first, which sets the
 * activity and list fields that ids, touch and fragment read. Changes to the server's store are
 * made while holding the store's lock.
 */
package com.garvavo.ui.main.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.AppHarness;
import com.garvavo.data.model.AccountInterface;
import com.garvavo.data.model.MessageModel;
import com.garvavo.stubs.StubStore;
import com.garvavo.ui.dialog.accounts.AccountSelectionDialogFragment;
import com.garvavo.ui.login.LoginActivity;
import com.garvavo.ui.main.MainActivity;
import com.garvavo.ui.main.messages.create.MessageCreateFragment;
import com.mytelemed.android.R;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The screen qualifier fixes the screen at 360×640 dp, so rows lay out at known sizes and the
 * positions used by touch and findViewByPosition are predictable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MessagesFragmentTest extends AppHarness {

    /**
     * Both fields are null until openList or launchMain assigns them in a test.
     */
    private MainActivity activity;
    private RecyclerView list;

    /**
     * Blocks until the adapter holds 25 messages, the first page, so every later count in a test
     * is measured from that page.
     */
    private void openList() throws Exception {
        activity = launchMain("dreyes", "Lantern-Bay-42");
        list = activity.findViewById(R.id.recyclerViewMessages);
        waitFor(() -> ids().size() == 25);
    }

    /**
     * Reads the adapter's submitted list rather than the views, so the ids are in display order
     * and include rows that are scrolled off screen.
     */
    private List<Long> ids() {
        return ((MessageAdapter) list.getAdapter()).getCurrentList().stream().map(MessageModel::getId).collect(Collectors.toList());
    }

    /**
     * The fragment is looked up by the toolbar title string used as its tag; the cast fails if
     * something else is registered under that tag.
     */
    private MessagesFragment fragment() {
        return (MessagesFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.toolbar_title_messages));
    }

    /** Lets the list lay out its rows (layout waits for the next frame). */
    private static void layout() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A finger on the row at the position, held for the given time, then lifted. */
    private void touch(int position, long holdMillis) {
        // Without a layout pass, findViewByPosition returns null for rows that have not been laid
        // out yet, and the next line would throw.
        layout();
        View row = list.getLayoutManager().findViewByPosition(position);
        // The row's left and top are relative to the list, so the centre point lands on the row in
        // the list's own coordinates.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        // Both events share one down time, and the up event takes a later event time, so the list
        // sees one gesture that lasts the hold.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper by the hold lets the long-press callback fire when holdMillis
        // exceeds the long-press timeout; with 0 the gesture is a plain tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click handling that the up event posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when no dialog has been shown, and the cast fails if the latest dialog is not
     * an AlertDialog.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void theListPagesAndArchivesTwoSelectedMessages() throws Exception {
        openList();
        // Newest first: sender, text, unread icon, priority colour
        layout();
        // Position 0 is the newest delivery, 7001.
        View first = list.getLayoutManager().findViewByPosition(0);
        assertEquals("Maria Gomez", ((TextView) first.findViewById(R.id.textViewName)).getText().toString());
        assertEquals(server.store().delivery(7001).message.text, ((TextView) first.findViewById(R.id.textViewFormattedMessageText)).getText().toString());
        // The expected time is the received time moved back six hours and then formatted, so a
        // received time of 14:05 should show as "8:05 PM" minus six hours, that is "8:05 AM".
        assertEquals(server.store().delivery(7001).received.minusHours(6).format(DateTimeFormatter.ofPattern("M/dd/yyyy h:mm a")),
                ((TextView) first.findViewById(R.id.textViewTimeReceived)).getText().toString());
        assertEquals(R.drawable.new_message, shadowOf(((ImageView) first.findViewById(R.id.imageViewStatus)).getDrawable()).getCreatedFromResId());
        // 7043 (second) is normal, 7046 (third) is stat
        assertEquals(R.drawable.background_message_normal, shadowOf(list.getLayoutManager().findViewByPosition(1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.background_message_stat, shadowOf(list.getLayoutManager().findViewByPosition(2).getBackground()).getCreatedFromResId());
        // The interaction hints are visible before any long press has turned them off.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutInteractionHints).getVisibility());

        // Scrolling near the end loads page 2 (the last 12)
        list.scrollBy(0, 100000);
        // The second page adds 12 messages to the first 25, giving 37.
        waitFor(() -> ids().size() == 37);

        // Scrolls back so that rows 0 and 1 have views for touch to find.
        list.scrollToPosition(0);
        // The long press starts selection with 7001, and the tap on row 1 adds 7043, so the action
        // mode title counts 2.
        touch(0, ViewConfiguration.getLongPressTimeout() + 100);
        touch(1, 0);
        MessagesFragment fragment = fragment();
        assertEquals("2", fragment.getActionModeArchive().getTitle().toString());
        // The first long press also stores false for the long-click hint preference, so the hint
        // is not offered again.
        assertFalse(preferences().getBoolean("isInteractionHintLongClickEnabled", true));

        fragment.getActionModeArchive().getMenu().performIdentifierAction(R.id.action_archive, 0);
        AlertDialog confirm = latestDialog();
        // Both selected messages are unread, so the confirmation starts with the unread warning.
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith("Warning: These messages have not been read yet."));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> server.store().delivery(7001).archived && server.store().delivery(7043).archived);
        // After archiving, the list reloads only the first page again, so it holds 25 ids and
        // neither archived one.
        waitFor(() -> ids().size() == 25 && !ids().contains(7001L) && !ids().contains(7043L));
        // 37 deliveries for user 1 minus the 2 archived leaves 35.
        assertEquals(35, server.store().deliveriesOf(1).stream().filter(d -> !d.archived).count());
    }

    @Test
    public void aPushOfANewMessageRefreshesTheList() throws Exception {
        openList();
        StubStore.Message message = server.store().delivery(7001).message;
        // A second delivery of the same message, received now in UTC, so it sorts newest and must
        // appear first once the list refreshes.
        StubStore.Delivery delivery = new StubStore.Delivery();
        delivery.ID = 7999;
        delivery.userID = 1;
        delivery.received = LocalDateTime.now(ZoneOffset.UTC);
        delivery.message = message;
        synchronized (server.store()) {
            message.deliveries.add(delivery);
        }

        // The broadcast carries the new delivery id as a long extra; the list must reload to pick
        // it up.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("MessageFirebaseNotification").putExtra("messageId", 7999L));

        waitFor(() -> ids().size() == 26 && ids().get(0) == 7999L);
    }

    @Test
    public void withoutMessagesTheListSaysSo() throws Exception {
        synchronized (server.store()) {
            // Archiving every delivery of user 1 before launching makes the first load come back
            // empty.
            for (StubStore.Delivery d : server.store().deliveriesOf(1)) d.archived = true;
        }
        activity = launchMain("dreyes", "Lantern-Bay-42");
        waitFor(() -> activity.findViewById(R.id.textViewNoMessages).getVisibility() == View.VISIBLE);
    }

    @Test
    public void createGoesThroughTheAccountChoice() throws Exception {
        openList();
        activity.findViewById(R.id.buttonCreateMessage).performClick();
        waitFor(() -> fragment().getChildFragmentManager().findFragmentByTag("AccountSelection") != null);
        AccountSelectionDialogFragment choice = (AccountSelectionDialogFragment) fragment().getChildFragmentManager().findFragmentByTag("AccountSelection");
        // The account choice receives both of the user's accounts as a parcelable list.
        assertEquals(2, choice.requireArguments().getParcelableArrayList("accounts").size());

        ((AlertDialog) choice.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment create = activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
        assertTrue(create instanceof MessageCreateFragment);
        // Confirming the choice replaces the main frame with the create screen, which receives the
        // chosen account as an argument.
        assertEquals("Northgate Family Practice", ((AccountInterface) create.requireArguments().getParcelable("account")).getName());
    }

    @Test
    public void aPartlyFailedArchiveShowsTheErrorAndDropsWhatWasArchived() throws Exception {
        openList();
        touch(0, ViewConfiguration.getLongPressTimeout() + 100);
        touch(1, 0);
        fragment().getActionModeArchive().getMenu().performIdentifierAction(R.id.action_archive, 0);
        // Meanwhile the second message went to another user: the stand-in no longer finds it
        synchronized (server.store()) {
            // Moving 7043 to user 2 after the confirmation is shown but before it is accepted
            // makes the archive request find only 7001.
            server.store().delivery(7043).userID = 2;
        }
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The error dialog is told apart from the earlier confirmation by its title.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing()
                && activity.getString(R.string.messages_error_archive_messages).equals(shadowOf(latestDialog()).getTitle().toString()));
        assertTrue(server.store().delivery(7001).archived);
        // Even though only part of the request succeeded, the reloaded list drops both selected
        // messages.
        waitFor(() -> ids().size() == 25 && !ids().contains(7001L) && !ids().contains(7043L));
    }

    @Test
    public void aFailedLoadShowsAnErrorAndA401LogsOut() throws Exception {
        openList();
        // With the server stopped, the reload triggered by the broadcast (which has no messageId
        // extra) fails and shows the load error.
        server.stop();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("MessageFirebaseNotification"));
        waitFor(() -> latestDialog() != null
                && activity.getString(R.string.messages_error_messages).equals(shadowOf(latestDialog()).getTitle().toString()));

        // A fresh stand-in on the same port: the session is gone and no token refresh can help
        startServer();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("MessageFirebaseNotification"));

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The peek waits without consuming, and getNextStartedActivity then takes the started
        // intent to check its target.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
