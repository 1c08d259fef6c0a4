/*
 * Shows two tabs of on-call entries, current and next, loaded from the MyStatus endpoint. onCreate
 * registers the fragment with ApplicationLifecycleObserver and starts a fetch at once through
 * onApplicationResume, so the first request can run before onCreateView has built the views. Later
 * fetches start whenever the observer reports an application resume while the fragment is not
 * hidden. FetchMyStatusTask sends the request in the background, retries once after a token
 * refresh, and parses the reply into the two list fields. Back on the UI thread it logs out, shows
 * an error dialog, or passes both lists to setOnCallEntries, which sets new adapters.
 */
package com.garvavo.ui.main.on_call_schedule;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.mytelemed.android.R;
import com.garvavo.ApplicationHandler;
import com.garvavo.ApplicationLifecycleObserver;
import com.garvavo.config.Constants;
import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.data.model.OnCallEntryModel;
import com.garvavo.data.remote.RestWebService;
import com.garvavo.ui.CommonFragmentInteractionInterface;
import com.garvavo.ui.main.MainFragmentInteractionInterface;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ApplicationHandler so the lifecycle observer can call onApplicationResume; it
 * registers in onCreate and unregisters in onDestroy under the same key.
 */
public class OnCallScheduleFragment extends Fragment implements ApplicationHandler {
	
	/**
	 * Replaced, not appended to, by parseMyStatusJSON after each successful fetch; if the reply
	 * lacks the matching array the previous list is kept and shown again.
	 */
	private List<OnCallEntryModel> currentOnCallEntries = new ArrayList<>();
	private List<OnCallEntryModel> nextOnCallEntries = new ArrayList<>();
	/**
	 * Written only by onHiddenChanged; while true, resumes neither track a screen view nor start a
	 * fetch.
	 */
	private Boolean isFragmentHidden = false;
	private ProgressBar progressBar;
	private TextView textViewNoCurrentOnCall;
	private TextView textViewNoNextOnCall;
	private ListView listViewCurrentOnCall;
	private ListView listViewNextOnCall;
	private MainFragmentInteractionInterface mainFragmentInteractionInterface;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.d("MyGarvaVo", "*** On Call Schedule Fragment Attached ***");
		// The fetch task and screen tracking depend on this interface, so a host without it fails
		// at once with a RuntimeException.
		if (context instanceof MainFragmentInteractionInterface) {
			mainFragmentInteractionInterface = (MainFragmentInteractionInterface) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement MainFragmentInteractionInterface");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("MyGarvaVo", "*** On Call Schedule Fragment Created ***");
		setHasOptionsMenu(true);
		ApplicationLifecycleObserver.INSTANCE.registerObserver("OnCallScheduleFragment", this);
		// progressBar is still null at this point, so onPreExecute skips showing it for this first
		// fetch.
		onApplicationResume();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("MyGarvaVo", "*** On Call Schedule Fragment View Created ***");
		View layout = inflater.inflate(R.layout.fragment_on_call_schedule, container, false);
		progressBar = layout.findViewById(R.id.progressBar);
		TabHost tabHost = layout.findViewById(R.id.tabHostOnCallSchedule);
		// setup() must run before addTab when the TabHost comes from an inflated layout rather
		// than a TabActivity.
		tabHost.setup();
		
		TabHost.TabSpec tabSpecCurrent = tabHost.newTabSpec(getString(R.string.on_call_schedule_tab_title_current));
		TabHost.TabSpec tabSpecNext = tabHost.newTabSpec(getString(R.string.on_call_schedule_tab_title_next));
		tabSpecCurrent.setContent(R.id.layoutCurrentOnCallSchedule);
		tabSpecCurrent.setIndicator(getString(R.string.on_call_schedule_tab_title_current));
		tabSpecNext.setContent(R.id.layoutNextOnCallSchedule);
		tabSpecNext.setIndicator(getString(R.string.on_call_schedule_tab_title_next));
		
		tabHost.addTab(tabSpecCurrent);
		tabHost.addTab(tabSpecNext);
		
		// Restyles each tab indicator after both tabs exist; a child without an android.R.id.title
		// view keeps its default look.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			View tab = tabHost.getTabWidget().getChildAt(i);
			TextView title = tab.findViewById(android.R.id.title);
			if (title != null) {
				tab.setBackgroundResource(R.drawable.selector_tabhost_indicator);
				title.setTextColor(ContextCompat.getColor(requireActivity(), R.color.white));
			}
		}
		
		textViewNoCurrentOnCall = layout.findViewById(R.id.textViewNoCurrentOnCall);
		textViewNoNextOnCall = layout.findViewById(R.id.textViewNoNextOnCall);
		listViewCurrentOnCall = layout.findViewById(R.id.listViewCurrentOnCall);
		listViewNextOnCall = layout.findViewById(R.id.listViewNextOnCall);
		
		return layout;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d("MyGarvaVo", "*** On Call Schedule Fragment Started ***");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d("MyGarvaVo", "*** On Call Schedule Fragment Resumed ***");
		// A hidden fragment that resumes along with its activity is not counted as a screen view.
		if (!isFragmentHidden) {
			mainFragmentInteractionInterface.trackScreenView("OnCallScheduleFragment");
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d("MyGarvaVo", "*** On Call Schedule Fragment Paused ***");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.d("MyGarvaVo", "*** On Call Schedule Fragment Stopped ***");
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d("MyGarvaVo", "*** On Call Schedule Fragment View Destroyed ***");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("MyGarvaVo", "*** On Call Schedule Fragment Destroyed ***");
		ApplicationLifecycleObserver.INSTANCE.unregisterObserver("OnCallScheduleFragment");
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		Log.d("MyGarvaVo", "*** On Call Schedule Fragment Detached ***");
		// Cleared so the fragment no longer refers to its host; a task that is already running
		// keeps the copy it was given when it was built.
		mainFragmentInteractionInterface = null;
	}
	
	/**
	 * ApplicationHandler onApplicationPause()
	 */
	@Override
	public void onApplicationPause() {
	
	}
	
	/**
	 * ApplicationHandler onApplicationResume()
	 */
	@Override
	public void onApplicationResume() {
		if (!isFragmentHidden) {
			// Passes the current interface, which is null after onDetach; the task still sends the
			// request but skips the token refresh, and onPostExecute then returns without touching
			// the views.
			new FetchMyStatusTask(mainFragmentInteractionInterface).execute();
		}
	}
	
	/**
	 * Called when the hidden state of the fragment changes
	 *
	 * @param hidden Is the current fragment hidden
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		Log.d("MyGarvaVo", "*** Sent Messages Fragment " + (hidden ? "Hidden" : "Shown") + " ***");
		// Only records the state; showing the fragment again starts no fetch until the next
		// application resume.
		isFragmentHidden = hidden;
	}
	
	/**
	 * Set On Call Entries
	 *
	 * @param onCallEntries The On Call Entries
	 */
	private void setOnCallEntries(List<OnCallEntryModel> onCallEntries, String onCallType) {
		// Returns without doing anything once the fragment is detached, since the adapter needs
		// the activity.
		if (!isAdded()) return;
		OnCallEntryAdapter onCallEntryAdapter = new OnCallEntryAdapter(getActivity(), onCallEntries);
		// onCallType picks which list view and empty-state text to update; any value other than
		// "Current" or "Next" builds an adapter and then does nothing with it.
		if (onCallType.equals("Current")) {
			if (onCallEntries.isEmpty()) {
				Log.d("MyGarvaVo", "*** No Current On Call Entries  ***");
				textViewNoCurrentOnCall.setVisibility(View.VISIBLE);
			} else {
				Log.d("MyGarvaVo", "*** Display " + onCallEntries.size() + " Current On Call Entries ***");
				textViewNoCurrentOnCall.setVisibility(View.GONE);
			}
			// The adapter is set even for an empty list, so rows from an earlier fetch are
			// cleared.
			listViewCurrentOnCall.setAdapter(onCallEntryAdapter);
		} else if (onCallType.equals("Next")) {
			if (onCallEntries.isEmpty()) {
				Log.d("MyGarvaVo", "*** No Next On Call Entries  ***");
				textViewNoNextOnCall.setVisibility(View.VISIBLE);
			} else {
				Log.d("MyGarvaVo", "*** Display " + onCallEntries.size() + " Next On Call Entries ***");
				textViewNoNextOnCall.setVisibility(View.GONE);
			}
			listViewNextOnCall.setAdapter(onCallEntryAdapter);
		}
	}
	
	/**
	 * Async Task to fetch my status from API.
	 */
	private class FetchMyStatusTask extends AsyncTask<Void, Void, Boolean> {
		
		/**
		 * Each task has its own RestWebService, whose unauthorized and success flags describe this
		 * task's last request and are read again in onPostExecute.
		 */
		private final RestWebService restWebService = new RestWebService();
		private final AuthenticationModel authenticationModel = AuthenticationModel.getInstance();
		private final CommonFragmentInteractionInterface fragmentInteractionInterface;
		
		private FetchMyStatusTask(CommonFragmentInteractionInterface fragmentInteractionInterface) {
			this.fragmentInteractionInterface = fragmentInteractionInterface;
		}
		
		@Override
		protected void onPreExecute() {
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String url = String.format("%s/MyStatus", Constants.API_BASE_URL);
				// The access token is read at request time, so the retry below uses the refreshed
				// token.
				String responseJSON = restWebService.makeRequest(url, "GET", authenticationModel.getAccessToken(), null);
				// On an unauthorized reply the task refreshes tokens once and repeats the GET only
				// if the refresh succeeded and a token now exists. A second unauthorized reply is
				// left for onPostExecute, which logs out.
				if (restWebService.isUnauthorized() && fragmentInteractionInterface != null) {
					if (fragmentInteractionInterface.refreshTokens() && authenticationModel.hasAccessToken()) {
						responseJSON = restWebService.makeRequest(url, "GET", authenticationModel.getAccessToken(), null);
					}
				}
				// Only HTTP 200 counts as success. Parsing runs here off the UI thread, and a JSON
				// error jumps to the catch block, giving false.
				if (restWebService.isSuccessful(HttpURLConnection.HTTP_OK)) {
					JSONObject jsonObject = new JSONObject(responseJSON);
					parseMyStatusJSON(jsonObject);
					return true;
				}
			} catch (Exception exception) {
				// Network and JSON failures alike are printed and reported as false rather than
				// ending the task.
				exception.printStackTrace();
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			// Hidden before the attached check so the bar does not stay visible when the result is
			// dropped.
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			if (!isAdded() || fragmentInteractionInterface == null) return;
			// Unauthorized takes precedence over the success flag, so after a failed retry the
			// user is logged out instead of seeing the error dialog.
			if (restWebService.isUnauthorized()) {
				fragmentInteractionInterface.logOutUnauthorized();
			} else if (!success) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("On Call Schedule Error");
				builder.setMessage(getString(R.string.error_message_api_failure));
				builder.setPositiveButton(getString(R.string.button_ok), null);
				builder.show();
			} else {
				// Both tabs are refreshed from the fields that doInBackground has just replaced.
				setOnCallEntries(currentOnCallEntries, "Current");
				setOnCallEntries(nextOnCallEntries, "Next");
			}
		}
	}
	
	/**
	 * Parse 'MyStatus' JSON into current and next On Call Entries, sorted by start
	 *
	 * @param jsonObj JSON object
	 */
	private void parseMyStatusJSON(final JSONObject jsonObj) {
		// optJSONObject and optJSONArray return null instead of throwing, so a missing
		// OnCallStatus or a missing array leaves that list unchanged.
		JSONObject jsonObjectOnCallStatus = jsonObj.optJSONObject("OnCallStatus");
		JSONArray entriesCurrentOnCall = null;
		JSONArray entriesNextOnCall = null;
		if (jsonObjectOnCallStatus != null) {
			entriesCurrentOnCall = jsonObjectOnCallStatus.optJSONArray("OnCallNowEntries");
			entriesNextOnCall = jsonObjectOnCallStatus.optJSONArray("NextOnCallEntries");
		}
		if (entriesCurrentOnCall != null) {
			currentOnCallEntries = parseOnCallJSON(entriesCurrentOnCall);
		}
		if (entriesNextOnCall != null) {
			nextOnCallEntries = parseOnCallJSON(entriesNextOnCall);
		}
		// Orders by the start time, or by the planned start when there is none. Entries with
		// neither go last.
		Comparator<OnCallEntryModel> onCallEntryComparator = (onCallEntryA, onCallEntryB) -> {
			// For example, an entry started at 09:00 sorts before one with no start time and a
			// planned start of 10:00, and both sort before an entry that has neither date.
			Date aStarted = onCallEntryA.getStarted() != null ? onCallEntryA.getStarted() : onCallEntryA.getWillStart();
			Date bStarted = onCallEntryB.getStarted() != null ? onCallEntryB.getStarted() : onCallEntryB.getWillStart();
			if (aStarted == null || bStarted == null) {
				// Returns 1 when only a has no date and -1 when only b has none, which moves
				// undated entries to the end. Two undated entries compare equal and keep their
				// order, because Collections.sort is stable.
				return aStarted == null ? (bStarted == null ? 0 : 1) : -1;
			}
			return aStarted.compareTo(bStarted);
		};
		Collections.sort(currentOnCallEntries, onCallEntryComparator);
		Collections.sort(nextOnCallEntries, onCallEntryComparator);
	}
	
	/**
	 * Parse On Call JSON into model
	 *
	 * @param onCallData On Call JSON array
	 */
	private List<OnCallEntryModel> parseOnCallJSON(JSONArray onCallData) {
		// Builds a new list on every call; an empty array gives an empty list. An element that
		// raises a JSONException, because it is not an object or while the model is built, is
		// printed and skipped, so the result can be shorter than the array.
		int numberOfOnCallEntries = onCallData.length();
		List<OnCallEntryModel> onCallEntries = new ArrayList<>();
		if (numberOfOnCallEntries > 0) {
			for (int i = 0; i < numberOfOnCallEntries; i++) {
				try {
					JSONObject onCallEntryJSON = onCallData.getJSONObject(i);
					OnCallEntryModel onCallEntry = new OnCallEntryModel(onCallEntryJSON);
					onCallEntries.add(onCallEntry);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return onCallEntries;
	}
}
