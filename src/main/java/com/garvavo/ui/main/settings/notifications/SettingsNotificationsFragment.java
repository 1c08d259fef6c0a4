/*
 * Edits the notification preferences of one named category, taken from the
 * "NotificationSettingsName" argument, in a preference screen stored in the "MyGarvaVoData"
 * shared-preferences file. onCreate builds the category model and caches its enabled, interval and
 * repeat values. onCreatePreferences inflates one of four XML screens by name. onCreateView then
 * sets up either the system channel entry (API 26 and up) or the legacy toggles, tone and vibrate,
 * followed by the repeat interval. While resumed, changes to enabled, interval or repeat are
 * posted to the server by a background task that reverts the widget and shows an error on failure,
 * or refreshes the cache on success.
 */
package com.garvavo.ui.main.settings.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import com.mytelemed.android.R;
import com.garvavo.config.Constants;
import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.data.model.NotificationSettingModel;
import com.garvavo.data.remote.RestWebService;
import com.garvavo.ui.CommonFragmentInteractionInterface;
import com.garvavo.ui.main.MainFragmentInteractionInterface;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Acts as its own shared-preference listener, registered only between onResume and onPause, so
 * changes made while paused are not sent to the server.
 */
@SuppressWarnings("WeakerAccess")
public class SettingsNotificationsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Host activity, cast in onAttach and cleared in onDetach; the save task also gets it for
	 * token refresh and forced logout.
	 */
	private MainFragmentInteractionInterface mainFragmentInteractionInterface;

	/**
	 * Stays null when the name argument is missing; onCreatePreferences and onCreateView then do
	 * nothing more, and onCreate asks the host to pop this fragment.
	 */
	private NotificationSettingModel notificationSettings;

	/**
	 * These three caches hold the values last known to be saved; they decide whether a change
	 * needs a server call and what to restore when that call fails.
	 */
	private Boolean notificationIsEnabled;
	private Integer notificationInterval;
	private Boolean notificationIsRepeatEnabled;

	public SettingsNotificationsFragment()
	{
		// Required empty public constructor
	}

	/**
	 * Runs before onCreate, so the interface is already set when onCreate may need popFragment.
	 */
	@Override
	public void onAttach(@NonNull Context context)
	{
		super.onAttach(context);

		Log.d("MyGarvaVo", "*** Settings Notifications Fragment Attached ***");

		// activities containing this fragment must implement its interaction interface
		if (context instanceof MainFragmentInteractionInterface)
		{
			mainFragmentInteractionInterface = (MainFragmentInteractionInterface) context;
		}
		else
		{
			// A host without the interface is a programming error, so attaching fails at once
			// rather than failing later on a null.
			throw new RuntimeException(context.toString() + " must implement MainFragmentInteractionInterface");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d("MyGarvaVo", "*** Settings Notifications Fragment Created ***");

		Bundle arguments = getArguments();
		if (arguments != null)
		{
			String notificationName = arguments.getString("NotificationSettingsName");
			Log.d("MyGarvaVo", "*** NAME: " + notificationName + " ***");
			if (notificationName != null)
			{
				// The application context is handed to the model so that it does not keep a
				// reference to the activity.
				notificationSettings = new NotificationSettingModel(requireActivity().getApplicationContext(), notificationName);
				notificationInterval = notificationSettings.getInterval();
				notificationIsEnabled = notificationSettings.isEnabled();
				notificationIsRepeatEnabled = notificationSettings.isRepeatEnabled();
			}
		}

		// check if necessary information is present
		if (notificationSettings == null)
		{
			Log.d("MyGarvaVo", "*** Invalid notification settings ***");
			// The host is normally set because onAttach runs first; popping only schedules
			// removal, so the rest of the lifecycle still runs with a null model.
			if (mainFragmentInteractionInterface != null)
			{
				mainFragmentInteractionInterface.popFragment();
			}
		}

		// The model is built before super.onCreate because PreferenceFragmentCompat calls
		// onCreatePreferences from inside it, and that method picks the XML by the model's name.
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		Log.d("MyGarvaVo", "*** Settings Notifications Fragment Preferences Created ***");

		// The file name must be set before inflation so the inflated preferences read and write
		// "MyGarvaVoData" rather than the default file.
		getPreferenceManager().setSharedPreferencesName("MyGarvaVoData");

		if (notificationSettings != null) {
			// A name other than these four inflates nothing and leaves the preference screen null,
			// which is why onResume and onPause check for it.
			switch (notificationSettings.getName()) {
				case "Normal":
					setPreferencesFromResource(R.xml.preference_fragment_settings_normal_message_notifications, rootKey);
					break;
				case "Chat":
					setPreferencesFromResource(R.xml.preference_fragment_settings_chat_message_notifications, rootKey);
					break;
				case "Stat":
					setPreferencesFromResource(R.xml.preference_fragment_settings_stat_message_notifications, rootKey);
					break;
				case "Comment":
					setPreferencesFromResource(R.xml.preference_fragment_settings_comment_notifications, rootKey);
					break;
			}
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
	{
		Log.d("MyGarvaVo", "*** Settings Notifications Fragment View Created ***");

		// create the preference view
		View fragmentView = super.onCreateView(layoutInflater, viewGroup, savedInstanceState);

		// Without a model none of the keys below can be looked up, so the bare view is returned.
		if (notificationSettings == null)
		{
			return fragmentView;
		}

		// From Android 8 (API 26) sound, vibration and do-not-disturb live in the system channel,
		// so only the channel entry is used; older versions get the in-app toggles.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			initializeChannel();
		}
		else
		{
			initializeLegacy();
		}

		// The repeat switch and interval exist on both paths, so they are wired up last in either
		// case.
		initializeRepeat();

		return fragmentView;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		Log.d("MyGarvaVo", "*** Settings Notifications Fragment Started ***");
	}

	@Override
	public void onResume()
	{
		super.onResume();

		Log.d("MyGarvaVo", "*** Settings Notifications Fragment Resumed ***");

		// Registering on the screen's own SharedPreferences makes onSharedPreferenceChanged fire
		// for edits made through this screen's widgets.
		if (getPreferenceScreen() != null)
		{
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}

		// Unlike onCreate, this assumes the host is still set; it always is between onAttach and
		// onDetach.
		mainFragmentInteractionInterface.trackScreenView("SettingsNotificationsFragment");
	}

	@Override
	public void onPause()
	{
		super.onPause();

		Log.d("MyGarvaVo", "*** Settings Notifications Fragment Paused ***");

		if (getPreferenceScreen() != null)
		{
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		Log.d("MyGarvaVo", "*** Settings Notifications Fragment Stopped ***");
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		Log.d("MyGarvaVo", "*** Settings Notifications Fragment View Destroyed ***");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		Log.d("MyGarvaVo", "*** Settings Notifications Fragment Destroyed ***");
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		Log.d("MyGarvaVo", "*** Settings Notifications Fragment Detached ***");

		// The fragment stops referring to the host here; a save task already running keeps its own
		// reference from when it was created.
		mainFragmentInteractionInterface = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Results can arrive after the fragment was removed, and the code below needs an attached
		// activity.
		if (!isAdded())
		{
			return;
		}

		Log.d("MyGarvaVo", "*** Request Code: " + requestCode + " ***");
		Log.d("MyGarvaVo", "*** Result Code: " + resultCode + " ***");

		// either the channel settings or the tone picker returned
		if (requestCode == 1)
		{
			initializeChannel();
		}
		else if (requestCode == 2)
		{
			// RESULT_OK implies the picker returned data; choosing Silent in the ringtone picker
			// yields a null URI, which is passed to the model as is.
			if (resultCode == Activity.RESULT_OK)
			{
				// update sound based on result returned
				Uri sound = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				notificationSettings.setTone(getActivity(), sound);

				Log.d("MyGarvaVo", "*** SOUND NAME: " + notificationSettings.getTone(getActivity()) + " / SOUND PATH: " + notificationSettings.getTonePath() + " ***");

				// Re-attaching the tone summary provider redraws the summary with the newly picked
				// tone name.
				initializeLegacyTone();
			}
			else
			{
				Log.d("MyGarvaVo", "*** Activity Result Not OK ***");
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key)
	{
		// update notification settings in server if values have changed
		if (key.equals(notificationSettings.getEnabledKey()) && notificationIsEnabled != notificationSettings.isEnabled()
				|| key.equals(notificationSettings.getIntervalKey()) && !notificationInterval.equals(notificationSettings.getInterval())
				|| key.equals(notificationSettings.getRepeatKey()) && notificationIsRepeatEnabled != notificationSettings.isRepeatEnabled())
		{
			Log.d("MyGarvaVo", "*** SAVE NOTIFICATION SETTINGS TO SERVER ***");
			// A new task is made for each change, since an AsyncTask can only be executed once.
			SaveNotificationSettingsTask saveNotificationSettingsTask = new SaveNotificationSettingsTask(mainFragmentInteractionInterface);
			saveNotificationSettingsTask.setOnSaveNotificationSettingsListener((notificationSettingsSaved) -> {
				// revert the change if the server call was not successful
				if (!notificationSettingsSaved)
				{
					// Setting the widget back to the cached value changes the preference again and
					// re-enters this listener; if the model then matches the cache, the condition
					// above fails and no new save starts.
					Preference preference = findPreference(key);
					if (preference instanceof SeekBarPreference)
					{
						SeekBarPreference seekBarPreference = (SeekBarPreference) preference;
						if (key.equals(notificationSettings.getIntervalKey()))
						{
							// user's change was not saved, reset the seek bar
							seekBarPreference.setValue(notificationInterval);
						}
					}
					else if (preference instanceof SwitchPreference)
					{
						SwitchPreference switchPreference = (SwitchPreference) preference;
						if (key.equals(notificationSettings.getEnabledKey()))
						{
							// user's change was not saved, reset the switch
							switchPreference.setChecked(notificationIsEnabled);
						}
						else if (key.equals(notificationSettings.getRepeatKey()))
						{
							// user's change was not saved, reset the switch
							switchPreference.setChecked(notificationIsRepeatEnabled);
						}
					}

					// alert the user that there was an error
					if (isAdded())
					{
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
						alertDialogBuilder.setTitle("Save Notification Settings Error");
						alertDialogBuilder.setMessage(getString(R.string.error_message_api_failure));
						alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), null);

						alertDialogBuilder.show();
					}
				}
				else
				{
					// The save is confirmed, so all three caches move to the model's current
					// values and become the new baseline for change checks and reverts.
					notificationInterval = notificationSettings.getInterval();
					notificationIsEnabled = notificationSettings.isEnabled();
					notificationIsRepeatEnabled = notificationSettings.isRepeatEnabled();
				}
			});
			// Plain execute runs AsyncTasks one after another on the shared serial executor, so
			// quick successive changes are posted in order.
			saveNotificationSettingsTask.execute(notificationSettings);
		}
		else if (key.equals(notificationSettings.getOverrideSilentKey()))
		{
			// on API 24 and 25, save the override silent setting
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1)
			{
				notificationSettings.setOverrideSilent(notificationSettings.isOverrideSilentEnabled());
			}

			// The dialog appears only when the switch is turned on; turning it off needs no system
			// confirmation.
			if (notificationSettings.isOverrideSilentEnabled())
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
				String premiseString = "To enable this, you must confirm this preference in Android's Settings. " +
						"Press the 'Settings' button below and then toggle ";
				String alertDialogMessage;
				// The system setting's label depends on the version: API 24 and up, then 23, then
				// anything older.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					alertDialogMessage = premiseString + "'Override Do Not Disturb' to On.";
				}
				else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					alertDialogMessage = premiseString + "'Treat as priority' to On.";
				}
				else
				{
					alertDialogMessage = premiseString + "'Priority' to On.";
				}
				alertDialogBuilder.setTitle("Override Do Not Disturb");
				alertDialogBuilder.setMessage(alertDialogMessage);
				alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), null);

				// The "app_package" and "app_uid" extras let the app notification settings screen
				// open for this app.
				alertDialogBuilder.setNeutralButton(getString(R.string.button_settings), (dialog, which) -> {
					Intent intent = new Intent();
					intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
					intent.putExtra("app_package", requireActivity().getPackageName());
					intent.putExtra("app_uid", requireActivity().getApplicationInfo().uid);

					// if intent resolves, launch system Settings
					if (intent.resolveActivity(requireActivity().getPackageManager()) != null)
					{
						startActivity(intent);
					}
				});

				// Cancel unchecks the switch, which fires this listener again with the option off,
				// so no second dialog appears.
				alertDialogBuilder.setNegativeButton(getString(R.string.button_cancel), (dialog, which) -> {
					SwitchPreference switchPreference = findPreference(key);
					if (switchPreference != null)
					{
						switchPreference.setChecked(false);
					}
				});

				alertDialogBuilder.show();
			}
		}
	}

	@Override
	public boolean onPreferenceTreeClick(Preference preference)
	{
		String key = preference.getKey();
		// The channel settings intent exists only from API 26, so on older versions a "channel"
		// click falls through to the tone check.
		if (key.equals("channel") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// open the notification channel settings
			Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireActivity().getPackageName());
			intent.putExtra(Settings.EXTRA_CHANNEL_ID, notificationSettings.getChannelKey());

			// if intent resolves, launch system Settings
			if (intent.resolveActivity(requireActivity().getPackageManager()) != null)
			{
				// Code 1 tells onActivityResult to refresh the channel summary when the user comes
				// back.
				startActivityForResult(intent, 1);
			}
		}
		else if (key.equals(notificationSettings.getToneKey()))
		{
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
			// An empty stored path adds no existing URI, so the picker opens with nothing
			// preselected.
			if (!notificationSettings.getTonePath().equals(""))
			{
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(notificationSettings.getTonePath()));
			}

			// if intent resolves, launch the tone picker
			if (intent.resolveActivity(requireActivity().getPackageManager()) != null)
			{
				// Code 2 tells onActivityResult to read the picked tone URI from the result.
				startActivityForResult(intent, 2);
			}
		}

		// Every click is reported as handled and super is never called, including clicks on
		// preferences this method ignores.
		return true;
	}

	/**
	 * The summary provider is called each time the preference redraws, so the text comes from
	 * getSummary live instead of being stored once.
	 */
	private void initializeChannel()
    {
		Preference channelPreference = findPreference("channel");
		// The isAdded check ensures getActivity is not null when the provider is attached.
		if (channelPreference != null && isAdded())
		{
			channelPreference.setSummaryProvider(preference -> {
				return notificationSettings.getSummary(getActivity(), false);
			});
		}
    }

    /**
     * Used below API 26, where no channel exists: the channel entry is hidden and the per-app
     * toggles are enabled and shown instead.
     */
    private void initializeLegacy()
    {
        // disable and hide the channel preference
        Preference channelPreference = findPreference("channel");
        if (channelPreference != null)
        {
            channelPreference.setEnabled(false);
            channelPreference.setVisible(false);
        }

        // enable and reveal the on/off toggle
        SwitchPreference enablePreference = findPreference(notificationSettings.getEnabledKey());
        if (enablePreference != null)
        {
            enablePreference.setEnabled(true);
            enablePreference.setVisible(true);
        }

        // enable and reveal the override silent mode toggle
        SwitchPreference overrideSilentPreference = findPreference(notificationSettings.getOverrideSilentKey());
        if (overrideSilentPreference != null)
        {
            overrideSilentPreference.setEnabled(true);
            overrideSilentPreference.setVisible(true);
        }

        // enable and reveal the tone preference
        initializeLegacyTone();

        // enable and reveal the vibrate preference
        SwitchPreference vibratePreference = findPreference(notificationSettings.getVibrateKey());
        if (vibratePreference != null)
        {
            vibratePreference.setEnabled(true);
            vibratePreference.setVisible(true);
        }
    }

	/**
	 * Also called after the tone picker returns, so the summary is rebuilt from the model's
	 * current tone.
	 */
	private void initializeLegacyTone()
    {
        Preference tonePreference = findPreference(notificationSettings.getToneKey());
        if (tonePreference != null)
        {
            tonePreference.setEnabled(true);
            tonePreference.setVisible(true);

            tonePreference.setSummaryProvider(preference -> {
                return notificationSettings.getTone(getActivity());
            });
        }
    }

    /**
     * The interval seek bar is shown only while repeat is on, at first from the model's state and
     * afterwards from each toggle.
     */
    private void initializeRepeat()
    {
        // attach a change listener to the repeat toggle
        SeekBarPreference repeatIntervalPreference = findPreference(notificationSettings.getIntervalKey());
        SwitchPreference repeatPreference = findPreference(notificationSettings.getRepeatKey());
        if (repeatIntervalPreference != null && repeatPreference != null)
        {
            repeatIntervalPreference.setVisible(notificationSettings.isRepeatEnabled());
            // The change listener runs before the new value is stored, so it reads newValue;
            // returning true lets the toggle save it.
            repeatPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                // switch was toggled, either show or hide the repeat interval
                repeatIntervalPreference.setVisible((Boolean) newValue);

                return true;
            });
        }
    }

    /**
     * Declared static so it holds no implicit reference to the fragment; it reaches the fragment
     * only through the listener set before execute.
     */
    private static class SaveNotificationSettingsTask extends AsyncTask<NotificationSettingModel, Void, Boolean>
	{
		/**
		 * Each task has its own web service; onPostExecute reads the state of that instance's last
		 * request.
		 */
		private final RestWebService restWebService = new RestWebService();
		private final AuthenticationModel authenticationModel = AuthenticationModel.getInstance();

		private final CommonFragmentInteractionInterface fragmentInteractionInterface;

		public interface OnSaveNotificationSettingsListener
		{
			void onNotificationSettingsSaved(Boolean wasSaved);
		}

		private OnSaveNotificationSettingsListener onSaveNotificationSettingsListener;

		private SaveNotificationSettingsTask(MainFragmentInteractionInterface fragmentInteractionInterface)
		{
			this.fragmentInteractionInterface = fragmentInteractionInterface;
		}

		private void setOnSaveNotificationSettingsListener(OnSaveNotificationSettingsListener onSaveNotificationSettingsListener)
		{
			this.onSaveNotificationSettingsListener = onSaveNotificationSettingsListener;
		}

		@Override
		protected void onPreExecute()
		{

		}

		/**
		 * Only the first model passed to execute is used; it is read on the background thread.
		 */
		@Override
		protected Boolean doInBackground(NotificationSettingModel... notificationSettings)
		{
			boolean result = false;
			NotificationSettingModel notificationSettingModel = notificationSettings[0];

			// build the notification settings endpoint
			String url = String.format("%s/NotificationSettings", Constants.API_BASE_URL);
			try
			{
				// create a JSON object to hold the notification settings
				JSONObject notificationSettingJSON = new JSONObject();
				// The server name is the category name in upper case, for example "Chat" is sent
				// as "CHAT".
				notificationSettingJSON.put("Name", notificationSettingModel.getName().toUpperCase());
				notificationSettingJSON.put("Enabled", notificationSettingModel.isEnabled());
				notificationSettingJSON.put("Interval", notificationSettingModel.getInterval());

				Log.d("MyGarvaVo", "*** Notification Settings JSON: " + notificationSettingJSON.toString() + " ***");

				// make request to save the settings
				restWebService.makeRequest(url, "POST", authenticationModel.getAccessToken(), notificationSettingJSON);

				// check for unauthorized request error
				if (restWebService.isUnauthorized() && fragmentInteractionInterface != null)
				{
					// try to refresh the tokens
					if (fragmentInteractionInterface.refreshTokens() && authenticationModel.hasAccessToken())
					{
						// try to save the settings again
						restWebService.makeRequest(url, "POST", authenticationModel.getAccessToken(), notificationSettingJSON);
					}
				}

				// Success is judged against HTTP 204, so another 2xx status still counts as a
				// failure.
				result = restWebService.isSuccessful(HttpURLConnection.HTTP_NO_CONTENT);

				// For normal messages a second request is sent under the name "PRIO" with the same
				// Enabled and Interval, only once the first one has succeeded. The returned result
				// is then the outcome of that second request.
				if (result && notificationSettingModel.isNormalMessage()) {
					result = savePriorityNotification(url, notificationSettingJSON);
				}
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}

			return result;
		}

		/**
		 * Overwrites "Name" in the JSON object it is given, so the caller's object holds "PRIO"
		 * afterwards.
		 */
		private Boolean savePriorityNotification(String url, JSONObject notificationSettingJSON) {
			boolean result = false;

			try {
				notificationSettingJSON.put("Name", "PRIO");

				Log.d("MyGarvaVo", "*** Notification Settings JSON: " + notificationSettingJSON.toString() + " ***");

				// make request to save the settings
				restWebService.makeRequest(url, "POST", authenticationModel.getAccessToken(), notificationSettingJSON);

				// check for unauthorized request error
				if (restWebService.isUnauthorized() && fragmentInteractionInterface != null)
				{
					// try to refresh the tokens
					if (fragmentInteractionInterface.refreshTokens() && authenticationModel.hasAccessToken())
					{
						// try to save the settings again
						restWebService.makeRequest(url, "POST", authenticationModel.getAccessToken(), notificationSettingJSON);
					}
				}

				// Only this second request's status is returned, so the overall result is false if
				// the PRIO save fails even after the first save succeeded.
				result = restWebService.isSuccessful(HttpURLConnection.HTTP_NO_CONTENT);
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}

			return result;
		}

		/**
		 * Runs on the main thread. An unauthorized last response logs the user out and skips the
		 * listener, so the fragment neither reverts the widget nor updates its cache.
		 */
		@Override
		protected void onPostExecute(final Boolean success)
		{
			// check for unauthorized request error
			if (restWebService.isUnauthorized())
			{
				// call the interaction interface to log out the user
				if (fragmentInteractionInterface != null)
				{
					fragmentInteractionInterface.logOutUnauthorized();
				}
			}
			else
			{
				// make a call to the listener
				if (onSaveNotificationSettingsListener != null)
				{
					onSaveNotificationSettingsListener.onNotificationSettingsSaved(success);
				}
			}
		}
	}
}
