/*
 * Covers the main screen's navigation drawer and its lifecycle rules. The drawer counters and
 * on-call title come from the signed-in user's status, and each drawer pick leaves a single back
 * stack entry. Further tests cover logout, the session timeout on resume, a phone call suppressing
 * that timeout, recreation during the first profile fetch, a forced logout, and the reduced drawer
 * for an unauthorized profile. Expected counts are computed from the server's store instead of
 * fixed numbers. drawer and open are reused by other test classes.
 */
package com.garvavo.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garvavo.AppHarness;
import com.garvavo.stubs.StubStore;
import com.garvavo.ui.help.HelpFragment;
import com.garvavo.ui.login.LoginActivity;
import com.garvavo.ui.main.archive_messages.ArchiveMessagesFragment;
import com.garvavo.ui.main.chat_messages.ChatConversationsFragment;
import com.garvavo.ui.main.contact.ContactFragment;
import com.garvavo.ui.main.messages.MessagesFragment;
import com.garvavo.ui.main.on_call_schedule.OnCallScheduleFragment;
import com.garvavo.ui.main.sent_messages.SentMessagesFragment;
import com.garvavo.ui.main.settings.SettingsFragment;
import com.google.android.material.navigation.NavigationView;
import com.mytelemed.android.R;

import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHarness {

    /**
     * Package-private.
     */
    static Menu drawer(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu();
    }

    /** Picks a drawer item as a tap on it does and returns the screen it shows. */
    public static Fragment open(MainActivity activity, int itemId) {
        // performIdentifierAction goes through the same selection listener a tap does; idling lets
        // the resulting fragment transaction commit before the frame is read.
        drawer(activity).performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    private static String counter(MainActivity activity, int itemId) {
        // Reads the counter text from the item's action view.
        return ((TextView) drawer(activity).findItem(itemId).getActionView().findViewById(R.id.textViewNavigationCounter)).getText().toString();
    }

    @Test
    public void theDrawerCountsFromMyStatusAndOpensEachScreenWithItsTitle() throws Exception {
        MainActivity activity = launchMain("dreyes", "Lantern-Bay-42");
        StubStore store = server.store();
        // Computed from the server's store for user 1: total counts non-archived deliveries and
        // unread counts those in state 0. For example, 2 unread out of 5 gives "2/5".
        long total = store.deliveriesOf(1).stream().filter(d -> !d.archived).count();
        long unread = store.deliveriesOf(1).stream().filter(d -> !d.archived && d.state == 0).count();
        // Chats counts conversations user 1 is in that have at least one message. Unopened counts
        // those holding a message from someone else that user 1 has not opened. The chat counter
        // uses " / " with spaces, unlike the messages counter.
        long chats = store.chats.stream().filter(c -> c.participantIDs.contains(1L) && !c.messages.isEmpty()).count();
        long unopened = store.chats.stream().filter(c -> c.participantIDs.contains(1L)
                && c.messages.stream().anyMatch(m -> m.senderID != 1 && !m.openedBy.contains(1L))).count();

        // The counters are filled after a background fetch, so the test waits until the messages
        // counter has text.
        waitFor(() -> !counter(activity, R.id.navigationMessages).isEmpty());
        assertEquals(unread + "/" + total, counter(activity, R.id.navigationMessages));
        assertEquals(unopened + " / " + chats, counter(activity, R.id.navigationChatMessages));
        assertEquals(activity.getString(R.string.navigation_currently_on_call),
                drawer(activity).findItem(R.id.navigationOnCallSchedule).getTitle().toString());

        // Each row holds a drawer item id, the fragment class it must show and its toolbar title.
        // Messages is picked just before the last settings entry, so the back press below starts
        // from settings.
        Object[][] screens = {
                {R.id.navigationChatMessages, ChatConversationsFragment.class, R.string.toolbar_title_chat_conversations},
                {R.id.navigationSentMessages, SentMessagesFragment.class, R.string.toolbar_title_sent_messages},
                {R.id.navigationArchiveMessages, ArchiveMessagesFragment.class, R.string.toolbar_title_archive_messages},
                {R.id.navigationOnCallSchedule, OnCallScheduleFragment.class, R.string.toolbar_title_on_call_schedule},
                {R.id.navigationContact, ContactFragment.class, R.string.toolbar_title_contact},
                {R.id.navigationHelp, HelpFragment.class, R.string.toolbar_title_help},
                {R.id.navigationSettings, SettingsFragment.class, R.string.toolbar_title_settings},
                {R.id.navigationMessages, MessagesFragment.class, R.string.toolbar_title_messages},
                {R.id.navigationSettings, SettingsFragment.class, R.string.toolbar_title_settings}};
        for (Object[] screen : screens) {
            assertEquals(screen[1], open(activity, (int) screen[0]).getClass());
            assertEquals(activity.getString((int) screen[2]), activity.getSupportActionBar().getTitle().toString());
            // Each pick replaces the one before: one screen on the stack
            assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        }

        // Back on a drawer screen other than the first goes to the first
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof MessagesFragment);

        // Logout starts the sign-in screen with the extra "logout" set to "1", finishes the main
        // screen and stores loggedOut as true.
        open(activity, R.id.navigationLogout);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("logout"));
        assertTrue(activity.isFinishing());
        assertTrue(preferences().getBoolean("loggedOut", false));
    }

    @Test
    public void offCallTheDrawerShowsTheNextOnCallTime() throws Exception {
        // Dana's current shift is over: her next one starts in a day
        server.store().onCallEntries.removeIf(entry -> entry.ID == 601);
        // Entry 602 becomes the next shift once 601 is removed; get() throws if it is missing from
        // the store.
        StubStore.OnCallEntry next = server.store().onCallEntries.stream().filter(entry -> entry.ID == 602).findFirst().get();
        MainActivity activity = launchMain("dreyes", "Lantern-Bay-42");
        MenuItem onCall = drawer(activity).findItem(R.id.navigationOnCallSchedule);

        // The title switches to the next-on-call text only after the schedule fetch finishes.
        waitFor(() -> onCall.getTitle().toString().equals(activity.getString(R.string.navigation_next_on_call)));
        // In the user's time (UTC-6), e.g. "3/05 2:07pm"
        assertEquals(next.start.minusHours(6).format(DateTimeFormatter.ofPattern("M/dd h:mma", Locale.getDefault())).toLowerCase(),
                ((TextView) onCall.getActionView().findViewById(R.id.textViewNavigationNextOnCall)).getText().toString());
    }

    @Test
    public void aResumePastTheProfilesTimeoutLogsOutWithItsReason() throws Exception {
        MainActivity activity = launchMain("dreyes", "Lantern-Bay-42");
        // The timestamp is written while the activity is stopped; restart and resume then run the
        // timeout check against it. Thirty minutes is 1,800,000 ms.
        mainController.pause().stop();
        // Left 30 minutes ago, the profile's timeout
        preferences().edit().putLong("timeInMilli", System.currentTimeMillis() - 30 * 60_000).commit();
        mainController.restart().resume();

        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The timeout reason is left in preferences under reasonApplicationDidLogout.
        assertEquals(activity.getString(R.string.error_message_session_timed_out), preferences().getString("reasonApplicationDidLogout", null));
        assertTrue(preferences().getBoolean("loggedOut", false));
    }

    @Test
    public void aCallAnsweredUnderTheCallScreenKeepsTheSessionOnReturn() throws Exception {
        MainActivity activity = launchMain("dreyes", "Lantern-Bay-42");
        mainController.pause().stop();
        // The returned call rings and is answered under the call screen, and lasts 30 minutes
        ShadowTelephonyManager telephony = shadowOf(activity.getSystemService(TelephonyManager.class));
        // Ringing followed by off-hook is an answered call; with the same 30-minute gap as the
        // timeout test, the resume must neither start the sign-in screen nor finish.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "5553011001");
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        preferences().edit().putLong("timeInMilli", System.currentTimeMillis() - 30 * 60_000).commit();
        mainController.restart().resume();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aScreenRecreatedWhileTheFirstProfileFetchRunsStillShowsItsFirstScreen() throws Exception {
        signIn("dreyes", "Lantern-Bay-42");
        // A current timeInMilli means the resume cannot count as a timeout.
        preferences().edit().putBoolean("loggedOut", false).putLong("timeInMilli", System.currentTimeMillis()).commit();
        // The fetch waits in the background queue until the screen is recreated, e.g. rotated
        CountDownLatch gate = new CountDownLatch(1);
        // AsyncTask.SERIAL_EXECUTOR runs one task at a time, so this blocking task holds back
        // every task queued after it until the latch is released; the interruption is swallowed
        // and the task simply ends.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        // setup starts the profile fetch behind the blocked task; recreate then replaces the
        // activity, so the fetch completes only after the first instance is gone.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().recreate();
        // Released only after recreation, so the fetch's result reaches the new instance, which
        // must still show the messages screen.
        gate.countDown();

        MainActivity activity = controller.get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof MessagesFragment);
        assertEquals(activity.getString(R.string.toolbar_title_messages), activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aForcedLogOutIsHonouredOnResume() throws Exception {
        MainActivity activity = launchMain("dreyes", "Lantern-Bay-42");
        mainController.pause().stop();
        // Logged out elsewhere, e.g. by an unauthorized answer on another screen
        preferences().edit().putBoolean("loggedOut", true).commit();
        mainController.restart().resume();

        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnauthorizedProfileGetsTheReducedDrawerAndContactFirst() throws Exception {
        // Marks user 4 unauthorized in the store before any profile is fetched.
        server.store().user(4).isAuthorized = false;
        // The profile fetched by the main screen itself
        assertReducedDrawerAndContactFirst(launchMain("jpark", "Willow-Creek-8"));

        // Signed in before, so the sign-in screen loads the profile and goes on to the main screen
        signIn("jpark", "Willow-Creek-8");
        // Same preference state as a stored session: timeout disabled and not logged out, so the
        // sign-in screen loads the profile and moves on.
        preferences().edit().putBoolean("isTimeoutDisabled", true).putBoolean("loggedOut", false)
                .putString("Telephone", "(555) 204-0401").putBoolean("Registered", true).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        // The main screen is built from the exact intent the sign-in screen started, so its extras
        // are used.
        assertReducedDrawerAndContactFirst(Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get());
    }

    private static void assertReducedDrawerAndContactFirst(MainActivity activity) {
        Menu menu = drawer(activity);
        // The reduced drawer has four items and no messages item, and it opens on the contact
        // screen.
        assertEquals(4, menu.size());
        assertNull(menu.findItem(R.id.navigationMessages));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof ContactFragment);
        assertEquals(activity.getString(R.string.toolbar_title_contact), activity.getSupportActionBar().getTitle().toString());
    }
}
