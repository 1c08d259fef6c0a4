/*
 * Checks the on-call schedule screen and its parsing of on-call entries. One test opens the
 * schedule in the running app and compares each row's five texts with the seed entries, shown in
 * the user's time six hours behind UTC. Two tests call the parsing directly without a UI: one
 * reaches a private method and field through reflection to check sorting, and one builds an
 * OnCallEntryModel from JSON.
 */
package com.garvavo.ui.main.on_call_schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvavo.AppHarness;
import com.garvavo.data.model.OnCallEntryModel;
import com.garvavo.stubs.StubStore;
import com.garvavo.ui.main.MainActivity;
import com.garvavo.ui.main.MainActivityTest;
import com.mytelemed.android.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnCallScheduleFragmentTest extends AppHarness {

    /** The row's texts: account, slot, start title, start, end. */
    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        StringBuilder texts = new StringBuilder();
        for (int id : new int[] {R.id.textViewAccountName, R.id.textViewSlotNames, R.id.textViewStartTitle, R.id.textViewStartTime, R.id.textViewEndTime})
            texts.append(((TextView) row.findViewById(id)).getText()).append('|');
        return texts.toString();
    }

    /** The seed's entry as the row shows it, in the user's time (UTC-6). */
    private static String expected(long entryId, String accountName, String startTitle) {
        // get throws if the seed has no entry with that id.
        StubStore.OnCallEntry entry = server.store().onCallEntries.stream().filter(e -> e.ID == entryId).findFirst().get();
        String key = server.store().account(entry.accountID).publicKey;
        // The account column is the account's public key, a space, and then the name.
        return key + " " + accountName + "|" + server.store().slot(entry.slotID).name + "|" + startTitle + "|"
                + shown(entry.start.minusHours(6)) + "|" + shown(entry.end.minusHours(6)) + "|";
    }

    private static String shown(LocalDateTime time) {
        // The date part ends in ", " and the time is lowercased, so a time of 3:30 PM becomes
        // "3:30pm".
        return time.format(DateTimeFormatter.ofPattern("MMM dd, yyyy, ", Locale.getDefault()))
                + time.format(DateTimeFormatter.ofPattern("h:mma", Locale.getDefault())).toLowerCase();
    }

    @Test
    public void theCurrentAndNextTabsListTheEntriesOfMyStatus() throws Exception {
        MainActivity activity = launchMain("dreyes", "Lantern-Bay-42");
        MainActivityTest.open(activity, R.id.navigationOnCallSchedule);
        ListView current = activity.findViewById(R.id.listViewCurrentOnCall);
        ListView next = activity.findViewById(R.id.listViewNextOnCall);
        // The next list's adapter is set only once the schedule has loaded, so the counts after
        // this are final.
        waitFor(() -> next.getAdapter() != null);

        assertEquals(1, current.getAdapter().getCount());
        assertEquals(expected(601, "Northgate Family Practice", activity.getString(R.string.on_call_schedule_text_started)), row(current, 0));
        assertEquals(2, next.getAdapter().getCount());
        String start = activity.getString(R.string.on_call_schedule_text_start);
        assertEquals(expected(602, "Riverside Pediatrics Group", start), row(next, 0));
        assertEquals(expected(603, "Northgate Family Practice", start), row(next, 1));
        assertEquals(View.GONE, activity.findViewById(R.id.textViewNoCurrentOnCall).getVisibility());
    }

    @Test
    public void anEntryWithNoStartIsListedLast() throws Exception {
        OnCallScheduleFragment fragment = new OnCallScheduleFragment();
        // parseMyStatusJSON is private, so it is called by reflection on a fragment that is never
        // attached.
        Method parse = OnCallScheduleFragment.class.getDeclaredMethod("parseMyStatusJSON", JSONObject.class);
        parse.setAccessible(true);
        parse.invoke(fragment, new JSONObject("{\"OnCallStatus\": {\"NextOnCallEntries\": [{\"AccountName\": \"No start\"},"
                + " {\"AccountName\": \"Planned\", \"WillStart\": \"2026-03-05T15:30:00\"}]}}"));
        // The parsed entries are read back from the private nextOnCallEntries field.
        Field next = OnCallScheduleFragment.class.getDeclaredField("nextOnCallEntries");
        next.setAccessible(true);
        List<OnCallEntryModel> entries = (List<OnCallEntryModel>) next.get(fragment);
        // The entry with a WillStart sorts before the one without it, even though it comes second
        // in the JSON.
        assertEquals("Planned", entries.get(0).getAccountName());
        assertEquals("No start", entries.get(1).getAccountName());
    }

    @Test
    public void anEntryThatHasNotStartedStillReadsItsPlannedTimes() throws Exception {
        OnCallEntryModel entry = new OnCallEntryModel(new JSONObject(
                "{\"Started\": null, \"WillStart\": \"2026-03-05T15:30:00\", \"WillEnd\": \"2026-03-06T07:00:00\"}"));

        assertNull(entry.getStarted());
        // The expected times are built in the default time zone, so the assertions pass only if
        // WillStart and WillEnd are read as local times when Started is null.
        assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 5, 15, 30).getTime(), entry.getWillStart());
        assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 6, 7, 0).getTime(), entry.getWillEnd());
    }
}
