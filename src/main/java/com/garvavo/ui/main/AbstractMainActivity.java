/*
 * Hosts fragments in one frame under a toolbar and navigation drawer, and enforces a session
 * timeout. On first creation it builds the starting fragment, or, when the profile has no id yet,
 * fetches it in FetchProfileTask behind a progress dialog and builds the fragments once that
 * succeeds. Fragments push and pop screens through addFragment, popFragment and popToFragment, and
 * every back stack change runs onBackStackChanged to reset the title and the drawer or up icon.
 * onPause and onStop stamp the time into shared preferences, and onResume compares it with the
 * profile's timeout period, going to LoginActivity through logOut once it has passed. Subclasses
 * supply the starting fragment, its tag and the drawer item handling.
 */
package com.garvavo.ui.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mytelemed.android.R;
import com.garvavo.config.Constants;
import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.data.model.ProfileInterface;
import com.garvavo.data.remote.RestWebService;
import com.garvavo.data.repository.AuthenticationRepository;
import com.garvavo.ui.BackPressInterface;
import com.garvavo.ui.CommonFragmentInteractionInterface;
import com.garvavo.ui.login.LoginActivity;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public abstract class AbstractMainActivity
        extends AppCompatActivity
        implements FragmentManager.OnBackStackChangedListener, NavigationView.OnNavigationItemSelectedListener,
        CommonFragmentInteractionInterface, MainFragmentInteractionInterface {
    protected NavigationView navigationView;
    /**
     * Fragment classes reached from the drawer; when one of them is the only entry on the back
     * stack, the toolbar shows the drawer icon instead of an up arrow. It starts empty here.
     */
    protected List<Class<? extends Fragment>> navigationDrawerFragments = new ArrayList<>();
    /**
     * Tag, back stack name and title of the starting fragment, set in initializeFragments;
     * onBackPressed finishes the activity when the only entry carries this name.
     */
    protected String initialFragmentTag;
    /**
     * Set once logOut has started LoginActivity, so a later logOut without extras returns early;
     * onResume clears it while the session is still valid.
     */
    protected Boolean hasLoggedOut = false;
    protected SharedPreferences preferences;
    /**
     * Dereferenced in onCreate, onResume and refreshTokens and filled by FetchProfileTask, so it
     * must already be non-null when onCreate runs.
     */
    protected ProfileInterface profile;
    /**
     * Shared by FetchProfileTask and the lifecycle methods, which dismiss it on pause and stop so
     * it does not outlive the window.
     */
    protected ProgressDialog restProgressDialog;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * The toggle's own click listener, kept so onBackStackChanged can restore drawer opening after
     * it has installed a pop-back-stack listener.
     */
    private View.OnClickListener drawerToggleListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("MyGarvaVo", "*** Abstract Main Activity Created ***");

        // Prevent screen capture
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // Keep the soft keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_main);

        preferences = getSharedPreferences("MyGarvaVoData", MODE_PRIVATE);

        // Instantiate the Action Bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // Show the 'Up' button
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        // The anonymous subclass forwards each drawer opening to the onDrawerOpened hook after the
        // toggle's own handling.
        drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(@NonNull View view) {
                super.onDrawerOpened(view);
                AbstractMainActivity.this.onDrawerOpened(view);
            }
        };
        // Read before any back stack change swaps the listener, otherwise the drawer-opening
        // behaviour could not be put back.
        drawerToggleListener = drawerToggle.getToolbarNavigationClickListener();
        drawerLayout.addDrawerListener(drawerToggle);
        // Matches the toolbar icon to the drawer's current open or closed state.
        drawerToggle.syncState();

        navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        // Select the topmost item by default
        navigationView.getMenu().getItem(0).setChecked(true);

        // Manage Backstack & Fragments
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(this);

        // On recreation the FragmentManager restores the fragments and back stack itself. Only the
        // toolbar title and icon need refreshing from the restored stack. A stack that is still
        // empty, recreated while the first profile fetch ran, is set up as on a first launch.
        if (savedInstanceState != null && fragmentManager.getBackStackEntryCount() > 0) {
            onBackStackChanged();
        } else {
            // An id of 0 means no profile is loaded yet; the fragments are then built only in
            // FetchProfileTask.onPostExecute, after a successful fetch.
            if (profile.getId() == 0) {
                // Fetch MyProfile
                Log.d("MyGarvaVo", "*** MyProfile Data Empty ***");
                new FetchProfileTask(getApplicationContext(), this).execute();
            } else {
                initializeFragments();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        Log.d("MyGarvaVo", "*** Abstract Main Activity Restarted ***");
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d("MyGarvaVo", "*** Abstract Main Activity Started ***");
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("MyGarvaVo", "*** Abstract Main Activity Resumed ***");

        // A forced logout is checked before the timeout; the timeout branch only runs when the
        // user was not forced out.
        if (profile.isForciblyLoggedOut(getApplicationContext())) {
            Log.d("MyGarvaVo", "*** Forcibly Logged Out ***");
            logOut(getIntent().getExtras());
        } else {
            preferences = getSharedPreferences("MyGarvaVoData", MODE_PRIVATE);
            SharedPreferences.Editor preferenceEditor = preferences.edit();
            boolean isTimeoutDisabled = preferences.getBoolean("isTimeoutDisabled", false);
            long actionTimeInMillis = preferences.getLong("timeInMilli", 0);
            long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();

            // Example: with a 15 minute period the limit is 15 * 60 * 1000 = 900000 ms, so
            // resuming 16 minutes after the last pause logs out, while 10 minutes does not. With
            // no stored timestamp the default 0 makes the difference the whole current epoch time,
            // which passes any such limit unless timeouts are disabled.
            if (currentTimeInMillis - actionTimeInMillis >= profile.getTimeoutPeriodMinutes() * 60 * 1000
                    && !isTimeoutDisabled) {
                preferenceEditor.putLong("timeInMilli", currentTimeInMillis);
                // The reason goes under the same key logOutUnauthorized writes, with a timed-out
                // message instead of an authentication one.
                preferenceEditor.putString("reasonApplicationDidLogout",
                        getString(R.string.error_message_session_timed_out));
                preferenceEditor.apply();
                logOut(getIntent().getExtras());
            } else {
                // Cleared here so that a flag left by an earlier logout does not block a later
                // timeout or forced logout.
                hasLoggedOut = false;
            }
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        Log.d("MyGarvaVo", "*** Abstract Main Activity Fragments Resumed ***");
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d("MyGarvaVo", "*** Abstract Main Activity Paused ***");

        if (restProgressDialog != null) {
            restProgressDialog.dismiss();
        }

        Calendar calendar = Calendar.getInstance();
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        // This timestamp is what onResume measures the timeout against; onStop writes it again, so
        // the later of the two calls wins.
        preferenceEditor.putLong("timeInMilli", calendar.getTimeInMillis());
        preferenceEditor.apply();
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.d("MyGarvaVo", "*** Abstract Main Activity Stopped ***");

        if (restProgressDialog != null) {
            restProgressDialog.dismiss();
        }

        Calendar calendar = Calendar.getInstance();
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putLong("timeInMilli", calendar.getTimeInMillis());
        preferenceEditor.apply();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.d("MyGarvaVo", "*** Abstract Main Activity Instance Saved ***");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d("MyGarvaVo", "*** Abstract Main Activity Destroyed ***");
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);

        Log.d("MyGarvaVo", "*** Abstract Main Activity Configuration Changed ***");

        drawerToggle.onConfigurationChanged(newConfiguration);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.frame_layout);

        // Back presses are handled in order: an open drawer closes first, then the visible
        // fragment may consume the press, and only then does the back stack react.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            boolean isConsumedByFragment = false;

            if (currentFragment instanceof BackPressInterface) {
                isConsumedByFragment = ((BackPressInterface) currentFragment).onBackPressed();
            }

            if (!isConsumedByFragment) {
                int backStackSize = fragmentManager.getBackStackEntryCount();

                // A plain pop of the last entry would leave the frame empty. Instead a stack of
                // only the starting entry finishes the activity, while a single other entry, such
                // as a drawer destination that replaced it, selects drawer item 0 so the subclass
                // shows its first screen.
                if (backStackSize == 1) {
                    FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(0);
                    String entryName = entry.getName();

                    if (entryName != null && entryName.equals(initialFragmentTag)) {
                        finish();
                    } else {
                        MenuItem menuItem = navigationView.getMenu().getItem(0);
                        onNavigationItemSelected(menuItem);
                        menuItem.setChecked(true);
                    }
                } else {
                    // With two or more entries the default handling pops the top one.
                    super.onBackPressed();
                }
            }

        }
    }

    @Override
    public void onBackStackChanged() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int backStackSize = fragmentManager.getBackStackEntryCount();
        boolean drawerIconEnabled = false;
        // With an empty stack the title falls back to the starting fragment's tag.
        String screenTitle = initialFragmentTag;

        Log.d("MyGarvaVo", String.format("*** Back Stack Count: %s ***", backStackSize));

        if (backStackSize > 0) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(backStackSize - 1);
            // Back stack names double as screen titles, so the name passed to addFragment is what
            // the toolbar shows.
            screenTitle = entry.getName();

            if (backStackSize == 1) {
                Fragment fragment = fragmentManager.findFragmentById(R.id.frame_layout);

                // Only a single entry whose fragment class is a drawer destination gets the drawer
                // icon; any deeper stack shows the up arrow.
                if (fragment != null && navigationDrawerFragments.contains(fragment.getClass())) {
                    drawerIconEnabled = true;
                }
            }
        }

        setAppBarTitle(screenTitle);

        if (drawerIconEnabled) {
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerToggle.setToolbarNavigationClickListener(drawerToggleListener);
        } else {
            drawerToggle.setDrawerIndicatorEnabled(false);
            // The up arrow pops one entry, which fires this method again and refreshes the title
            // and icon.
            drawerToggle.setToolbarNavigationClickListener(view -> getSupportFragmentManager().popBackStack());
        }

        // Hide Keyboard
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // getCurrentFocus returns null when no view has focus, and then there is nothing to hide.
        if (inputMethodManager != null && getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void addFragment(@NonNull Fragment newFragment, @NonNull String backStackName) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment oldFragment = null;
        int fragmentManagerBackStackSize = fragmentManager.getBackStackEntryCount();

        if (fragmentManagerBackStackSize > 0) {
            FragmentManager.BackStackEntry appBackStackEntry = fragmentManager.getBackStackEntryAt(
                    fragmentManagerBackStackSize - 1);
            // The previous top fragment is found by a tag equal to its back stack name, which
            // holds because this method and initializeFragments pass one string for both.
            oldFragment = fragmentManager.findFragmentByTag(appBackStackEntry.getName());
        }

        // Adding instead of replacing keeps the old fragment alive beneath the new one; popping
        // reverses both the add and the hide, so it reappears with its state.
        fragmentTransaction.add(R.id.frame_layout, newFragment, backStackName).addToBackStack(backStackName);

        if (oldFragment != null) {
            fragmentTransaction.hide(oldFragment);
        }

        // Allowing state loss lets this commit run after onSaveInstanceState, at the cost that the
        // transaction may be missing if the activity is later restored from saved state.
        fragmentTransaction.commitAllowingStateLoss();
    }

    protected void initializeFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Set before the commit so onBackStackChanged, fired by it, already sees the tag.
        initialFragmentTag = getInitialFragmentTag();
        // Replace clears whatever is in the frame, and the entry makes the starting screen the
        // bottom of the back stack.
        fragmentTransaction.replace(R.id.frame_layout, getInitialFragment(), initialFragmentTag)
                .addToBackStack(initialFragmentTag)
                .commitAllowingStateLoss();
        // Runs the transaction at once, so the back stack, title and icon are in place when this
        // returns, before onPostFetchProfile is called.
        fragmentManager.executePendingTransactions();
    }

    /**
     * Hook for subclasses, called on each drawer opening; empty here.
     */
    protected void onDrawerOpened(@NonNull View view) {
        // Do Nothing
    }

    /**
     * Hook for subclasses, called after a fetched profile has produced the fragments; empty here.
     */
    protected void onPostFetchProfile() {
        // Do Nothing
    }

    protected void logOut(Bundle extras) {
        // Prevent Multiple Logout on Timeout & Force Logout
        if (extras == null && hasLoggedOut) {
            return;
        }

        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        profile.logOut(getApplicationContext());

        // Clear Instances
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Caller extras are copied after this flag, so an extra with the key logout would
        // overwrite it.
        intent.putExtra("logout", "1");
        Log.d("MyGarvaVo", "*** Force Logout ***");

        if (extras != null) {
            Log.d("MyGarvaVo", "*** Pass Extras to LoginActivity ***");
            intent.putExtras(extras);
        }

        startActivity(intent);
        // Set before finish so any logOut without extras that arrives before onResume clears it is
        // ignored.
        hasLoggedOut = true;
        finish();
    }

    @Override
    public void logOutUnauthorized() {
        Log.d("MyGarvaVo", "*** Log Out Unauthorized ***");
        // The authentication failure reason is stored first, then logOut(null) runs, which does
        // nothing if a logout already happened.
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putString("reasonApplicationDidLogout",
                getString(R.string.error_message_authentication_failure));
        preferenceEditor.apply();
        logOut(null);
    }

    @Override
    public void popFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Popping after the state is saved throws IllegalStateException; it is printed and
        // ignored, leaving the stack unchanged.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            try {
                fragmentManager.popBackStack();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void popToFragment(@NonNull String backStackName) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (fragmentManager.getBackStackEntryCount() > 0) {
            try {
                // Flag 0 pops the entries above the named one and keeps it on top; a name not on
                // the stack pops nothing.
                fragmentManager.popBackStack(backStackName, 0);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean refreshTokens() {
        Context context = getApplicationContext();
        boolean successful;

        // When forcibly logged out, the tokens are reset and false is returned with no refresh
        // attempt. Otherwise the repository's refresh result for the current access token is
        // returned. FetchProfileTask calls this from doInBackground, so it runs off the main
        // thread there.
        if (profile.isForciblyLoggedOut(context)) {
            AuthenticationRepository.getInstance().resetTokens();
            successful = false;
        } else {
            String accessToken = AuthenticationModel.getInstance().getAccessToken();
            successful = AuthenticationRepository.getInstance().refreshTokens(accessToken);
        }

        return successful;
    }

    @Override
    public void setAppBarTitle(@NonNull String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void trackScreenView(@NonNull String screenName) {
        // The screen class is fixed, so every screen under this activity reports the same class
        // and differs only by name.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * Tag, back stack name and initial title of the starting fragment.
     */
    protected abstract String getInitialFragmentTag();

    /**
     * The fragment initializeFragments places at the bottom of the back stack.
     */
    protected abstract Fragment getInitialFragment();

    @Override
    public abstract boolean onNavigationItemSelected(@NonNull MenuItem menuItem);

    /**
     * Loads the profile once on first launch, showing a blocking progress dialog. It builds the
     * fragments on success and logs out on any failure, unless the activity was destroyed meanwhile.
     */
    private class FetchProfileTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Each task has its own web service, whose isUnauthorized and isSuccessful reflect the
         * last request it made.
         */
        private final RestWebService restWebService = new RestWebService();
        private final AuthenticationModel authenticationModel = AuthenticationModel.getInstance();
        private final CommonFragmentInteractionInterface fragmentInteractionInterface;
        /**
         * Holds the application context passed from onCreate; a cleared reference makes the fetch
         * count as failed.
         */
        private final WeakReference<Context> weakContext;

        public FetchProfileTask(@NonNull Context context,
                                @NonNull CommonFragmentInteractionInterface fragmentInteractionInterface) {
            this.fragmentInteractionInterface = fragmentInteractionInterface;
            weakContext = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            if (restProgressDialog != null) {
                restProgressDialog.dismiss();
            }

            // Indeterminate and not cancelable (last argument false), so the user cannot dismiss
            // it while the fetch runs.
            restProgressDialog = ProgressDialog.show(AbstractMainActivity.this,
                    "", "Processing...", true, false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String url = String.format("%s/%s", Constants.API_BASE_URL, "MyProfile");
                String responseString = restWebService.makeRequest(
                        url, "GET", authenticationModel.getAccessToken(), null);

                // Only one refresh and retry is made, and only when the refresh succeeds and a
                // token is present; an unauthorized retry falls through to the success check and
                // returns false.
                if (restWebService.isUnauthorized()) {
                    // If Authorization Check Failed, Attempt to Refresh Tokens and Retry
                    if (fragmentInteractionInterface != null
                            && fragmentInteractionInterface.refreshTokens() && authenticationModel.hasAccessToken()) {
                        responseString = restWebService.makeRequest(
                                url, "GET", authenticationModel.getAccessToken(), null);
                    }
                }

                // Success needs HTTP 200 and a live context; the JSON is parsed into the shared
                // profile field, and a malformed body throws into the catch below.
                if (restWebService.isSuccessful(HttpURLConnection.HTTP_OK) && weakContext.get() != null) {
                    JSONObject jsonObject = new JSONObject(responseString);
                    profile.parse(weakContext.get(), jsonObject);
                    Log.d("MyGarvaVo", String.format("*** Profile ID: %s ***", profile.getId()));
                    return true;
                }
            } catch (Exception e) {
                // Any exception, network or parsing, ends in false and so in a logout.
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (restProgressDialog != null) {
                restProgressDialog.dismiss();
            }

            // An activity destroyed meanwhile, e.g. recreated on rotation, has no fragments to set
            // up; its new instance fetches the profile itself.
            if (isDestroyed()) {
                return;
            }

            // Every failure, including network errors, goes through logOutUnauthorized and stores
            // the authentication failure reason.
            if (!success) {
                if (fragmentInteractionInterface != null) {
                    fragmentInteractionInterface.logOutUnauthorized();
                }
            } else {
                // Fragments are built before the hook runs, so onPostFetchProfile sees the
                // starting fragment and back stack in place.
                initializeFragments();
                onPostFetchProfile();
            }
        }

    }

}
