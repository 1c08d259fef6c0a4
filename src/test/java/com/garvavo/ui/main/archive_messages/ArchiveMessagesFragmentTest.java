package com.garvavo.ui.main.archive_messages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.AppHarness;
import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.data.model.MessageModel;
import com.garvavo.ui.login.LoginActivity;
import com.garvavo.ui.main.MainActivity;
import com.garvavo.ui.main.messages.MessageAdapter;
import com.google.android.material.navigation.NavigationView;
import com.mytelemed.android.R;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArchiveMessagesFragmentTest extends AppHarness {

    private MainActivity activity;

    private ArchiveMessagesFragment openArchive() throws Exception {
        activity = launchMain("dreyes", "Lantern-Bay-42");
        NavigationView navigation = activity.findViewById(R.id.navigationView);
        activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.navigationArchiveMessages));
        shadowOf(Looper.getMainLooper()).idle();
        return (ArchiveMessagesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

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

        fragment.requireView().findViewById(R.id.search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ArchiveMessagesFilterDialogFragment filter = (ArchiveMessagesFilterDialogFragment) fragment.getChildFragmentManager().findFragmentByTag("ArchiveMessagesFilter");
        android.app.AlertDialog dialog = (android.app.AlertDialog) filter.requireDialog();
        Spinner accounts = dialog.findViewById(R.id.spinnerAccounts);
        waitFor(() -> accounts.getAdapter().getCount() == 3); // all accounts, then the user's two
        accounts.setSelection(2);
        ((Spinner) dialog.findViewById(R.id.spinnerNumberOfDays)).setSelection(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> ids(fragment).equals(List.of(7036L, 7039L, 7042L)));
        assertEquals("Messages from the last 30 days for Riverside Pediatrics Group", summary(fragment));
    }

    @Test
    public void a401LogsOut() throws Exception {
        activity = launchMain("dreyes", "Lantern-Bay-42");
        server.store().expireAccessTokens();
        AuthenticationModel.getInstance().setRefreshToken("no-longer-valid");
        NavigationView navigation = activity.findViewById(R.id.navigationView);
        activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.navigationArchiveMessages));

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
