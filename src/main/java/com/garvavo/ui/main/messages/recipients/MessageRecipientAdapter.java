/*
 * Backs a recipient list view with a name search and a selection set. The filter builds subsets of
 * the full list. getCount, getItem and getView read only the current subset, so positions always
 * refer to filtered rows. The selection list is shared with the caller when one is passed in.
 * toggleChecked changes its membership, and getView reads it to decide whether each row shows the
 * check icon. A row click reports the position and item to the RecipientListener and flips that
 * row's icon.
 */
package com.garvavo.ui.main.messages.recipients;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.mytelemed.android.R;
import com.garvavo.data.model.RecipientInterface;

import java.util.ArrayList;
import java.util.List;

public class MessageRecipientAdapter extends BaseAdapter implements Filterable {
    /**
     * Full, unfiltered list. The filter always searches this list, so narrowing the query never
     * loses recipients.
     */
    private final List<RecipientInterface> messageRecipients;
    /**
     * Starts as the same reference as the full list and is replaced only in publishResults.
     */
    private List<RecipientInterface> filteredMessageRecipients;
    private final Activity context;
    private RecipientListener listener;
    /**
     * Empty when the constructor gets null. Otherwise it is the caller's own list object, so
     * changes made by toggleChecked are visible to the caller.
     */
    private List<RecipientInterface> selectedMessageRecipients = new ArrayList<>();

    public MessageRecipientAdapter(Activity context, List<RecipientInterface> messageRecipients, List<RecipientInterface> selectedMessageRecipients, RecipientListener listener) {
        this.messageRecipients = messageRecipients;
        this.context = context;
        this.filteredMessageRecipients = messageRecipients;
        this.listener = listener;
        if (selectedMessageRecipients != null) {
            this.selectedMessageRecipients = selectedMessageRecipients;
        }
    }

    @Override
    public int getCount() {
        return filteredMessageRecipients.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filteredResults = new FilterResults();

                Log.d("MyGarvaVo", "*** Search Filter: " + charSequence.toString() + " ***");

                // An empty query restores the full list itself rather than a copy.
                if (charSequence.length() == 0) {
                    filteredResults.count = messageRecipients.size();
                    filteredResults.values = messageRecipients;
                } else {
                    // Both the query and each name are lower-cased, so the match ignores case and
                    // finds substrings. For example, "an" matches both "Anna" and "Brian".
                    String searchTerm = charSequence.toString().toLowerCase();
                    List<RecipientInterface> filteredMessageRecipientList = new ArrayList<>();

                    if ((messageRecipients != null) && !messageRecipients.isEmpty()) {
                        for (RecipientInterface messageRecipient : messageRecipients) {
                            if ((messageRecipient.getName().toLowerCase()).contains(searchTerm)) {
                                filteredMessageRecipientList.add(messageRecipient);
                            }
                        }
                    }

                    filteredResults.count = filteredMessageRecipientList.size();
                    filteredResults.values = filteredMessageRecipientList;
                }

                return filteredResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The cast holds because performFiltering always stores a List in values.
                // notifyDataSetChanged makes the list redraw its rows from the new subset.
                filteredMessageRecipients = (List<RecipientInterface>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public RecipientInterface getItem(int position) {
        return filteredMessageRecipients.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecipientInterface currentItem = getItem(position);
        final ViewHolder viewHolder;

        // A new row is inflated only when no recycled view is offered. Its child views are cached
        // in the tag so rebinding skips findViewById.
        if (convertView == null) {
            convertView = context.getLayoutInflater().inflate(R.layout.adapter_message_recipient, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.textViewMessageRecipientName = convertView.findViewById(R.id.textViewMessageRecipientName);
            viewHolder.imgSelected = convertView.findViewById(R.id.imageViewSelected);
            viewHolder.layoutAdapterMessageRecipient = convertView.findViewById(R.id.layoutAdapterMessageRecipient);
            convertView.setTag(viewHolder);
        }
        // Reuse existing row view
        else {
            // Get view holder back...much faster than inflate.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (currentItem != null) {
            viewHolder.textViewMessageRecipientName.setText(currentItem.getName());
            // The click listener is reattached on every bind because recycled rows would otherwise
            // report the item they showed before. The icon is flipped here directly. The selection
            // list changes only if the listener acts, for example by calling toggleChecked.
            viewHolder.layoutAdapterMessageRecipient.setOnClickListener(v -> {
                Log.d("TAG_SELECTED", "getView: " + currentItem.getLastName());
                listener.onSelected(position, currentItem);
                if (viewHolder.imgSelected.getVisibility() == View.VISIBLE){
                    viewHolder.imgSelected.setVisibility(View.GONE);
                } else {
                    viewHolder.imgSelected.setVisibility(View.VISIBLE);
                }
            });
            // The icon is reset from the selection list on every bind, so a recycled row never
            // keeps the previous item's state. contains compares with equals.
            if (selectedMessageRecipients.contains(currentItem)) {
                viewHolder.imgSelected.setVisibility(View.VISIBLE);
            } else {
                viewHolder.imgSelected.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Builds a fresh row (null convertView) and measures it with unspecified width and height,
     * which gives its natural height.
     */
    public int getViewHeight(int position, ViewGroup parent) {
        View view = getView(position, null, parent);
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    /**
     * Returns the first matching position within the filtered rows, or null when no row matches.
     * The caller must check the boxed result before unboxing it.
     */
    public Integer getPositionByMessageRecipientId(long messageRecipientId) {
        int size = filteredMessageRecipients.size();

        if (size > 0)
            for (int i = 0; i < size; i++)
                if (getItem(i).getId() == messageRecipientId) {
                    return i;
                }

        return null;
    }

    public List<RecipientInterface> getSelectedItems() {
        return selectedMessageRecipients;
    }

    /**
     * In single-choice mode the selection becomes exactly this one item, and choosing it again
     * keeps it selected. In multiple mode membership toggles: with [A], toggling B gives [A, B],
     * and toggling A then gives [B].
     */
    public void toggleChecked(@NonNull RecipientInterface messageRecipient, boolean singleChoiceMode) {
        if (singleChoiceMode) {
            selectedMessageRecipients.clear();
            selectedMessageRecipients.add(messageRecipient);
        } else {
            if (selectedMessageRecipients.contains(messageRecipient)) {
                selectedMessageRecipients.remove(messageRecipient);
            } else {
                selectedMessageRecipients.add(messageRecipient);
            }

        }
    }

    /**
     * Caches a row's child views so getView can rebind without searching the layout again.
     */
    private static class ViewHolder{
        private TextView textViewMessageRecipientName;
        private ImageView imgSelected;
        private LinearLayout layoutAdapterMessageRecipient;
    }

    /**
     * Receives every row click with its filtered position and item.
     */
    public interface RecipientListener {
        void onSelected(int position, RecipientInterface recipient);
    }

}
