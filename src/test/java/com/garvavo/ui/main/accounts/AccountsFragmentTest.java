/*
 * Checks the preferred-account picker opened from settings: list content, the selected mark,
 * search filtering, saving a tapped account to both the server and the local profile, and
 * filtering a search typed before the accounts have loaded. Rows are built through the adapter, so
 * they reflect its current filtered data rather than what is laid out on screen.
 */
package com.garvavo.ui.main.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvavo.AppHarness;
import com.garvavo.data.model.MyProfileModel;
import com.garvavo.ui.main.MainActivity;
import com.garvavo.ui.main.MainActivityTest;
import com.garvavo.ui.main.settings.SettingsFragment;
import com.mytelemed.android.R;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountsFragmentTest extends AppHarness {

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate a fresh row, so its click listener is the
        // adapter's own.
        return list.getAdapter().getView(position, null, list);
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.textViewAccountName)).getText().toString();
    }

    @Test
    public void aTappedAccountIsSavedAsThePreferredOne() throws Exception {
        MainActivity activity = launchMain("dreyes", "Lantern-Bay-42");
        SettingsFragment settings = (SettingsFragment) MainActivityTest.open(activity, R.id.navigationSettings);
        settings.findPreference("preferredAccount").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.toolbar_title_settings_preferred_account), activity.getSupportActionBar().getTitle().toString());
        ListView list = activity.findViewById(R.id.listViewAccounts);
        waitFor(() -> list.getAdapter() != null);

        // Two accounts are listed, and the first carries the selected mark as the current
        // preferred account.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Northgate Family Practice", name(row(list, 0)));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.imageViewSelected).getVisibility());

        ((EditText) activity.findViewById(R.id.search)).setText("river");
        // Filtering is applied asynchronously, so the test waits for the count to drop to one.
        waitFor(() -> list.getAdapter().getCount() == 1);
        View riverside = row(list, 0);
        assertEquals("Riverside Pediatrics Group", name(riverside));
        riverside.findViewById(R.id.layoutAdapterAccount).performClick();

        // Saved at the stand-in, then in the profile
        waitFor(() -> MyProfileModel.getInstance().getMyPreferredAccount().getId() == 102);
        // The wait is on the local profile; by then the server must already hold account 102 for
        // user 1.
        assertEquals(102, server.store().user(1).preferredAccountID);
        // Confirming the dialog returns to settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof SettingsFragment);
    }

    @Test
    public void aSearchTypedBeforeTheAccountsArriveFiltersThem() throws Exception {
        MainActivity activity = launchMain("dreyes", "Lantern-Bay-42");
        SettingsFragment settings = (SettingsFragment) MainActivityTest.open(activity, R.id.navigationSettings);
        settings.findPreference("preferredAccount").performClick();
        // Commits the picker without idling the looper, so its views exist while the accounts
        // fetch has not delivered; a null adapter confirms that.
        activity.getSupportFragmentManager().executePendingTransactions();
        ListView list = activity.findViewById(R.id.listViewAccounts);
        assertNull(list.getAdapter());
        ((EditText) activity.findViewById(R.id.search)).setText("river");

        // A search typed before the adapter exists must still be applied once the accounts arrive.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("Riverside Pediatrics Group", name(row(list, 0)));

        // In a language with its own digits the account id still goes out in ASCII digits
        Locale.setDefault(new Locale("fa"));
        row(list, 0).findViewById(R.id.layoutAdapterAccount).performClick();
        // The server records account 102 only if the id was sent in digits it can parse.
        waitFor(() -> server.store().user(1).preferredAccountID == 102);
    }
}
