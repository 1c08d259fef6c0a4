/*
 * Base settings screen built from one preference XML resource stored in the "MyGarvaVoData" shared
 * preferences file. The hosting activity must implement MainFragmentInteractionInterface, which
 * onAttach captures and which is used to push sub-screens such as the password screen. On each
 * view creation, summary providers are attached to the timeout and version entries, then the
 * timeout switch and the change-password entry are shown or hidden based on the profile and the
 * sign-in provider. Subclasses must assign profile before onCreateView, since the timeout logic
 * dereferences it.
 */
package com.garvavo.ui.main.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.mytelemed.android.R;
import com.garvavo.data.model.ProfileInterface;
import com.garvavo.data.model.SSOProviderModel;
import com.garvavo.ui.main.MainFragmentInteractionInterface;
import com.garvavo.ui.main.settings.password.SettingsPasswordFragment;

public abstract class AbstractSettingsFragment extends PreferenceFragmentCompat {
    /**
     * This class never assigns it; a subclass sets it, and the timeout summary and
     * initializeSessionTimeout read it from view creation onward.
     */
    protected ProfileInterface profile;
    protected MainFragmentInteractionInterface mainFragmentInteractionInterface;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log.d("MyGarvaVo", "*** Abstract Settings Fragment Attached ***");
        // Failing fast here lets every later use assume the host implements the interface; the
        // null checks elsewhere only cover the time after onDetach clears it.
        if (context instanceof MainFragmentInteractionInterface) {
            mainFragmentInteractionInterface = (MainFragmentInteractionInterface) context;
        }
        else {
            throw new RuntimeException(context + " must implement MainFragmentInteractionInterface");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MyGarvaVo","*** Abstract Settings Fragment Created ***");
    }

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        Log.d("MyGarvaVo", "*** Abstract Settings Fragment Preferences Created ***");
        // The shared preferences name must be set before the resource is inflated, so that switch
        // values are read from and written to the same "MyGarvaVoData" file that
        // initializeSessionTimeout edits directly.
        getPreferenceManager().setSharedPreferencesName("MyGarvaVoData");
        setPreferencesFromResource(R.xml.preference_fragment_settings, rootKey);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("MyGarvaVo", "*** Abstract Settings Fragment View Created ***");

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The summary is recomputed whenever the preference is rebound, so flipping the switch
        // swaps between the disabled text and the period text with no extra code.
        Preference timeOutPreference = findPreference("isTimeoutDisabled");
        if (null != timeOutPreference) {
            timeOutPreference.setSummaryProvider(preference -> {
                if (((SwitchPreference) preference).isChecked()) {
                    return getString(R.string.settings_preference_timeout_disabled_summary);
                }
                else {
                        // The period is passed twice: once as the quantity that picks the plural
                        // form and once as the format argument, so in English 1 and 15 minutes use
                        // different plural entries.
                        return getResources().getQuantityString(R.plurals.settings_preference_timeout_summary, profile.getTimeoutPeriodMinutes(), profile.getTimeoutPeriodMinutes());
                    }
            });
        }

        Preference versionPreference = findPreference("version");
        if (null != versionPreference) {
            versionPreference.setSummaryProvider(preference ->{

                String version;
                try {
                    // Any failure while reading the package info returns null, which leaves the
                    // version entry with no summary.
                    PackageInfo pInfo = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0);
                    version = pInfo.versionName;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                return getString(R.string.settings_preference_version_release_summary, version);
            });
        }

        // These run on every view creation, so visibility and listeners are applied again when the
        // view is rebuilt after onDestroyView; findPreference already works because
        // onCreatePreferences ran during onCreate.
        initializeSessionTimeout();
        initializeChangePassword();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("MyGarvaVo","*** Abstract Settings Fragment Started ***");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MyGarvaVo","*** Abstract Settings Fragment Resumed ***");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("MyGarvaVo","*** Abstract Settings Fragment Paused ***");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("MyGarvaVo","*** Abstract Settings Fragment Stopped ***");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("MyGarvaVo","*** Abstract Settings Fragment View Destroyed ***");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("MyGarvaVo","*** Abstract Settings Fragment Destroyed ***");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("MyGarvaVo","*** Abstract Settings Fragment Detached ***");
        // Cleared so that clicks arriving after detach hit the null checks instead of calling into
        // a host that is gone.
        mainFragmentInteractionInterface = null;
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        final String changePassword = "changePassword";
        final String key = preference.getKey();

        // Switching on a String throws NullPointerException for a null key, so each clickable
        // preference in the resource needs a key.
        switch (key) {
            case changePassword:
                if (null != mainFragmentInteractionInterface) {
                    mainFragmentInteractionInterface.addFragment(new SettingsPasswordFragment(), getString(R.string.toolbar_title_settings_password));
                }
                break;
        }

        // Every click is reported as handled, unknown keys included; SettingsFragment returns this
        // value from its own override.
        return true;
    }

    private void initializeChangePassword() {
        final String changePassword = "changePassword";
        Preference changePasswordPreference = findPreference(changePassword);

        // The entry is hidden only when the provider is third-party and the entry exists;
        // otherwise it keeps the visibility the XML gives it.
        if (SSOProviderModel.getInstance(requireActivity().getApplicationContext()).isThirdPartyProvider() && null != changePasswordPreference) {
            changePasswordPreference.setVisible(false);
        }
    }

    private void initializeSessionTimeout() {
        // Same file name as the one set in onCreatePreferences, so the value written below is the
        // one the switch reads.
        SharedPreferences prefs = requireActivity().getSharedPreferences("MyGarvaVoData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        SwitchPreference isTimeoutDisabledPreference = findPreference("isTimeoutDisabled");
        if (!profile.mayDisableTimeout()) {
            // Hide the option and force the timeout back on when the profile does not allow disabling it
            PreferenceCategory timeoutCategory = findPreference("categorySessionTimeout");
            if (null != timeoutCategory) {
                timeoutCategory.setVisible(false);
            }
            // Written straight to storage rather than through the hidden switch, so a true value
            // saved under an earlier profile is cleared; apply commits asynchronously.
            editor.putBoolean("isTimeoutDisabled", false);
            editor.apply();
        }
        else {
            if (null != isTimeoutDisabledPreference) {
                isTimeoutDisabledPreference.setOnPreferenceChangeListener((preference, newValue) -> {

                    // newValue is the state the switch is moving to; only turning it on, which
                    // disables the timeout, asks for confirmation, and turning it off is accepted
                    // silently.
                    if ((Boolean)newValue) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                        dialogBuilder.setTitle("Confirm Time-Out is Disabled");
                        dialogBuilder.setMessage("HIPAA standards mandate a timeout. If this feature is disabled, please utilize your device's lock settings to manually enforce this.");
                        // The change is accepted first by returning true; cancelling, also with
                        // back or a tap outside, then reverts the switch, and Confirm leaves it
                        // unchanged.
                        dialogBuilder.setNegativeButton(getString(R.string.button_cancel), (dialogInterface, i) -> isTimeoutDisabledPreference.setChecked(false));
                        dialogBuilder.setOnCancelListener(dialogInterface -> isTimeoutDisabledPreference.setChecked(false));
                        // A null listener only dismisses the dialog, which leaves the switch on.
                        dialogBuilder.setPositiveButton("Confirm", null);
                        dialogBuilder.show();
                    }

                    return true;
                });
            }
        }
    }
}
