package com.garvavo.ui.main.settings.advanced_notifications;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.mytelemed.android.R;
import com.garvavo.ui.main.MainFragmentInteractionInterface;

import java.util.Arrays;
import java.util.Locale;

/**
 * Settings screen that explains and links to the device settings that can stop notifications from
 * arriving: background battery use, battery optimization, background mobile data and
 * manufacturer-specific power management. Each summary reflects the live system state, so it is
 * refreshed whenever the screen resumes.
 */
public class SettingsAdvancedNotificationsFragment extends PreferenceFragmentCompat {

    private MainFragmentInteractionInterface mainFragmentInteractionInterface;
    /**
     * All entries must be lowercase to match the lowercased Build.MANUFACTURER. Adding a name here
     * makes the preference visible for that manufacturer, and clicks from it fall to the default
     * dialog unless a case is added in onPreferenceTreeClick.
     */
    private final String[] availableOEMSettings = {"asus", "htc", "huawei", "miui", "nokia", "oneplus", "samsung", "sony", "xiaomi"};


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Logging
        Log.d("MyGarvaVo", "*** Settings Advanced Notifications Fragment Attached ***");

        // The host must implement the interface. Otherwise attaching fails straight away instead
        // of failing later at trackScreenView in onResume.
        if (context instanceof MainFragmentInteractionInterface) {
            mainFragmentInteractionInterface = (MainFragmentInteractionInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement MainFragmentInteractionInterface");
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logging
        Log.d("MyGarvaVo", "*** Settings Advanced Notifications Fragment Created ***");
    }


    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, String rootKey) {
        // Logging
        Log.d("MyGarvaVo", "*** Settings Advanced Notifications Fragment Preferences Created ***");
        // This must be set before setPreferencesFromResource, so the preferences read and write
        // the "MyGarvaVoData" file rather than the default shared preferences. The name must match
        // wherever else the app reads that file.
        getPreferenceManager().setSharedPreferencesName("MyGarvaVoData");
        // Load preferences from XML file
        setPreferencesFromResource(R.xml.preference_fragment_settings_advanced_notifications, rootKey);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Logging
        Log.d("MyGarvaVo", "*** Settings Advanced Notifications Fragment View Created ***");

        // The preference list view is created by super, and the initializers only change summaries
        // and visibility on the preferences already loaded in onCreatePreferences.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Preferences
        initializeBackgroundBatteryUsage();
        initializeBackgroundMobileData();
        initializeBatteryOptimization();
        initializeOEMSettings();

        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Logging
        Log.d("MyGarvaVo", "*** Settings Advanced Notifications Fragment Started ***");
    }


    @Override
    public void onResume() {
        super.onResume();
        // Logging
        Log.d("MyGarvaVo", "*** Settings Advanced Notifications Fragment Resumed ***");
        // Preferences
        initializeBackgroundBatteryUsage();
        initializeBackgroundMobileData();
        initializeBatteryOptimization();
        // Track screen view with analytics
        mainFragmentInteractionInterface.trackScreenView("SettingsAdvancedNotificationsFragment");
    }


    @Override
    public void onPause() {
        super.onPause();
        // Logging
        Log.d("MyGarvaVo", "*** Settings Advanced Notifications Fragment Paused ***");
    }


    @Override
    public void onStop() {
        super.onStop();
        // Logging
        Log.d("MyGarvaVo", "*** Settings Advanced Notifications Fragment Stopped ***");
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Logging
        Log.d("MyGarvaVo", "*** Settings Advanced Notifications Fragment View Destroyed ***");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Logging
        Log.d("MyGarvaVo", "*** Settings Advanced Notifications Fragment Destroyed ***");
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Logging
        Log.d("MyGarvaVo", "*** Settings Advanced Notifications Fragment Detached ***");
        // Cleared so the detached activity is not kept alive. After this point trackScreenView
        // cannot be called until the fragment is attached again.
        mainFragmentInteractionInterface = null;
    }


    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Depending on the preference key, perform certain actions
        String preferenceKey = preference.getKey();
        // A preference without a key skips all custom handling and gets only the default behavior.
        if (preferenceKey != null) {
            switch (preferenceKey) {
                case "backgroundBatteryUsage":
                    // isBackgroundRestricted requires API 28. On older versions a click does
                    // nothing, and initializeBackgroundBatteryUsage hides the preference there
                    // anyway.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // Set up preference dialog
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                        String dialogMessage;
                        // Get a reference to the activity manager
                        ActivityManager activityManager = (ActivityManager) requireActivity().getSystemService(Context.ACTIVITY_SERVICE);
                        // On Android P and later, check if app restriction is enabled or not
                        if (!activityManager.isBackgroundRestricted()) {
                            // Build enabled alert text
                            dialogMessage = getString(R.string.settings_advanced_notifications_preference_background_battery_usage_enabled_alert_message, getString(R.string.app_name));
                        } else {
                            // Build disabled alert text
                            dialogMessage = getString(R.string.settings_advanced_notifications_preference_background_battery_usage_alert_message, getString(R.string.app_name));
                        }
                        // Set dialog message
                        dialogBuilder.setMessage(dialogMessage);
                        // Set cancel button
                        dialogBuilder.setNegativeButton(getString(R.string.button_cancel), null);
                        // Set settings button
                        dialogBuilder.setPositiveButton(getString(R.string.button_settings), (dialog, id) -> {
                            // Open the app details settings
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The "package:" URI opens this app's own details page rather than a
                            // general settings list.
                            intent.setData(Uri.parse("package:" + requireActivity().getPackageName()));
                            // Check if intent resolves,
                            // Verify that the Intent will resolve to an activity
                            if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        });
                        // Show the dialog
                        dialogBuilder.show();
                    }
                    break;
                case "batteryOptimization":
                    // isIgnoringBatteryOptimizations requires API 23. Below that a click shows no
                    // dialog.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Set up preference dialog
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                        String dialogMessage;
                        // Get a reference to the power manager
                        PowerManager powerManager = (PowerManager) requireActivity().getSystemService(Context.POWER_SERVICE);
                        // On Android Marshmallow and later, check if optimization is disabled or not
                        if (powerManager.isIgnoringBatteryOptimizations(requireActivity().getPackageName())) {
                            // Build optimization disabled alert text
                            dialogMessage = getString(R.string.settings_advanced_notifications_preference_battery_optimization_disabled_alert_message, getString(R.string.app_name));
                        } else {
                            // Build optimization enabled alert text
                            dialogMessage = getString(R.string.settings_advanced_notifications_preference_battery_optimization_alert_message, getString(R.string.app_name));
                        }
                        // Set dialog message
                        dialogBuilder.setMessage(dialogMessage);
                        // Set cancel button
                        dialogBuilder.setNegativeButton(getString(R.string.button_cancel), null);
                        // Set settings button
                        dialogBuilder.setPositiveButton(getString(R.string.button_settings), (dialog, id) -> {
                            // Open battery optimization settings
                            Intent intent = new Intent();
                            // This opens the system list of battery optimization exemptions. It is
                            // not tied to this app, so no package data is attached.
                            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                            // Check if intent resolves,
                            // Verify that the Intent will resolve to an activity
                            if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        });
                        // Show the dialog
                        dialogBuilder.show();
                    }
                    break;
                case "backgroundMobileData":
                    // getRestrictBackgroundStatus requires API 24. Below that a click shows no
                    // dialog and the summary is left as defined in the XML.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Set up preference dialog
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                        String dialogMessage;
                        // Get a reference to the connectivity manager
                        ConnectivityManager connectivityManager = (ConnectivityManager) requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                        // Get the restrict background status (the data saver setting) of the device
                        int restrictBackgroundStatus = connectivityManager.getRestrictBackgroundStatus();
                        String dataSaverSettingName;
                        // The system setting that controls background data has a different name
                        // from API 29 on, so the message names the label the user will actually
                        // see.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            dataSaverSettingName = getString(R.string.settings_advanced_notifications_preference_background_mobile_data_setting_name);
                        } else {
                            dataSaverSettingName = getString(R.string.settings_advanced_notifications_preference_background_mobile_data_setting_name_old);
                        }
                        // On Android Nougat and later, check if data saver is unrestricted or not
                        if ((restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED) || (restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED)) {
                            // Build enabled alert text
                            dialogMessage = getString(R.string.settings_advanced_notifications_preference_background_mobile_data_enabled_alert_message, getString(R.string.app_name), dataSaverSettingName);
                        } else {
                            // Build disabled alert text
                            dialogMessage = getString(R.string.settings_advanced_notifications_preference_background_mobile_data_alert_message, getString(R.string.app_name), dataSaverSettingName);
                        }
                        // Set dialog message
                        dialogBuilder.setMessage(dialogMessage);
                        // Set cancel button
                        dialogBuilder.setNegativeButton(getString(R.string.button_cancel), null);
                        // Set settings button
                        dialogBuilder.setPositiveButton(getString(R.string.button_settings), (dialog, id) -> {
                            // Open the app details settings
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + requireActivity().getPackageName()));
                            // Check if intent resolves,
                            // Verify that the Intent will resolve to an activity
                            if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        });
                        // Show the dialog
                        dialogBuilder.show();
                    }
                    break;
                // This dialog is informational only, with no settings link.
                case "thirdPartyApps":
                    // Set up preference dialog
                    AlertDialog.Builder thirdPartyAppsDialogBuilder = new AlertDialog.Builder(getActivity());
                    // Build alert text
                    String thirdPartyAppsMessage = getString(R.string.settings_advanced_notifications_preference_third_party_apps_alert_message);
                    // Set dialog message
                    thirdPartyAppsDialogBuilder.setMessage(thirdPartyAppsMessage);
                    // Set button
                    thirdPartyAppsDialogBuilder.setPositiveButton(getString(R.string.button_ok), null);
                    // Show the dialog
                    thirdPartyAppsDialogBuilder.show();
                    break;
                // This dialog is informational only, with no settings link.
                case "highPriority":
                    // Set up preference dialog
                    AlertDialog.Builder highPriorityDialogBuilder = new AlertDialog.Builder(getActivity());
                    // Build alert text
                    String highPriorityMessage = getString(R.string.settings_advanced_notifications_preference_high_priority_alert_message, getString(R.string.app_name));
                    // Set dialog message
                    highPriorityDialogBuilder.setMessage(highPriorityMessage);
                    // Set button
                    highPriorityDialogBuilder.setPositiveButton(getString(R.string.button_ok), null);
                    // Show the dialog
                    highPriorityDialogBuilder.show();
                    break;
                case "oemSettings":
                    // Set up preference dialog
                    AlertDialog.Builder oemDialogBuilder = new AlertDialog.Builder(getActivity());
                    // Get the device manufacturer
                    String deviceManufacturer = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
                    switch (deviceManufacturer) {
                        case "asus":
                        case "sony":
                            // Build alert text
                            String oemMessage;
                            // These two manufacturers share the same buttons, which open the
                            // general system settings. Only the message text differs.
                            if (deviceManufacturer.equals("asus")) {
                                oemMessage = getString(R.string.settings_advanced_notifications_preference_oem_asus_alert_message, getString(R.string.app_name));
                            } else {
                                oemMessage = getString(R.string.settings_advanced_notifications_preference_oem_sony_alert_message, getString(R.string.app_name));
                            }
                            // Set dialog message
                            oemDialogBuilder.setMessage(oemMessage);
                            // Set cancel button
                            oemDialogBuilder.setNegativeButton(getString(R.string.button_cancel), null);
                            // Set settings button
                            oemDialogBuilder.setPositiveButton(getString(R.string.button_settings), (dialog, id) -> {
                                // Open settings
                                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                // Check if intent resolves,
                                // Verify that the Intent will resolve to an activity
                                if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
                                    startActivity(intent);
                                }
                            });
                            break;
                        // This manufacturer gets an information-only dialog with an OK button and
                        // no link.
                        case "htc":
                            // Build alert text
                            String htcMessage = getString(R.string.settings_advanced_notifications_preference_oem_htc_alert_message, getString(R.string.app_name));
                            // Set dialog message
                            oemDialogBuilder.setMessage(htcMessage);
                            // Set button
                            oemDialogBuilder.setPositiveButton(getString(R.string.button_ok), null);
                            break;
                        // Reached for every manufacturer other than the three handled above,
                        // including ones not in availableOEMSettings. It asks for confirmation
                        // before opening an external web page in a browser.
                        default:
                            // Set dialog title and message
                            oemDialogBuilder.setTitle(R.string.settings_advanced_notifications_preference_oem_settings_alert_title);
                            oemDialogBuilder.setMessage(R.string.settings_advanced_notifications_preference_oem_settings_alert_message);
                            // Set cancel button
                            oemDialogBuilder.setNegativeButton(getString(R.string.button_cancel), null);
                            // Set continue button
                            oemDialogBuilder.setPositiveButton("Yes, Continue", (dialog, id) -> {
                                // Open the manufacturer's page on dontkillmyapp.com
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // The manufacturer name is used as the last path segment of the
                                // page address. "miui" is rewritten to "xiaomi" so both entries in
                                // the list open the same page. Any other name is used as it
                                // stands, already lowercased.
                                intent.setData(Uri.parse("https://dontkillmyapp.com/"+(deviceManufacturer.equalsIgnoreCase("miui") ? "xiaomi" : deviceManufacturer)));
                                // Check if intent resolves,
                                // Verify that the Intent will resolve to an activity
                                if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
                                    startActivity(intent);
                                }
                            });
                    }
                    // Show the dialog
                    oemDialogBuilder.show();
                    break;
                default:
                    break;
            }
        }
        // Returning super's result keeps the default handling, such as fragment navigation or
        // intents declared on the preference in the XML, for every key, including the ones handled
        // above.
        return super.onPreferenceTreeClick(preference);
    }


    // Initializes the background battery usage preference
    private void initializeBackgroundBatteryUsage() {
        // Get a reference to the preference
        Preference preference = findPreference("backgroundBatteryUsage");
        if (preference != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Get a reference to the activity manager
                ActivityManager activityManager = (ActivityManager) requireActivity().getSystemService(Context.ACTIVITY_SERVICE);
                // On Android P and later, check if app restriction is enabled or not
                if (!activityManager.isBackgroundRestricted()) {
                    // Set summary for enabled
                    preference.setSummary(R.string.settings_advanced_notifications_preference_background_battery_usage_enabled_summary);
                } else {
                    // Set summary for disabled
                    preference.setSummary(R.string.settings_advanced_notifications_preference_background_battery_usage_summary);
                }
            } else {
                // Hide preference on old devices
                preference.setVisible(false);
            }
        }
    }


    // Initializes the background mobile data preference
    private void initializeBackgroundMobileData() {
        // Get a reference to the preference and connectivity manager
        Preference preference = findPreference("backgroundMobileData");
        // The activity is required even before the null check, so calling this while detached
        // throws.
        ConnectivityManager connectivityManager = (ConnectivityManager) requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (preference != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Get the restrict background status (the data saver setting) of the device
                int restrictBackgroundStatus = connectivityManager.getRestrictBackgroundStatus();
                // On Android Nougat and later, check if data saver is unrestricted or not
                if ((restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED) || (restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED)) {
                    // Set summary for enabled
                    preference.setSummary(R.string.settings_advanced_notifications_preference_background_mobile_data_enabled_summary);
                } else {
                    // Set summary for disabled
                    preference.setSummary(R.string.settings_advanced_notifications_preference_background_mobile_data_summary);
                }
            }
        }
    }


    // Initializes the battery optimization preference
    private void initializeBatteryOptimization() {
        // Get a reference to the preference
        Preference preference = findPreference("batteryOptimization");
        if (preference != null) {
            // Below API 23 the summary is left as defined in the XML.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Get a reference to the power manager
                PowerManager powerManager = (PowerManager) requireActivity().getSystemService(Context.POWER_SERVICE);
                // On Android Marshmallow and later, check if optimization is disabled or not
                if (powerManager.isIgnoringBatteryOptimizations(requireActivity().getPackageName())) {
                    // Set summary for optimization disabled
                    preference.setSummary(R.string.settings_advanced_notifications_preference_battery_optimization_disabled_summary);
                } else {
                    // Set summary for optimization enabled
                    preference.setSummary(R.string.settings_advanced_notifications_preference_battery_optimization_summary);
                }
            }
        }
    }


    // Initializes the OEM settings preference
    private void initializeOEMSettings() {
        // Get a reference to the preference
        Preference preference = findPreference("oemSettings");
        // Build.MANUFACTURER is used as reported here, and it is lowercased only for the list
        // comparison.
        String deviceManufacturer = Build.MANUFACTURER;
        // Logging
        Log.d("MyGarvaVo", "*** MANUFACTURER: " + deviceManufacturer + " ***");
        if (preference != null) {
            // Check if the current device OEM setting is in the available range
            if (Arrays.asList(availableOEMSettings).contains(deviceManufacturer.toLowerCase(Locale.ROOT))) {
                preference.setVisible(true);
            }
        }
    }

}
