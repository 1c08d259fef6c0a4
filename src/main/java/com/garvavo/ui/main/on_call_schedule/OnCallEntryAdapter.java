/*
 * Binds on-call schedule entries to list rows, reusing row views by keeping their child views in a
 * ViewHolder stored as the row's tag. Each row shows the account key and name, the slot
 * description, and a start time. The start time's title depends on whether the entry has begun.
 * The row also has an end-time block that is hidden when there is no end.
 */
package com.garvavo.ui.main.on_call_schedule;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mytelemed.android.R;
import com.garvavo.data.model.OnCallEntryModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OnCallEntryAdapter extends BaseAdapter {
    private final Activity context;
    private final List<OnCallEntryModel> onCallEntries;

    /**
     * The list is kept by reference, so later changes to it show once the list view is told the
     * data changed.
     */
    public OnCallEntryAdapter(Activity context, List<OnCallEntryModel> onCallEntries) {
        this.context = context;
        this.onCallEntries = onCallEntries;
    }

    private static class ViewHolder {
        private TextView textViewAccountName;
        private TextView textViewSlotNames;
        private TextView textViewStartTitle;
        private TextView textViewStartTime;
        private TextView textViewEndTime;
        private LinearLayout layoutEndTime;
    }

    @Override
    public int getCount() {
        return onCallEntries.size();
    }

    @Override
    public OnCallEntryModel getItem(int position) {
        return onCallEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id follows the row position rather than the entry.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        OnCallEntryModel onCallEntry = getItem(position);

        ViewHolder viewHolder;
        // A null view means there is no row to recycle. The holder is built once per inflated row
        // and read back from the tag afterwards.
        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(R.layout.adapter_on_call_entry, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.layoutEndTime = view.findViewById(R.id.layoutEndTime);
            viewHolder.textViewAccountName = view.findViewById(R.id.textViewAccountName);
            viewHolder.textViewEndTime = view.findViewById(R.id.textViewEndTime);
            viewHolder.textViewSlotNames = view.findViewById(R.id.textViewSlotNames);
            viewHolder.textViewStartTime = view.findViewById(R.id.textViewStartTime);
            viewHolder.textViewStartTitle = view.findViewById(R.id.textViewStartTitle);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // A null entry leaves the row as it is, so a recycled row keeps the previous entry's text.
        if(onCallEntry != null) {
            // "h:mma" gives "3:30PM", which is lowercased to "3:30pm" and joined after the date
            // with ", ". Month names and the am/pm marker follow the default locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma", Locale.getDefault());

            Date startTime = null;
            Date endTime = onCallEntry.getWillEnd();
            String startTitle = context.getString(R.string.on_call_schedule_text_start);

            // An actual start wins over a planned one and switches the title to the started text.
            // With neither, the default start title stays and the time is empty.
            if(onCallEntry.getStarted() != null) {
                startTime = onCallEntry.getStarted();
                startTitle = context.getString(R.string.on_call_schedule_text_started);
            } else if(onCallEntry.getWillStart() != null) {
                startTime = onCallEntry.getWillStart();
            }

            viewHolder.textViewAccountName.setText(
                    String.format("%s %s", onCallEntry.getAccountKey(), onCallEntry.getAccountName()));
            viewHolder.textViewSlotNames.setText(onCallEntry.getSlotDesc());

            viewHolder.textViewStartTitle.setText(startTitle);
            // When there is no start time the text is cleared, so a recycled row does not keep
            // an earlier entry's time.
            if (startTime != null) {
                viewHolder.textViewStartTime.setText(String.format("%s, %s",
                        dateFormat.format(startTime), timeFormat.format(startTime).toLowerCase()));
            } else {
                viewHolder.textViewStartTime.setText("");
            }
            if (endTime != null) {
                viewHolder.layoutEndTime.setVisibility(View.VISIBLE);
                viewHolder.textViewEndTime.setText(String.format("%s, %s",
                        dateFormat.format(endTime), timeFormat.format(endTime).toLowerCase()));
            } else {
                // INVISIBLE keeps the end block's space in the layout. Its text is not cleared,
                // only hidden.
                viewHolder.layoutEndTime.setVisibility(View.INVISIBLE);
            }
        }
        return view;
    }
}
