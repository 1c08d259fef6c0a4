/*
 * Login host activity that decides at start-up whether to load the user profile at once or move on
 * to the next screen, swaps fragments in one frame, and hands off to MainActivity. onCreate reads
 * the timeout setting, moving an older inverted key to the current one; with timeout disabled, no
 * forced logout and a cached refresh token it calls fetchProfile, otherwise goToNextScreen runs
 * after four seconds, or at once when the launching intent carries "logout". Subclasses supply
 * profile, goToNextScreen and fetchProfile. FetchProfileTask loads the profile off the main
 * thread, retrying once after a token refresh.
 */
package com.garvavo.ui.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mytelemed.android.R;
import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.data.model.ProfileInterface;
import com.garvavo.data.remote.RestWebService;
import com.garvavo.data.repository.AuthenticationRepository;
import com.garvavo.ui.CommonFragmentInteractionInterface;
import com.garvavo.ui.login.password.PasswordFragment;
import com.garvavo.ui.main.MainActivity;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public abstract class AbstractLoginActivity extends FragmentActivity implements CommonFragmentInteractionInterface, LoginFragmentInteractionInterface
{
    /**
     * The private "MyGarvaVoData" file; FetchProfileTask opens the same file by name to store a
     * logout reason.
     */
    protected SharedPreferences preferences;
    private ProgressBar progressBar;
    /**
     * Not assigned in this class; subclasses must set it before onCreate reads it.
     */
    protected ProfileInterface profile;
    /**
     * Bound to the main looper, so the delayed runnable runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One stored instance, so removeCallbacks in onDestroy matches the exact object posted in
     * onCreate.
     */
    private final Runnable nextScreenRunnable = this::goToNextScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("MyGarvaVo", "*** Abstract Login Activity Created ***");
        // FLAG_SECURE blocks screenshots and hides the window's content in the recent apps list.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        // Phones are locked to portrait; tablets may rotate.
        if (!getResources().getBoolean(R.bool.is_tablet))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Display the login activity
        setContentView(R.layout.activity_login);
        Context applicationContext = getApplicationContext();
        // Get handle to the preferences
        preferences = getSharedPreferences("MyGarvaVoData", Context.MODE_PRIVATE);

        // Initialize views
        progressBar = findViewById(R.id.progressBar);

        // Determine timeout settings
        boolean disableTimeout = preferences.getBoolean("isTimeoutDisabled", false);
        // Support previous timeout setting while in transition
        if (preferences.contains("isTimeoutEnabled"))
        {
            // The old key held the opposite meaning: isTimeoutEnabled false becomes
            // isTimeoutDisabled true. Removing it makes this move happen only once.
            disableTimeout = !preferences.getBoolean("isTimeoutEnabled", true);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putBoolean("isTimeoutDisabled", disableTimeout);
            edit.remove("isTimeoutEnabled");
            edit.apply();
        }
        Log.d("MyGarvaVo", "*** Timeout Disabled: " + ((disableTimeout) ? "Yes" : "No") + " ***");
        Log.d("MyGarvaVo", "*** Was Forcibly Logged Out: " + ((profile.isForciblyLoggedOut(applicationContext)) ? "Yes" : "No") + " ***");

        // has application timeout been disabled?
        if (disableTimeout && !profile.isForciblyLoggedOut(applicationContext) && AuthenticationModel.getInstance().hasRefreshToken())
        {
            // The login screen is skipped only when all three conditions hold.
            fetchProfile();
        }
        else if (!getIntent().hasExtra("logout"))
        {
            // Shows the start screen for 4000 ms before moving on.
            handler.postDelayed(nextScreenRunnable, 4000);
        }
        else
        {
            // A launch carrying the "logout" extra moves on at once, with no delay.
            goToNextScreen();
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        Log.d("MyGarvaVo", "*** Abstract Login Activity Restarted ***");
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.d("MyGarvaVo", "*** Abstract Login Activity Started ***");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d("MyGarvaVo", "*** Abstract Login Activity Resumed ***");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d("MyGarvaVo", "*** Abstract Login Activity Paused ***");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.d("MyGarvaVo", "*** Abstract Login Activity Stopped ***");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.d("MyGarvaVo", "*** Abstract Login Activity Destroyed ***");
        // A launch left within the 4 seconds does not go on to the next screen.
        handler.removeCallbacks(nextScreenRunnable);
    }

    /**
     * replace swaps out whatever occupies frame_layout; commitAllowingStateLoss lets this run
     * after state is saved, for example from an async callback. popFragment does the reverse and
     * shows the progress bar again.
     */
    protected void addFragment(Fragment fragment, String tag)
    {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frame_layout, fragment, tag)
                .commitAllowingStateLoss();
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public abstract void goToNextScreen();

    /**
     * Retrieves the user profile from the server
     */
    protected abstract void fetchProfile();

    protected void goToLoginScreen()
    {
        addFragment(new LoginFragment(), getString(R.string.toolbar_title_login));
    }

    protected void goToPasswordChangeScreen()
    {
        addFragment(new PasswordFragment(), getString(R.string.toolbar_title_password));
    }

    /**
     * Forwards every launching extra, records the current epoch milliseconds under "timeInMilli",
     * and finishes so back does not return to login.
     */
    protected void goToMainScreen()
    {
        Intent mainIntent = new Intent(this, MainActivity.class);
        if (getIntent().getExtras() != null)
        {
            Log.d("MyGarvaVo", "*** Pass Extras to Main Activity ***");
            mainIntent.putExtras(getIntent().getExtras());
        }
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong("timeInMilli", Calendar.getInstance().getTimeInMillis());
        edit.apply();
        startActivity(mainIntent);
        finish();
    }

    protected void logOut()
    {
        // The profile clears its stored data; which screen follows is up to the subclass's
        // goToNextScreen.
        profile.logOut(getApplicationContext());
        goToNextScreen();
    }

    @Override
    public void logOutUnauthorized()
    {
        SharedPreferences.Editor edit = preferences.edit();
        // Saved before logging out so the reason can be read later; FetchProfileTask writes the
        // same key on failure, and the later write wins.
        edit.putString("reasonApplicationDidLogout", getString(R.string.error_message_authentication_failure));
        edit.apply();
        logOut();
    }

    protected void popFragment()
    {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.frame_layout);
        if (fragment != null)
        {
            manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean refreshTokens()
    {
        // Called from FetchProfileTask's background thread; passes the current access token to the
        // repository singleton.
        return AuthenticationRepository.getInstance().refreshTokens(AuthenticationModel.getInstance().getAccessToken());
    }

    @Override
    public void trackScreenView(String name)
    {
        Bundle params = new Bundle();
        // Every fragment in this activity shares this screen class; only the screen name tells
        // them apart.
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "LoginActivity");
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, name);
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    /**
     * Subclasses supply the URL and the profile object that parses the response. The context is
     * held weakly so the task does not keep the activity alive; steps needing it are skipped once
     * it is gone.
     */
    public static abstract class FetchProfileTask extends AsyncTask<Void, Void, Boolean>
    {
        public interface OnFetchProfileListener
        {
            void onProfileLoaded(Boolean success);
        }

        private final RestWebService restWebService = new RestWebService();
        private final WeakReference<Context> weakContext;
        private final AuthenticationModel authenticationModel = AuthenticationModel.getInstance();
        private final CommonFragmentInteractionInterface fragmentInteractionInterface;
        private OnFetchProfileListener onFetchProfileListener;

        protected FetchProfileTask(Context context, CommonFragmentInteractionInterface callback)
        {
            fragmentInteractionInterface = callback;
            weakContext = new WeakReference<>(context);
        }

        public void setOnFetchProfileListener(OnFetchProfileListener listener)
        {
            onFetchProfileListener = listener;
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            try
            {
                String url = getUrl();
                String result = restWebService.makeRequest(url, "GET", authenticationModel.getAccessToken(), null);
                // An unauthorized reply leads to one token refresh; the request is repeated only
                // if the refresh reports success and an access token is cached.
                if (restWebService.isUnauthorized() && fragmentInteractionInterface != null)
                {
                    if (fragmentInteractionInterface.refreshTokens())
                    {
                        // Make sure refresh tokens didn't silently fail and result is cached correctly
                        if (authenticationModel.hasAccessToken())
                        {
                            // Try the request again with the new access token from the cache
                            result = restWebService.makeRequest(url, "GET", authenticationModel.getAccessToken(), null);
                        }
                    }
                }
                // Success needs HTTP 200 and a live context; the body is parsed as JSON into the
                // profile, and any exception along the way yields false.
                if (restWebService.isSuccessful(HttpsURLConnection.HTTP_OK) && weakContext.get() != null)
                {
                    ProfileInterface profile = getProfile();
                    profile.parse(weakContext.get(), new JSONObject(result));
                    Log.d("MyGarvaVo", String.format("*** Profile ID: %s ***", profile.getId()));
                    return true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return false;
        }

        protected abstract ProfileInterface getProfile();

        protected abstract String getUrl();

        @Override
        protected void onPostExecute(final Boolean success)
        {
            // On failure the profile validation reason is stored under the same key
            // logOutUnauthorized uses, overwriting any earlier reason.
            if (!success && weakContext.get() != null)
            {
                // Fetching the user profile failed, store the reason for the logout
                SharedPreferences.Editor edit = weakContext.get().getSharedPreferences("MyGarvaVoData", Context.MODE_PRIVATE).edit();
                edit.putString("reasonApplicationDidLogout", weakContext.get().getString(R.string.error_message_profile_validation_failure));
                edit.apply();
            }
            // The listener is optional; onPostExecute runs on the UI thread, so the callback may
            // touch views.
            if (onFetchProfileListener != null)
            {
                onFetchProfileListener.onProfileLoaded(success);
            }
        }
    }
}
