/*
 * Robolectric tests for the archived-messages screen, opened from the drawer of a main activity
 * that the harness launches and logs in. Each test reads the screen through the message IDs in the
 * list adapter and the results summary text. It sets up cases by changing the server's store, such
 * as archived flags, expired tokens or a bad refresh token. The tests cover the filter dialog,
 * logout on a refused session, reloading page one after the app returns from the background,
 * closing the filter early, and an empty next page.
 */
package com.garvavo.ui.main.archive_messages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.AppHarness;
import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.data.model.MessageModel;
import com.garvavo.data.remote.response.ApiData;
import com.garvavo.stubs.StubStore;
import com.garvavo.ui.login.LoginActivity;
import com.garvavo.ui.main.MainActivity;
import com.garvavo.ui.main.messages.MessageAdapter;
import com.google.android.material.navigation.NavigationView;
import com.mytelemed.android.R;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArchiveMessagesFragmentTest extends AppHarness {

    /**
     * Assigned by openArchive or directly by a test before any use; the lifecycle steps in the
     * tests go through mainController, not this field.
     */
    private MainActivity activity;

    /**
     * Calls the activity's drawer handler directly rather than tapping the menu, then returns
     * whatever fragment sits in frame_layout; the cast throws if the archive screen is not there.
     */
    private ArchiveMessagesFragment openArchive() throws Exception {
        activity = launchMain("dreyes", "Lantern-Bay-42");
        NavigationView navigation = activity.findViewById(R.id.navigationView);
        activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.navigationArchiveMessages));
        // The fragment replace is posted to the main looper, so without idling findFragmentById
        // could still return the previous screen.
        shadowOf(Looper.getMainLooper()).idle();
        return (ArchiveMessagesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    /**
     * getCurrentList gives the list last submitted to the adapter in display order, so the equals
     * checks in the tests verify order as well as content.
     */
    private static List<Long> ids(ArchiveMessagesFragment fragment) {
        RecyclerView list = fragment.requireView().findViewById(R.id.recyclerViewMessages);
        return ((MessageAdapter) list.getAdapter()).getCurrentList().stream().map(MessageModel::getId).collect(Collectors.toList());
    }

    private static String summary(ArchiveMessagesFragment fragment) {
        return ((TextView) fragment.requireView().findViewById(R.id.textViewResultsSummary)).getText().toString();
    }

    @Test
    public void theFilterChoosesTheAccountAndThePeriod() throws Exception {
        ArchiveMessagesFragment fragment = openArchive();
        // At first: the preferred account, the last 7 days
        waitFor(() -> ids(fragment).equals(List.of(7035L, 7037L, 7038L)));
        assertEquals("Messages from the last 7 days for Northgate Family Practice", summary(fragment));

        // The search button shows the filter as a child dialog fragment tagged
        // "ArchiveMessagesFilter"; idling runs that show transaction so the tag lookup finds it.
        fragment.requireView().findViewById(R.id.search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ArchiveMessagesFilterDialogFragment filter = (ArchiveMessagesFilterDialogFragment) fragment.getChildFragmentManager().findFragmentByTag("ArchiveMessagesFilter");
        // The dialog is the platform android.app.AlertDialog, not an AppCompat one, so the cast
        // and the positive-button lookup depend on that class.
        android.app.AlertDialog dialog = (android.app.AlertDialog) filter.requireDialog();
        Spinner accounts = dialog.findViewById(R.id.spinnerAccounts);
        waitFor(() -> accounts.getAdapter().getCount() == 3); // all accounts, then the user's two
        // Position 0 is the all-accounts entry, so 2 is the second of the user's own accounts;
        // position 2 of the days spinner is the one the summary below reports as 30 days.
        accounts.setSelection(2);
        ((Spinner) dialog.findViewById(R.id.spinnerNumberOfDays)).setSelection(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Applying the filter reloads asynchronously, so the test waits for the new IDs rather
        // than checking right after the click.
        waitFor(() -> ids(fragment).equals(List.of(7036L, 7039L, 7042L)));
        assertEquals("Messages from the last 30 days for Riverside Pediatrics Group", summary(fragment));
    }

    @Test
    public void a401LogsOut() throws Exception {
        activity = launchMain("dreyes", "Lantern-Bay-42");
        // Both steps come before navigating: the access token is rejected and the refresh also
        // fails, so the first archive request cannot succeed and the screen should send the user
        // to login.
        server.store().expireAccessTokens();
        AuthenticationModel.getInstance().setRefreshToken("no-longer-valid");
        NavigationView navigation = activity.findViewById(R.id.navigationView);
        activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.navigationArchiveMessages));

        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
        // returns the same one.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onlyPageOneLoadsAndTheForegroundLoadsItAgain() throws Exception {
        ArchiveMessagesFragment fragment = openArchive();
        View noMessages = fragment.requireView().findViewById(R.id.textViewNoMessages);
        waitFor(() -> ids(fragment).equals(List.of(7035L, 7037L, 7038L)));
        Thread.sleep(500); // no second page is asked for; one would be empty and say "No messages."
        // Idling delivers any UI update posted after the pause, so a wrongly shown empty-state
        // text would be visible by the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, noMessages.getVisibility());

        // The store changes while the screen is open, so only a reload on return to the foreground
        // can show delivery 7001.
        server.store().delivery(7001).archived = true;
        // The app goes to the background and comes back
        mainController.pause().stop();
        // One second of looper time passes while the activity is stopped, before the restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        mainController.restart().start().resume();
        // 7001 is expected at the head of the list; an appended second page instead of a reload
        // would not put it there.
        waitFor(() -> ids(fragment).equals(List.of(7001L, 7035L, 7037L, 7038L)));
        assertEquals(View.GONE, noMessages.getVisibility());
    }

    @Test
    public void aFilterClosedBeforeTheAccountsArriveLeavesNothingBehind() throws Exception {
        ArchiveMessagesFragment fragment = openArchive();
        // Opened and closed before the main thread hears of the accounts
        fragment.requireView().findViewById(R.id.search).performClick();
        // executePendingTransactions shows the dialog without idling the main looper, so the
        // account results posted to it have not been delivered yet when it is dismissed.
        fragment.getChildFragmentManager().executePendingTransactions();
        ((ArchiveMessagesFilterDialogFragment) fragment.getChildFragmentManager().findFragmentByTag("ArchiveMessagesFilter")).dismiss();
        fragment.getChildFragmentManager().executePendingTransactions();

        // A ViewModelProvider built on the fragment reads the fragment's own ViewModelStore, so
        // this gets the instance scoped to that fragment.
        ArchiveMessagesViewModel model = new ViewModelProvider(fragment).get(ArchiveMessagesViewModel.class);
        // The test passes once the accounts arrive with SUCCESS after the dialog is gone; the
        // condition is only that this happens without a crash.
        waitFor(() -> model.getAccountData().getValue() != null && model.getAccountData().getValue().getStatus() == ApiData.ApiStatus.SUCCESS);
    }

    @Test
    public void anEmptyNextPageKeepsTheListShown() throws Exception {
        // Collects user 1's unarchived deliveries in account 101; this list must hold at least 22
        // items or subList below throws.
        List<StubStore.Delivery> open = server.store().deliveriesOf(1).stream()
                .filter(d -> !d.archived && d.message.accountID == 101).collect(Collectors.toList());
        open.subList(0, 22).forEach(d -> d.archived = true); // 25 of the account in the last 7 days: one full page
        ArchiveMessagesFragment fragment = openArchive();
        waitFor(() -> ids(fragment).size() == 25);
        RecyclerView list = fragment.requireView().findViewById(R.id.recyclerViewMessages);
        // Scrolling far past the end reaches the last row, which makes the screen ask for the next
        // page.
        list.scrollBy(0, 100_000);
        ArchiveMessagesViewModel model = new ViewModelProvider(fragment).get(ArchiveMessagesViewModel.class);
        // isLastPageLoaded turning true shows the empty next page has come back; the two checks
        // then prove it neither cleared the 25 rows nor showed the empty-state text.
        waitFor(model::isLastPageLoaded);
        assertEquals(25, ids(fragment).size());
        assertEquals(View.GONE, fragment.requireView().findViewById(R.id.textViewNoMessages).getVisibility());
    }
}
