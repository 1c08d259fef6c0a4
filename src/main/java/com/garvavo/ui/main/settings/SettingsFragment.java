/*
 * Main settings screen that adds notification controls on top of the base preferences. onCreate
 * supplies the profile the base class needs, creates the device-registration view model and
 * registers with ApplicationLifecycleObserver under "SettingsFragment" until onDestroy.
 * initializeNotifications recomputes which notification entries are visible from the system
 * permission and the device registration. It runs on view creation, on application resume, when
 * the fragment is shown again and after a registration completes. Clicks open per-category
 * screens, system notification settings or the registration dialog, and isFragmentHidden stops a
 * hidden instance from refreshing or reporting a screen view.
 */
package com.garvavo.ui.main.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;

import com.mytelemed.android.R;
import com.garvavo.ApplicationHandler;
import com.garvavo.ApplicationLifecycleObserver;
import com.garvavo.data.model.MyProfileModel;
import com.garvavo.data.model.NotificationSettingModel;
import com.garvavo.data.model.RegisteredDeviceModel;
import com.garvavo.ui.dialog.register_device.RegisterDeviceDialogFragment;
import com.garvavo.ui.dialog.register_device.RegisterDeviceViewModel;
import com.garvavo.ui.main.accounts.AccountsFragment;
import com.garvavo.ui.main.settings.advanced_notifications.SettingsAdvancedNotificationsFragment;
import com.garvavo.ui.main.settings.notifications.SettingsNotificationsFragment;
import com.garvavo.util.NotificationUtils;

public class SettingsFragment extends AbstractSettingsFragment implements ApplicationHandler {
    /**
     * Boxed flag that only onHiddenChanged writes; it starts false, so an instance that was never
     * hidden counts as visible.
     */
    private Boolean isFragmentHidden = false;
    private NotificationManagerCompat notificationManagerCompat;
    private RegisterDeviceViewModel registerDeviceViewModel;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log.d("MyGarvaVo", "*** Settings Fragment Attached ***");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MyGarvaVo","*** Settings Fragment Created ***");
        // Must be set here, before the base onCreateView reads profile for the timeout summary and
        // switch.
        profile = MyProfileModel.getInstance();
        // Scoped to this fragment, so the view model and its completion LiveData survive
        // configuration changes along with it.
        registerDeviceViewModel = new ViewModelProvider(this).get(RegisterDeviceViewModel.class);
        notificationManagerCompat = NotificationManagerCompat.from(requireActivity().getApplicationContext());
        new NotificationUtils(getActivity());
        // Registered under the same key that onDestroy removes, so onApplicationResume can arrive
        // at any time in between, even while the view is destroyed.
        ApplicationLifecycleObserver.INSTANCE.registerObserver("SettingsFragment", this);
    }

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        Log.d("MyGarvaVo", "*** Settings Fragment Preferences Created ***");
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("MyGarvaVo", "*** Settings Fragment View Created ***");

        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Runs after the base class has built the preferences and summary providers, so the
        // notification entries exist to be shown or hidden.
        initializeNotifications();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("MyGarvaVo", "*** Settings Fragment View Created ***");

        // Bound to the view lifecycle, so the observer is dropped in onDestroyView and added again
        // with the next view; only a true completion acts.
        registerDeviceViewModel.getOnComplete().observe(getViewLifecycleOwner(), isCompleted -> {
            if (isCompleted) {
                Log.d("MyGarvaVo", "*** Registration Saved Successfully ***");

                // A device that is registered but still has notifications blocked is sent to the
                // system screen; otherwise the refresh shows the four category entries right away.
                if (!notificationManagerCompat.areNotificationsEnabled()) {
                    goToSystemAppNotificationSettings();
                } else {
                    initializeNotifications();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("MyGarvaVo","*** Settings Fragment Started ***");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MyGarvaVo","*** Settings Fragment Resumed ***");
        // Skipped while hidden, so a screen view is reported only for the visible fragment; the
        // interface is non-null here because onAttach set it.
        if (!isFragmentHidden) {
            mainFragmentInteractionInterface.trackScreenView("SettingsFragment");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("MyGarvaVo","*** Settings Fragment Paused ***");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("MyGarvaVo","*** Settings Fragment Stopped ***");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("MyGarvaVo","*** Settings Fragment View Destroyed ***");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("MyGarvaVo","*** Settings Fragment Destroyed ***");
        ApplicationLifecycleObserver.INSTANCE.unregisterObserver("SettingsFragment");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("MyGarvaVo","*** Settings Fragment Detached ***");
    }

    /**
     * Notification permission may have changed in system settings while the app was away, so the
     * entries are recomputed unless this fragment is hidden.
     */
    @Override public void onApplicationResume() {
        if (!isFragmentHidden) {
            initializeNotifications();
        }
    }

    @Override public void onApplicationPause() { }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d("MyGarvaVo", "*** Settings Fragment " + (hidden ? "Hidden" : "Shown") + " ***");
        isFragmentHidden = hidden;
        // Refreshes on being shown because onApplicationResume skipped any refresh while the
        // fragment was hidden.
        if (!hidden) {
            initializeNotifications();
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        final String chatNotifications = "chatNotifications";
        final String commentNotifications = "commentNotifications";
        final String normalNotifications = "normalNotifications";
        final String statNotifications = "statNotifications";
        final String advancedNotifications = "advancedNotifications";
        final String enableNotifications = "enableNotifications";
        final String preferredAccount = "preferredAccount";

        final String key = preference.getKey();

        // As in the base class, a null key makes the String switch throw.
        switch (key) {
            case chatNotifications:
                goToNotificationSettings("Chat");
                break;

            case commentNotifications:
                goToNotificationSettings("Comment");
                break;

            case normalNotifications:
                goToNotificationSettings("Normal");
                break;

            case statNotifications:
                goToNotificationSettings("Stat");
                break;

            case advancedNotifications:
                if (null != mainFragmentInteractionInterface) {
                    mainFragmentInteractionInterface.addFragment(new SettingsAdvancedNotificationsFragment(), getString(R.string.toolbar_title_settings_advanced_notifications));
                }

                break;

            case enableNotifications:
            {
                // An unregistered device gets the registration dialog first, and the observer in
                // onViewCreated handles its completion; a registered device goes straight to
                // system settings, since this entry is visible only when registration or
                // permission is missing.
                RegisteredDeviceModel deviceModel = RegisteredDeviceModel.getInstance();

                if (!deviceModel.isRegistered()) {
                    goToRegisterDevice();
                }
                else {
                    goToSystemAppNotificationSettings();
                }

                break;
            }
            case preferredAccount:
                if (null != mainFragmentInteractionInterface) {
                    mainFragmentInteractionInterface.addFragment(new AccountsFragment(), getString(R.string.toolbar_title_settings_preferred_account));
                }
                break;
        }

        // The base class opens the password screen for changePassword and returns true for every
        // key, so every click here ends up handled.
        return super.onPreferenceTreeClick(preference);
    }

    private void goToNotificationSettings(String notificationSettingsName) {
        Bundle bundle = new Bundle();
        // The fragment and its argument are built before the version check, so on Android O and
        // later the Chat and Comment cases return without using them.
        Fragment fragment = new SettingsNotificationsFragment();

        bundle.putString("NotificationSettingsName", notificationSettingsName);
        fragment.setArguments(bundle);

        String title;
        switch (notificationSettingsName) {
            case "Chat":
                title = getString(R.string.toolbar_title_settings_chat_notifications);
                // On Android O and later, chat notifications are configured through the system channel settings
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireActivity().getPackageName());
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "november_chat_message");
                    // When no activity resolves, nothing opens and the method still returns, so on
                    // Android O and later a Chat tap never falls back to the in-app screen.
                    if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                    return;
                }
                break;
            case "Comment":
                title = getString(R.string.toolbar_title_settings_comment_notifications);
                // Same system channel route as Chat, with its own channel id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireActivity().getPackageName());
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "tango_comment");
                    if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                    return;
                }
                break;
            case "Normal":
                title = getString(R.string.toolbar_title_settings_normal_notifications);
                break;
            case "Stat":
            // Any name other than Chat, Comment and Normal, including Stat, gets the Stat title.
            default:
                title = getString(R.string.toolbar_title_settings_stat_notifications);
                break;
        }

        // Reached for Normal and Stat on all versions, and for Chat and Comment only below Android
        // O.
        if (null != mainFragmentInteractionInterface) {
            mainFragmentInteractionInterface.addFragment(fragment, title);
        }
    }

    private void goToRegisterDevice() {
        RegisterDeviceDialogFragment fragment = new RegisterDeviceDialogFragment();
        // Shown with the child fragment manager, so the dialog is tied to this fragment.
        fragment.show(getChildFragmentManager(), "RegisterDevice");
    }

    private void goToSystemAppNotificationSettings() {
        // The guard is needed because requireActivity below throws once the fragment is no longer
        // added, and the registration observer can call this method.
        if (!isAdded()) return;
        Intent intent = new Intent();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireActivity().getPackageName() );
        }
        else {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", requireActivity().getPackageName());
            intent.putExtra("app_uid", requireActivity().getApplicationInfo().uid);
        }

        if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void initializeNotifications() {
        if (!isAdded()) return;
        // Both conditions are read fresh on every call, so the entries follow changes made in
        // system settings or by registration.
        boolean isAppEnabled = notificationManagerCompat.areNotificationsEnabled();
        boolean isDeviceRegistered = RegisteredDeviceModel.getInstance().isRegistered();
        String[] notificationSettingsNames = {"chatNotifications", "commentNotifications", "normalNotifications", "statNotifications"};

        // The advanced entry is hidden below Android N.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Preference advancedPreference = findPreference("advancedNotifications");
            if (null != advancedPreference) {
                advancedPreference.setVisible(false);
            }
        }

        Preference enableNotificationsPreference = findPreference("enableNotifications");
        if (null != enableNotificationsPreference) {
            // Shown when either condition is missing; for example, a registered device with
            // notifications blocked shows this entry and hides the four categories.
            enableNotificationsPreference.setVisible(!isAppEnabled || !isDeviceRegistered);
        }

        for (String key : notificationSettingsNames) {
            Preference preference = findPreference(key);

            if (null != preference) {
                // Visible only when both conditions hold, the exact opposite of the enable entry,
                // so the two groups never appear together.
                preference.setVisible(isAppEnabled && isDeviceRegistered);
                // The provider is replaced on each refresh, and each summary request builds a new
                // NotificationSettingModel for the same category name the click handler uses for
                // this key.
                preference.setSummaryProvider(pref -> {
                    NotificationSettingModel notificationSettingsModel = null;

                    switch (key) {
                        case "chatNotifications":
                            notificationSettingsModel = new NotificationSettingModel(requireActivity().getApplicationContext(), "Chat");
                            break;
                        case "commentNotifications":
                            notificationSettingsModel = new NotificationSettingModel(requireActivity().getApplicationContext(), "Comment");
                            break;
                        case "statNotifications":
                            notificationSettingsModel = new NotificationSettingModel(requireActivity().getApplicationContext(), "Stat");
                            break;
                        case "normalNotifications":
                            notificationSettingsModel = new NotificationSettingModel(requireActivity().getApplicationContext(), "Normal");
                            break;
                    }

                    // A key with no matching case leaves the model null and gives no summary.
                    return null != notificationSettingsModel ? notificationSettingsModel.getSummary(requireActivity().getApplicationContext(), true) : null;
                });
            }
        }
    }
}
