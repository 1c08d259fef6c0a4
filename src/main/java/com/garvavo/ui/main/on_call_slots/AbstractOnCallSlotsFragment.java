/*
 * Base class for screens that list on-call slots with a search box and a single selection.
 * Arguments can carry a ready slot list, the chosen message recipients and a preselected slot.
 * When a list arrives in the bundle the progress bar starts hidden, but slots are only displayed
 * when setOnCallSlots is called, and this class never calls it itself. setOnCallSlots builds a new
 * OnCallSlotAdapter, applies the current search text again and scrolls to the selected slot. A tap
 * records the slot in the field and the adapter, then calls the subclass hook onSelectOnCallSlot.
 */
package com.garvavo.ui.main.on_call_slots;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mytelemed.android.R;
import com.garvavo.data.model.OnCallSlotModel;
import com.garvavo.data.model.RecipientInterface;
import com.garvavo.ui.main.MainFragmentInteractionInterface;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractOnCallSlotsFragment extends Fragment {
	
	/**
	 * Replaced by the bundle's list when one is given; setOnCallSlots takes its list as a
	 * parameter instead of reading this field.
	 */
	protected List<OnCallSlotModel> onCallSlots = new ArrayList<>();
	protected MainFragmentInteractionInterface mainFragmentInteractionInterface;
	protected List<RecipientInterface> selectedMessageRecipients;
	protected OnCallSlotModel selectedOnCallSlot;
	protected ProgressBar progressBar;
	/**
	 * Set in onCreate and read later in onCreateView to decide whether the progress bar starts
	 * hidden.
	 */
	private Boolean didReceiveOnCallSlotsFromBundle = false;
	private EditText search;
	private OnCallSlotAdapter onCallSlotAdapter;
	private ListView listViewOnCallSlots;
	private RelativeLayout layoutOnCallSlots;
	private TextView textViewNoOnCallSlots;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.d("MyGarvaVo", "*** Abstract On Call Slots Fragment Attached ***");
		if (context instanceof MainFragmentInteractionInterface) {
			mainFragmentInteractionInterface = (MainFragmentInteractionInterface) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement MainFragmentInteractionInterface");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("MyGarvaVo", "*** Abstract On Call Slots Fragment Created ***");
		setHasOptionsMenu(true);
		Bundle bundle = getArguments();
		if (bundle != null) {
			if (bundle.containsKey("onCallSlots")) {
				onCallSlots = bundle.getParcelableArrayList("onCallSlots");
				didReceiveOnCallSlotsFromBundle = true;
			}
			if (bundle.containsKey("selectedMessageRecipients")) {
				selectedMessageRecipients = bundle.getParcelableArrayList("selectedMessageRecipients");
			}
			// Read without a containsKey check, so it is null when the key is absent, which means
			// no slot is preselected.
			selectedOnCallSlot = bundle.getParcelable("selectedOnCallSlot");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("MyGarvaVo", "*** Abstract On Call Slots Fragment View Created ***");
		View layout = inflater.inflate(R.layout.fragment_on_call_slots, container, false);
		layoutOnCallSlots = layout.findViewById(R.id.layoutOnCallSlots);
		listViewOnCallSlots = layout.findViewById(R.id.listViewOnCallSlots);
		progressBar = layout.findViewById(R.id.progressBar);
		textViewNoOnCallSlots = layout.findViewById(R.id.textViewNoOnCallSlots);
		search = layout.findViewById(R.id.search);
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Text typed before setOnCallSlots has built the adapter is applied there instead.
				if (onCallSlotAdapter != null) {
					onCallSlotAdapter.getFilter().filter(s.toString());
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		listViewOnCallSlots.setOnItemClickListener((adapterView, view, i, l) -> {
			// Position i indexes the adapter's filtered list, so the slot is taken from the
			// adapter, not from onCallSlots. Rows exist only after an adapter has been set, so it
			// is not null here.
			selectedOnCallSlot = onCallSlotAdapter.getItem(i);
			onCallSlotAdapter.toggleChecked(selectedOnCallSlot);
			onSelectOnCallSlot(selectedOnCallSlot);
		});
		if (didReceiveOnCallSlotsFromBundle) progressBar.setVisibility(View.GONE);
		return layout;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d("MyGarvaVo", "*** Abstract On Call Slots Fragment Started ***");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d("MyGarvaVo", "*** Abstract On Call Slots Fragment Resumed ***");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d("MyGarvaVo", "*** Abstract On Call Slots Fragment Paused ***");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.d("MyGarvaVo", "*** Abstract On Call Slots Fragment Stopped ***");
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d("MyGarvaVo", "*** Abstract On Call Slots Fragment View Destroyed ***");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("MyGarvaVo", "*** Abstract On Call Slots Fragment Destroyed ***");
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		Log.d("MyGarvaVo", "*** Abstract On Call Slots Fragment Detached ***");
		mainFragmentInteractionInterface = null;
	}
	
	abstract void onSelectOnCallSlot(OnCallSlotModel onCallSlot);
	
	protected void setOnCallSlots(List<OnCallSlotModel> onCallSlots) {
		// Returns without doing anything once the fragment is detached, since the adapter needs
		// the activity.
		if (!isAdded()) return;
		// The adapter is rebuilt on every call, so the text in the search box is applied to it
		// again.
		onCallSlotAdapter = new OnCallSlotAdapter(getActivity(), onCallSlots, selectedOnCallSlot);
		listViewOnCallSlots.setAdapter(onCallSlotAdapter);
		if (search.length() > 0) {
			onCallSlotAdapter.getFilter().filter(search.getText().toString());
		}
		
		// The empty-state text follows the full list, not the filtered result, so a search with no
		// matches shows no message.
		if (onCallSlots.isEmpty()) {
			Log.d("MyGarvaVo", "*** No On Call Slots ***");
			textViewNoOnCallSlots.setVisibility(View.VISIBLE);
		} else {
			Log.d("MyGarvaVo", "*** Display " + onCallSlots.size() + " On Call Slots  ***");
			textViewNoOnCallSlots.setVisibility(View.GONE);
		}
		
		scrollToSelectedOnCallSlot();
	}
	
	/**
	 * Scroll to selected On Call Slot and highlight it as being selected
	 */
	protected void scrollToSelectedOnCallSlot() {
		if (selectedOnCallSlot != null) {
			// The position is looked up in the filtered list, so a selected slot hidden by the
			// current search gives null and nothing scrolls.
			Integer scrollToPosition = onCallSlotAdapter.getPositionByOnCallSlotId(selectedOnCallSlot.getId());
			if (scrollToPosition != null) {
				int layoutHeight = layoutOnCallSlots.getHeight();
				int viewHeight = onCallSlotAdapter.getViewHeight(scrollToPosition, listViewOnCallSlots);
				// Centres the row in the layout: with a 1000 px layout and a 120 px row, the
				// offset is 500 - 60 = 440 px from the top.
				int offsetFromTop = (layoutHeight / 2) - (viewHeight / 2);
				listViewOnCallSlots.smoothScrollToPositionFromTop(scrollToPosition, offsetFromTop, 0);
				// Also sets the ListView's own check state, in addition to the selection the
				// adapter holds.
				listViewOnCallSlots.setItemChecked(scrollToPosition, true);
			}
		}
	}
}
