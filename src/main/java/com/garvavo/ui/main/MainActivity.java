/*
 * Hosts the main drawer screen: it swaps the content frame to the fragment picked in the drawer,
 * opens a chat or message detail fragment when the intent carries notification ids, and refreshes
 * drawer counters and on-call status from a background GET of the MyStatus endpoint. A telephony
 * listener watches for a ringing-then-off-hook sequence, which marks an answered call. An answered
 * call cancels the delayed runnable posted by startPhoneCallListener, and it also makes the next
 * onResume store the current time in shared preferences. The status fetch runs only for authorized
 * profiles, on create, on drawer open and after a profile fetch. FetchMyStatusTask writes the
 * count and on-call fields on its worker thread, and its onPostExecute reads them back on the main
 * thread.
 */
package com.garvavo.ui.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.mytelemed.android.R;
import com.garvavo.config.Constants;
import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.data.model.MyProfileModel;
import com.garvavo.data.remote.RestWebService;
import com.garvavo.ui.CommonFragmentInteractionInterface;
import com.garvavo.ui.help.HelpFragment;
import com.garvavo.ui.main.archive_messages.ArchiveMessagesFragment;
import com.garvavo.ui.main.chat_messages.ChatConversationsFragment;
import com.garvavo.ui.main.chat_messages.detail.ChatMessageDetailFragment;
import com.garvavo.ui.main.contact.ContactFragment;
import com.garvavo.ui.main.messages.MessagesFragment;
import com.garvavo.ui.main.messages.detail.MessageDetailFragment;
import com.garvavo.ui.main.on_call_schedule.OnCallScheduleFragment;
import com.garvavo.ui.main.phone_call.PhoneCallFragment;
import com.garvavo.ui.main.sent_messages.SentMessagesFragment;
import com.garvavo.ui.main.settings.SettingsFragment;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends AbstractMainActivity implements
    NavigationView.OnNavigationItemSelectedListener,
    PhoneCallFragment.PhoneCallFragmentInteractionInterface {

    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * builds the activity, which is the main thread; the call runnable therefore runs on the UI
     * thread.
     */
    private final Handler callHandler = new Handler();
    /**
     * The runnable most recently passed to startPhoneCallListener, kept so that a later start or
     * cancel can remove it from the handler.
     */
    private Runnable callRunnable;
    /**
     * The count fields stay as strings because they are only shown as text; each defaults to "0"
     * until a status response has been parsed.
     */
    private String chatTotalCount = "0";
    private String chatUnreadCount = "0";
    /**
     * Stays null until the first parse, and a null value makes onPostExecute skip the on-call
     * drawer update entirely.
     */
    private Boolean isOnCall;
    private boolean isPhoneCallActive = false;
    private boolean isPhoneRinging = false;
    private String messageTotalCount = "0";
    private String messageUnreadCount = "0";
    /**
     * Holds a single space until parsed, then either the formatted next on-call time, "Unknown"
     * when parsing fails, or "None" when there is no next time.
     */
    private String nextOnCall = " ";
    /**
     * Set on create and on every new intent, and cleared after handleFirebaseNotification, so
     * onResumeFragments acts on a given intent only once.
     */
    private Boolean shouldHandleFirebaseNotification;

    /**
     * Tells an answered incoming call apart from an outgoing one. RINGING followed by OFFHOOK
     * counts as answered, while OFFHOOK reached straight from IDLE (an outgoing call) leaves
     * isPhoneCallActive unchanged.
     */
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingPhoneNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d("MyGarvaVo", "*** Call State Idle ***");
                    isPhoneCallActive = false;
                    isPhoneRinging = false;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d("MyGarvaVo", "*** Call State Off Hook ***");
                    // isPhoneRinging is true only when RINGING came before this OFFHOOK, so this
                    // branch fires only for an incoming call that was picked up.
                    if (isPhoneRinging) {
                        Log.d("MyGarvaVo", "*** Call State Answered ***");
                        isPhoneCallActive = true;
                        cancelPhoneCallListener();
                    }
                    // Cleared so that a later OFFHOOK, without a fresh RINGING, is not counted as
                    // another answer.
                    isPhoneRinging = false;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d("MyGarvaVo", "*** Call State Ringing ***");
                    isPhoneRinging = true;
                    break;
                default:
                    break;
            }
        }
    };

    public MainActivity() {
        // Gives the base class the eight fragment classes that onNavigationItemSelected can create
        // from drawer items.
        navigationDrawerFragments = Arrays.asList(
            ArchiveMessagesFragment.class,
            ChatConversationsFragment.class,
            ContactFragment.class,
            HelpFragment.class,
            MessagesFragment.class,
            OnCallScheduleFragment.class,
            SentMessagesFragment.class,
            SettingsFragment.class
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate because getInitialFragment and getInitialFragmentTag
        // dereference profile and must not see null if the base class calls them during its own
        // onCreate.
        profile = MyProfileModel.getInstance();

        super.onCreate(savedInstanceState);
        Log.d("MyGarvaVo", "*** Main Activity Created ***");

        // Unauthorized users get the reduced drawer; after a profile fetch onPostFetchProfile sets
        // the drawer again.
        if (!profile.isAuthorized()) {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.drawer_unauthorized);
        }

        // Does nothing for an unauthorized profile, because fetchMyStatus checks authorization
        // itself.
        fetchMyStatus();
        // Arms notification handling so that the first onResumeFragments can act on the extras of
        // the launching intent.
        shouldHandleFirebaseNotification = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("MyGarvaVo", "*** Main Activity New Intent ***");

        // Otherwise `getIntent` returns the first intent that created the activity.
        setIntent(intent);
        shouldHandleFirebaseNotification = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("MyGarvaVo", "*** Main Activity Restarted ***");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("MyGarvaVo", "*** Main Activity Started ***");

        // The listener stays registered while the activity is stopped, e.g. under the call screen
        // of a returned call, until the unregister in onDestroy.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    @Override
    protected void onResume() {
        // Re-read on every resume so preferences is set before the branch below writes through its
        // editor.
        preferences = getSharedPreferences("MyGarvaVoData", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = preferences.edit();
        Calendar calendar;

        // True only after the listener has seen an answered call. It is reset first so the
        // timestamp is written once per answered call, under "timeInMilli", as the current epoch
        // milliseconds.
        if (isPhoneCallActive) {
            isPhoneCallActive = false;

            calendar = Calendar.getInstance();
            prefsEditor.putLong("timeInMilli", calendar.getTimeInMillis());
            prefsEditor.apply();
        }

        super.onResume();
        Log.d("MyGarvaVo", "*** Main Activity Resumed ***");
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        Log.d("MyGarvaVo", "*** Main Activity Fragments Resumed ***");
        Intent intent = getIntent();
        // Handles the intent here only when the user has not logged out, the flag is still armed,
        // extras exist and the profile has a positive id, meaning it is loaded. Otherwise
        // onPostFetchProfile handles the intent once the profile arrives.
        if ((!hasLoggedOut && shouldHandleFirebaseNotification)
            && intent.getExtras() != null
            && profile.getId() > 0) {
            handleFirebaseNotification(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("MyGarvaVo", "*** Main Activity Paused ***");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("MyGarvaVo", "*** Main Activity Stopped ***");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("MyGarvaVo", "*** Main Activity Destroyed ***");

        // Passing LISTEN_NONE unregisters the listener that onStart registered, so no further
        // call-state callbacks reach this destroyed activity.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            manager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        // The delayed callback must not fire after the activity is destroyed.
        cancelPhoneCallListener();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Both stay null for the logout item, so the transaction begun below is never committed
        // and the back stack is left as it is.
        String fragmentTag = null;
        Fragment fragment = null;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        int id = item.getItemId();

        if (id == R.id.navigationArchiveMessages) {
            fragmentTag = getString(R.string.toolbar_title_archive_messages);
            fragment = new ArchiveMessagesFragment();
        }
        else if (id == R.id.navigationChatMessages) {
            fragmentTag = getString(R.string.toolbar_title_chat_conversations);
            fragment = new ChatConversationsFragment();
        }
        else if (id == R.id.navigationContact) {
            fragmentTag = getString(R.string.toolbar_title_contact);
            fragment = new ContactFragment();
        }
        else if (id == R.id.navigationHelp) {
            fragmentTag = getString(R.string.toolbar_title_help);
            fragment = new HelpFragment();
        }
        else if (id == R.id.navigationLogout) {
            logOut(null);
        }
        else if (id == R.id.navigationMessages) {
            fragmentTag = getString(R.string.toolbar_title_messages);
            fragment = new MessagesFragment();
        }
        else if (id == R.id.navigationOnCallSchedule) {
            fragmentTag = getString(R.string.toolbar_title_on_call_schedule);
            fragment = new OnCallScheduleFragment();
        }
        else if (id == R.id.navigationSentMessages) {
            fragmentTag = getString(R.string.toolbar_title_sent_messages);
            fragment = new SentMessagesFragment();
        }
        else if (id == R.id.navigationSettings) {
            fragmentTag = getString(R.string.toolbar_title_settings);
            fragment = new SettingsFragment();
        }

        if (fragment != null) {
            // Clears the whole back stack before replacing, so the chosen drawer screen becomes
            // the only back-stack entry instead of stacking on earlier screens.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            transaction.replace(R.id.frame_layout, fragment, fragmentTag).addToBackStack(fragmentTag).commit();
        }

        // Close the drawer
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Runs for every item, including logout.
        drawer.closeDrawer(Gravity.START);

        return true;
    }

    @Override
    public void cancelPhoneCallListener() {
        callHandler.removeCallbacks(callRunnable);
    }

    /**
     * Each call starts a new AsyncTask. AsyncTask.execute() runs tasks one after another on a
     * shared background thread, so overlapping calls queue up instead of running in parallel.
     */
    protected void fetchMyStatus() {
        if (profile.isAuthorized()) {
            FetchMyStatusTask fetchMyStatusTask = new FetchMyStatusTask(this);
            fetchMyStatusTask.execute();
        }
    }

    @Override
    protected Fragment getInitialFragment() {
        // Authorized users start on messages; everyone else gets the contact screen, which matches
        // the reduced drawer.
        return profile.isAuthorized() ? new MessagesFragment() : new ContactFragment();
    }

    @Override
    protected String getInitialFragmentTag() {
        return profile.isAuthorized() ?
            getString(R.string.toolbar_title_messages) : getString(R.string.toolbar_title_contact);
    }

    protected void handleFirebaseNotification(Intent intent) {
        // A missing extra reads as 0 and is ignored. The chat conversation id wins over messageId,
        // and messageId wins over sentMessageId. For example, extras with messageId 0 and
        // sentMessageId 42 open MessageDetailFragment with "sentMessageId"=42.
        long conversationID = intent.getLongExtra("chatConversationId", 0);
        long messageId = intent.getLongExtra("messageId", 0);
        long sentMessageId = intent.getLongExtra("sentMessageId", 0);

        if (conversationID > 0) {
            Bundle arguments = new Bundle();
            Fragment chatMessageDetailFragment = new ChatMessageDetailFragment();

            arguments.putLong("conversationID", conversationID);
            chatMessageDetailFragment.setArguments(arguments);

            addFragment(chatMessageDetailFragment, getString(R.string.toolbar_title_chat_message_detail));
        }
        else if (messageId > 0 || sentMessageId > 0) {
            Bundle arguments = new Bundle();
            Fragment messageDetailFragment = new MessageDetailFragment();

            if (messageId > 0) {
                arguments.putLong("messageId", messageId);
            }
            else {
                arguments.putLong("sentMessageId", sentMessageId);
            }

            messageDetailFragment.setArguments(arguments);
            addFragment(messageDetailFragment, getString(R.string.toolbar_title_message_detail));
        }

        // Cleared even when no id matched, so extras that carry none of these keys are not checked
        // again on the next fragment resume.
        shouldHandleFirebaseNotification = false;
    }

    @Override
    protected void onDrawerOpened(View drawerView) {
        fetchMyStatus();
    }

    @Override
    protected void onPostFetchProfile() {
        // Does not check shouldHandleFirebaseNotification, so the notification intent is handled
        // whenever a profile fetch completes and the user has not logged out.
        if (!hasLoggedOut && getIntent().getExtras() != null) {
            handleFirebaseNotification(getIntent());
        }

        fetchMyStatus();

        // Update the drawer items for the fetched profile: the reduced drawer for an unauthorized
        // user.
        navigationView.getMenu().clear();
        // The menu is re-inflated after fetchMyStatus starts its task. That is safe because
        // onPostExecute runs on the main thread only after this method returns, so the counters
        // land on the newly inflated items.
        navigationView.inflateMenu(profile.isAuthorized() ? R.menu.drawer : R.menu.drawer_unauthorized);
    }

    @Override
    public void startPhoneCallListener(Runnable runnable) {
        // Removes any pending runnable first so that at most one delayed runnable is queued at a
        // time.
        callHandler.removeCallbacks(callRunnable);
        callRunnable = runnable;
        // The runnable fires after 60 seconds unless an answered call or onDestroy cancels it.
        callHandler.postDelayed(runnable, 60000);
    }

    /**
     * Requires the menu item to have a LinearLayout action view containing
     * textViewNavigationCounter. A missing item or view throws, and the only caller,
     * onPostExecute, catches it. The layout is made visible because the counter is shown only once
     * there is data.
     */
    private void updateNavigationCounter(int menuItemId, String text) {
        Menu menu = navigationView.getMenu();
        MenuItem item = menu.findItem(menuItemId);
        LinearLayout linearLayout = (LinearLayout) item.getActionView();
        TextView textView = linearLayout.findViewById(R.id.textViewNavigationCounter);

        linearLayout.setVisibility(View.VISIBLE);
        textView.setText(text);
    }

    /**
     * Runs on the task's worker thread and only writes fields; the UI is updated later in
     * onPostExecute.
     */
    private void parseMyStatusJSON(final JSONObject jsonObject) {
        /*
         * "ActiveMessageCount": <integer>,
         * "UnreadMessageCount": <integer>,
         * "ActiveChatConvoCount": <integer>,
         * "UnopenedChatConvoCount": <integer>,
         * "OnCallStatus":
         * {
         *     "OnCallNow": <boolean>,
         *     "NextOnCall": <timestamp>
         * }
         */

        String nextOnCallDateString = null;

        // isNull is also true when the key is absent, so a missing or null count becomes "0".
        // optString turns a JSON number such as 5 into "5".
        messageTotalCount = jsonObject.isNull("ActiveMessageCount") ?
            "0" : jsonObject.optString("ActiveMessageCount");
        messageUnreadCount = jsonObject.isNull("UnreadMessageCount") ?
            "0" : jsonObject.optString("UnreadMessageCount");
        chatTotalCount = jsonObject.isNull("ActiveChatConvoCount") ?
            "0" : jsonObject.optString("ActiveChatConvoCount");
        chatUnreadCount = jsonObject.isNull("UnopenedChatConvoCount") ?
            "0" : jsonObject.optString("UnopenedChatConvoCount");

        // A missing OnCallStatus object means not on call, and nextOnCall stays null here and
        // becomes "None" below. A missing OnCallNow reads as false through optBoolean.
        JSONObject onCallStatusObject = jsonObject.optJSONObject("OnCallStatus");
        if (onCallStatusObject != null) {
            isOnCall = onCallStatusObject.optBoolean("OnCallNow");
            if (!onCallStatusObject.isNull("NextOnCall")) {
                nextOnCallDateString = onCallStatusObject.optString("NextOnCall");
            }
        }
        else {
            isOnCall = false;
        }

        if (nextOnCallDateString != null) {
            // The timestamp is parsed in the device's default time zone and locale. It is
            // reformatted as month without a leading zero, two-digit day and 12-hour time, then
            // lowercased; hour 14 and minute 5 end in "2:05pm".
            String dateFormat = "yyyy-MM-dd'T'HH:mm:sss";
            String dateFormattedFormat = "M/dd h:mma";
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
            SimpleDateFormat sdfFormatted = new SimpleDateFormat(dateFormattedFormat, Locale.getDefault());
            Date date;

            try {
                date = sdf.parse(nextOnCallDateString);

                if (date != null) {
                    nextOnCall = sdfFormatted.format(date).toLowerCase();
                }
            }
            catch (ParseException e) {
                e.printStackTrace();
                nextOnCall = "Unknown";
            }
        }
        else {
            nextOnCall = "None";
        }
    }

    /**
     * Inner class tied to the activity. The GET is retried at most once after token refresh, and
     * only an HTTP 200 body is parsed into the activity's fields.
     */
    private class FetchMyStatusTask extends AsyncTask<Void, Void, Boolean> {
        private final RestWebService restWebService = new RestWebService();
        private final AuthenticationModel authenticationModel = AuthenticationModel.getInstance();
        private final CommonFragmentInteractionInterface fragmentInteractionInterface;

        private FetchMyStatusTask(CommonFragmentInteractionInterface fragmentInteractionInterface) {
            this.fragmentInteractionInterface = fragmentInteractionInterface;
        }

        @Override
        protected void onPreExecute() { }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                final String urlString = String.format("%s/MyStatus", Constants.API_BASE_URL);
                String response = restWebService.makeRequest(urlString, "GET", authenticationModel.getAccessToken(), null);

                // Retries only when the first request was unauthorized, refreshTokens reports
                // success and a new access token exists. Otherwise the first response is kept.
                if (restWebService.isUnauthorized()
                    && fragmentInteractionInterface != null
                    && fragmentInteractionInterface.refreshTokens()
                    && authenticationModel.hasAccessToken()) {
                    response = restWebService.makeRequest(urlString, "GET", authenticationModel.getAccessToken(), null);
                }

                // Any exception, including malformed JSON, is logged and leads to false, leaving
                // the previous field values in place.
                if (restWebService.isSuccessful(HttpURLConnection.HTTP_OK)) {
                    JSONObject jsonObject = new JSONObject(response);

                    parseMyStatusJSON(jsonObject);

                    return true;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Still unauthorized after the possible retry means the session is over, so the user
            // is logged out instead of the drawer being updated.
            if (restWebService.isUnauthorized()) {
                if (fragmentInteractionInterface != null) {
                    fragmentInteractionInterface.logOutUnauthorized();
                }
            }
            else {
                // Runs even when the fetch failed and shows the last parsed values, or "0/0"
                // before any parse. Unread 3 and total 10 show as "3/10", while chat counts are
                // shown with spaces, for example "1 / 4".
                try {
                    MenuItem onCallScheduleItem;

                    String messageText = messageUnreadCount + "/" + messageTotalCount;
                    updateNavigationCounter(R.id.navigationMessages, messageText);

                    String chatMessageText = chatUnreadCount + " / " + chatTotalCount;
                    updateNavigationCounter(R.id.navigationChatMessages, chatMessageText);

                    Menu menu = navigationView.getMenu();
                    onCallScheduleItem = menu.findItem(R.id.navigationOnCallSchedule);

                    // When on call, only the title changes. When not on call, the title changes
                    // and the item's action view also shows nextOnCall.
                    if (isOnCall != null) {
                        if (isOnCall) {
                            onCallScheduleItem.setTitle(getString(R.string.navigation_currently_on_call));
                        }
                        else {
                            LinearLayout linearLayout = (LinearLayout) navigationView.getMenu()
                                .findItem(R.id.navigationOnCallSchedule)
                                .getActionView();
                            TextView textView = linearLayout.findViewById(R.id.textViewNavigationNextOnCall);

                            onCallScheduleItem.setTitle(getString(R.string.navigation_next_on_call));
                            textView.setText(nextOnCall);
                        }
                    }
                }
                catch (Exception e) {
                    // A missing menu item or view stops the update at that point, so the drawer
                    // can end up only partly refreshed.
                    e.printStackTrace();
                }
            }
        }
    }
}
