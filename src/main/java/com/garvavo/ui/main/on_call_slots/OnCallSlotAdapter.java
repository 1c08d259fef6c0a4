/*
 * Feeds the slot list, with a search on slot names and a single selected slot. The full list given
 * at construction is kept as it is. filteredOnCallSlots starts as that same list and is what
 * getCount, getItem, getItemId and getPositionByOnCallSlotId read; the Filter replaces it and
 * notifies the view. Each row shows the slot name and a label followed by the slot's current
 * on-call value in bold light type, and sets its checked state by comparing its slot with the
 * selected one. getViewHeight builds a throwaway row to measure its height for centring a scroll.
 */
package com.garvavo.ui.main.on_call_slots;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.mytelemed.android.R;
import com.garvavo.data.model.OnCallSlotModel;

import java.util.ArrayList;
import java.util.List;

public class OnCallSlotAdapter extends BaseAdapter implements Filterable {
	
	private final List<OnCallSlotModel> onCallSlots;
	private final Activity context;
	private List<OnCallSlotModel> filteredOnCallSlots;
	private OnCallSlotModel selectedOnCallSlot;
	
	public OnCallSlotAdapter(Activity context, List<OnCallSlotModel> onCallSlots, OnCallSlotModel selectedOnCallSlot) {
		super();
		this.onCallSlots = onCallSlots;
		this.context = context;
		// Holds the same list object at first, so before any filtering every slot is shown.
		this.filteredOnCallSlots = onCallSlots;
		this.selectedOnCallSlot = selectedOnCallSlot;
	}
	
	@Override
	public int getCount() {
		return this.filteredOnCallSlots.size();
	}
	
	@Override
	public Filter getFilter() {
		// Returns a new Filter on each call. Each one works from onCallSlots, never from the
		// previous result, so both narrowing and widening a search work.
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				List<OnCallSlotModel> tempList = new ArrayList<>();
				// Match on call slot names case-insensitively
				Log.d("MyGarvaVo", "*** Search Filter: " + constraint.toString() + " ***");
				// An empty query publishes the original list object itself rather than a copy.
				if (constraint.length() == 0) {
					filterResults.count = onCallSlots.size();
					filterResults.values = onCallSlots;
				} else {
					String filterPattern = constraint.toString().toLowerCase();
					if (onCallSlots != null && !onCallSlots.isEmpty()) {
						for (OnCallSlotModel onCallSlot : onCallSlots) {
							// For example, the query "Card" becomes "card" and matches a slot
							// named "East Cardiology".
							if (onCallSlot.getName().toLowerCase().contains(filterPattern)) {
								tempList.add(onCallSlot);
							}
						}
					}
					filterResults.count = tempList.size();
					filterResults.values = tempList;
				}
				return filterResults;
			}
			
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Runs on the UI thread after performFiltering has run on a worker thread; it
				// swaps the list and redraws.
				filteredOnCallSlots = (List<OnCallSlotModel>) results.values;
				notifyDataSetChanged();
			}
		};
	}
	
	@Override
	public OnCallSlotModel getItem(int i) {
		return this.filteredOnCallSlots.get(i);
	}
	
	@Override
	public long getItemId(int i) {
		// Uses the slot's id as the row id, taken from the filtered list.
		return getItem(i).getId();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder viewHolder;
		OnCallSlotModel onCallSlot = getItem(position);
		// Rows are inflated once and then reused; the ViewHolder stored in the tag keeps both text
		// views.
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.adapter_on_call_slot, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.textViewCurrentOnCall = rowView.findViewById(R.id.textViewOnCallSlotCurrentOnCall);
			viewHolder.textViewOnCallSlotName = rowView.findViewById(R.id.textViewOnCallSlotName);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) rowView.getTag();
		}
		
		// Each bind also sets the ListView's check state for this position by testing equality
		// with the selected slot, so parent must be a ListView.
		if (onCallSlot != null) {
			String text = context.getString(R.string.on_call_slots_text_current_on_call);
			SpannableString spannableString = new SpannableString(text + " " + onCallSlot.getCurrentOnCall());
			// Both spans start at text.length(), which is the space after the label, so only the
			// appended value is styled. With a 10-character label, the spans cover index 10 to the
			// end.
			spannableString.setSpan(new StyleSpan(Typeface.BOLD), text.length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(new TypefaceSpan("sans-serif-light"), text.length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			viewHolder.textViewCurrentOnCall.setText(spannableString);
			viewHolder.textViewOnCallSlotName.setText(onCallSlot.getName());
			((ListView) parent).setItemChecked(position, onCallSlot.equals(selectedOnCallSlot));
		}
		
		return rowView;
	}
	
	private static class ViewHolder {
		TextView textViewCurrentOnCall;
		TextView textViewOnCallSlotName;
	}
	
	public Integer getPositionByOnCallSlotId(long onCallSlotId) {
		// Searches the filtered list, so it gives the position as currently shown, or null when
		// the id is absent or the list is empty.
		int numberOfOnCallSlots = this.filteredOnCallSlots.size();
		if (numberOfOnCallSlots > 0) {
			for (int i = 0; i < numberOfOnCallSlots; i++) {
				if (this.getItem(i).getId() == onCallSlotId) {
					return i;
				}
			}
		}
		return null;
	}
	
	public int getViewHeight(int position, ViewGroup parent) {
		// Builds a new row with no convertView and measures it with spec 0, which is UNSPECIFIED,
		// to get its natural height. As a side effect, getView also sets the check state for that
		// position on parent.
		View view = this.getView(position, null, parent);
		view.measure(0, 0);
		return view.getMeasuredHeight();
	}
	
	public void toggleChecked(OnCallSlotModel onCallSlot) {
		// Only stores the slot; rows already on screen pick up the change the next time getView
		// binds them.
		this.selectedOnCallSlot = onCallSlot;
	}
}
