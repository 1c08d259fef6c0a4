/*
 * Shows the messages of one chat conversation in a list, lets the user choose participants and
 * send a new message, and keeps the list up to date. Arguments set the starting conversation id,
 * the known conversations, create mode and the participants. A result from the participant picker
 * resets the screen and matches the chosen participant set against the known conversations to find
 * an existing conversation id. FetchChatMessagesTask loads messages on a background thread into
 * the shared chatMessages field and rebuilds the list adapter when it finishes.
 * CreateChatMessageTask posts a new message, then either refetches the conversation or, when there
 * is no conversation id yet, appends a local copy; either way it publishes a creation result.
 * Refreshes are triggered by app resume, by the fragment being shown again, and by matching push
 * broadcasts received between onStart and onStop.
 */
package com.garvavo.ui.main.chat_messages.detail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mytelemed.android.R;
import com.garvavo.ApplicationHandler;
import com.garvavo.ApplicationLifecycleObserver;
import com.garvavo.config.Constants;
import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.data.model.ChatMessageModel;
import com.garvavo.data.model.ChatParticipantModel;
import com.garvavo.data.model.MyProfileModel;
import com.garvavo.data.remote.RestWebService;
import com.garvavo.ui.CommonFragmentInteractionInterface;
import com.garvavo.ui.main.MainFragmentInteractionInterface;
import com.garvavo.ui.main.messages.recipients.MessageRecipientsFragment;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.threeten.bp.ZonedDateTime;

/**
 * Registered with the app lifecycle observer under a fixed key from onCreate until onDestroy, so
 * onApplicationResume is called on this instance for as long as it exists.
 */
public class ChatMessageDetailFragment extends Fragment implements ApplicationHandler {

    private MainFragmentInteractionInterface mainFragmentInteractionInterface;
    private ListView listViewChatMessages;
    private TextView textViewChatParticipants;
    private EditText editTextChatMessage;
    private ImageButton buttonSendChatMessage;
    private ProgressBar progressBar;
    private ProgressBar sendProgress;
    private ProgressDialog restProgressDialog;
    /**
     * Messages of the current conversation, oldest first. A fetch replaces the whole list, a
     * participant change empties it, and a send with no conversation id appends to it.
     */
    private List<ChatMessageModel> chatMessages = new ArrayList<>();
    /**
     * Conversations passed in by the caller; read only when matching a newly chosen participant
     * set to an existing conversation id.
     */
    private List<ChatMessageModel> conversations = new ArrayList<>();
    /**
     * Flipped by tapping the participant header when not in create mode; controls whether all
     * names are listed.
     */
    private Boolean isChatParticipantsExpanded = false;
    /**
     * In create mode the loading spinner starts hidden and tapping the participant header opens
     * the picker instead of expanding the names.
     */
    private Boolean isCreateChat = false;
    /**
     * Mirrors the last onHiddenChanged value; while true, screen tracking and app-resume refreshes
     * are skipped.
     */
    private Boolean isFragmentHidden = false;
    /**
     * Sent with every new message. It is set to true when a conversationID argument is present,
     * and otherwise taken from the picker result.
     */
    private Boolean isGroupChat = false;
    /**
     * Null means no known conversation; refreshes then do nothing, and a sent message is shown by
     * appending a local copy.
     */
    private Long conversationID;
    /**
     * Recipients of new messages; an empty list blocks sending with an error dialog.
     */
    private List<ChatParticipantModel> selectedChatParticipants = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.d("MyGarvaVo", "*** Chat Message Detail Fragment Attached ***");

        // Check for parent activity to implement MainFragmentInteractionInterface (and thus create this fragment)
        // so we can have basic methods for interaction with the parent activity.
        if (context instanceof MainFragmentInteractionInterface) {
            // Kept until onDetach sets it to null; the tasks and refresh paths check for null
            // before using it.
            mainFragmentInteractionInterface = (MainFragmentInteractionInterface) context;
        }
        else {
            // Failing at attach stops the fragment from running without a host that offers
            // navigation, token refresh and logout.
            throw new RuntimeException(context.toString() + " must implement MainFragmentInteractionInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("MyGarvaVo", "*** Chat Message Detail Fragment Created ***");

        // Tells Android that this Fragment modifies the Action bar menu.
        setHasOptionsMenu(true);

        // Check for any initial data from a different fragment.
        Bundle args = getArguments();
        if (args != null) {
            // A conversationID argument marks the chat as a group chat, whatever its participant
            // count.
            if (args.containsKey("conversationID")) {
                conversationID = args.getLong("conversationID");
                isGroupChat = true;
            }

            if (args.containsKey("conversations")) {
                conversations = args.getParcelableArrayList("conversations");
            }

            if (args.containsKey("isCreateChat")) {
                isCreateChat = args.getBoolean("isCreateChat");
            }

            if (args.containsKey("selectedChatParticipants")) {
                selectedChatParticipants = args.getParcelableArrayList("selectedChatParticipants");
            }
        }

        // Add Fragment Result Listeners
        getParentFragmentManager().setFragmentResultListener("onChatParticipantsSelection", this, (requestKey, result) -> {
            // Every picker result resets the conversation state and may select a different
            // existing conversation; see setSelectedChatParticipants.
            setSelectedChatParticipants(result.getParcelableArrayList("chatParticipants"), result.getBoolean("isGroupChat"));
        });

        // Register to respond to changes in app focus.
        ApplicationLifecycleObserver.INSTANCE.registerObserver("ChatMessageDetailFragment", this);
        // Runs the resume logic once at creation, so a conversation id from the arguments starts
        // loading at once; the views may not exist yet, which is why the fetch task null-checks
        // progressBar.
        onApplicationResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("MyGarvaVo", "*** Chat Message Detail Fragment View Created ***");

        View view = inflater.inflate(R.layout.fragment_chat_message_detail, container, false);

        progressBar = view.findViewById(R.id.progressBar);
        // In create mode there is no conversation to load, so no spinner is shown.
        if (isCreateChat)
            progressBar.setVisibility(View.GONE);

        LinearLayout layoutChatParticipants = view.findViewById(R.id.layoutChatParticipants);
        textViewChatParticipants = view.findViewById(R.id.textViewChatParticipants);
        // Draws the collapsed header text; this also removes the current user from
        // selectedChatParticipants in place, through getOtherChatParticipants.
        toggleChatParticipants(selectedChatParticipants, false);
        layoutChatParticipants.setOnClickListener(v -> {
            // A new chat edits its participants in the picker; an existing chat only toggles
            // between the short text and the full name list.
            if (isCreateChat) {
                goToChatParticipants();
            }
            else {
                isChatParticipantsExpanded = !isChatParticipantsExpanded;
                toggleChatParticipants(selectedChatParticipants, isChatParticipantsExpanded);
            }
        });

        // Init Chat Messages ListView
        listViewChatMessages = view.findViewById(R.id.listViewChatMessages);

        // Init Chat Input Button
        editTextChatMessage = view.findViewById(R.id.editTextChatMessage);
        buttonSendChatMessage = view.findViewById(R.id.buttonSendChatMessage);
        sendProgress = view.findViewById(R.id.send_progress);
        // The checks run in order: no participants, then more than 1000 characters, then empty
        // text. Only a message of 1 to 1000 characters starts a send.
        buttonSendChatMessage.setOnClickListener(v -> {
            String message = editTextChatMessage.getText().toString();
            if (selectedChatParticipants.isEmpty()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle("Send Chat Message Error");
                alertDialog.setMessage("Please select at least one participant for the message.");
                alertDialog.setPositiveButton(getString(R.string.button_ok), null);
                alertDialog.show();
            }
            else if (message.length() > 1000) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle("Send Chat Message Error");
                alertDialog.setMessage("Message cannot exceed 1000 characters.");
                alertDialog.setPositiveButton(getString(R.string.button_ok), null);
                alertDialog.show();
            }
            else if (message.length() > 0) {
                // Made unclickable until CreateChatMessageTask.onPostExecute sets it clickable
                // again, so one tap sends one message.
                buttonSendChatMessage.setClickable(false);
                // The parameters are positional: the message text first, then the group flag.
                // doInBackground casts them in that order.
                new CreateChatMessageTask(mainFragmentInteractionInterface, selectedChatParticipants).execute(message, isGroupChat);
            }
            else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle("Send Chat Message Error");
                alertDialog.setMessage("Please enter your message.");
                alertDialog.setPositiveButton(getString(R.string.button_ok), null);
                alertDialog.show();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        // The notification receiver is registered here and unregistered in onStop, so push
        // refreshes only happen while the fragment is started.
        super.onStart();

        Log.d("MyGarvaVo", "*** Chat Message Detail Fragment Started ***");

        // Register the broadcast receiver for chat message notifications
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(firebaseNotificationReceiver, new IntentFilter("ChatMessageFirebaseNotification"));
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("MyGarvaVo", "*** Chat Message Detail Fragment Resumed ***");

        // Screen views are tracked only when the fragment is visible, since hidden fragments still
        // receive onResume.
        if (!isFragmentHidden)
            mainFragmentInteractionInterface.trackScreenView("ChatMessageDetailFragment");
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d("MyGarvaVo", "*** Chat Message Detail Fragment Paused ***");

        // Dismiss Rest Progress Dialog (if present)
        if (restProgressDialog != null)
            restProgressDialog.cancel();
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.d("MyGarvaVo", "*** Chat Message Detail Fragment Stopped ***");

        // Dismiss Rest Progress Dialog (if present)
        if (restProgressDialog != null)
            restProgressDialog.cancel();

        // Pairs with the registration in onStart; LocalBroadcastManager keys receivers by
        // instance, so the same final field must be used for both calls.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(firebaseNotificationReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d("MyGarvaVo", "*** Chat Message Detail Fragment View Destroyed ***");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("MyGarvaVo", "*** Chat Message Detail Fragment Destroyed ***");

        // Make the ApplicationLifecycleObserver stop calling this fragment.
        ApplicationLifecycleObserver.INSTANCE.unregisterObserver("ChatMessageDetailFragment");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Log.d("MyGarvaVo", "*** Chat Message Detail Fragment Detached ***");

        // Reset the global variable.
        mainFragmentInteractionInterface = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items that the activity or other fragments added, so this screen shows an empty
        // options menu.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        Log.d("MyGarvaVo", "*** Chat Message Detail Fragment " + (hidden ? "Hidden" : "Shown") + " ***");
        isFragmentHidden = hidden;
        // Becoming visible again triggers a reload; refreshChatMessages ignores a null id, so a
        // chat that does not exist yet does nothing here.
        if (!hidden)
            refreshChatMessages(conversationID);
    }

    @Override
    public void onApplicationPause() {/* Override not utilized */}

    @Override
    public void onApplicationResume() {
        // Called by the lifecycle observer when the app returns to the foreground, and once
        // directly from onCreate.
        if (!isFragmentHidden && conversationID != null)
            refreshChatMessages(conversationID);
    }

    /**
     * Removes every entry whose id equals the current user's id from the given list in place and
     * returns that same list. Callers that pass selectedChatParticipants therefore drop the
     * current user from the field itself.
     */
    private List<ChatParticipantModel> getOtherChatParticipants(List<ChatParticipantModel> chatParticipants) {
        Iterator<ChatParticipantModel> iter = chatParticipants.iterator();
        while (iter.hasNext()) {
            if (iter.next().getId() == MyProfileModel.getInstance().getId()) {
                iter.remove();
            }
        }

        return chatParticipants;
    }

    /**
     * Opens the participant picker with the current selection; the chosen participants come back
     * through the "onChatParticipantsSelection" result listener set in onCreate.
     */
    protected void goToChatParticipants() {

        Bundle messageRecipientsFragmentArgs = new Bundle();
        Fragment messageRecipientsFragment = new MessageRecipientsFragment();

        messageRecipientsFragmentArgs.putString("messageRecipientType", "Chat");

        if (selectedChatParticipants != null)
            messageRecipientsFragmentArgs.putParcelableArrayList("selectedMessageRecipients", (ArrayList<? extends Parcelable>) selectedChatParticipants);

        messageRecipientsFragment.setArguments(messageRecipientsFragmentArgs);

        if (mainFragmentInteractionInterface != null)
            mainFragmentInteractionInterface.addFragment(messageRecipientsFragment, getString(R.string.toolbar_title_chat_participants));
    }

    private void refreshChatMessages(Long conversationID) {
        // A missing id, a detached fragment or a missing host makes this a no-op, so it is safe to
        // call from receivers and delayed callbacks.
        if (conversationID != null && isAdded() && mainFragmentInteractionInterface != null) {
            // Each call starts its own task. Overlapping fetches can run, and only a task whose id
            // still matches the current conversation stores its messages.
            FetchChatMessagesTask fetchChatMessagesTask = new FetchChatMessagesTask(mainFragmentInteractionInterface, conversationID);
            fetchChatMessagesTask.execute();
        }
    }

    // This is triggered when we receive a push notification with chat data.
    // The currently viewed conversation is refreshed when the notification carries its chat conversation id.
    private final BroadcastReceiver firebaseNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MyGarvaVo", "*** Chat Message Detail Fragment Received Firebase Notification ***");
            // An intent without the extra yields 0. Only a broadcast for the conversation on
            // screen triggers a reload.
            if (conversationID != null && conversationID == intent.getLongExtra("chatConversationId", 0))
                refreshChatMessages(conversationID);
        }
    };

    private void setChatMessages(List<ChatMessageModel> chatMessages) {
        // Tasks can finish after the fragment is removed, when the list view must not be touched.
        if (!isAdded())
            return;

        // A new adapter is built on every update instead of changing the old one, so the list
        // always shows exactly the given messages.
        ChatMessageAdapter chatMessagesAdapter = new ChatMessageAdapter(getActivity(), chatMessages);
        listViewChatMessages.setAdapter(chatMessagesAdapter);
    }

    private void setSelectedChatParticipants(List<ChatParticipantModel> chatParticipants, boolean isGroupChat) {
        // The old conversation is dropped before matching, so an unmatched participant set leaves
        // an empty list and no id; the next send then appends locally.
        this.chatMessages = new ArrayList<>();
        this.conversationID = null;
        this.isGroupChat = isGroupChat;

        setChatMessages(this.chatMessages);
        // The header is updated from the new list before it is stored, and this also strips the
        // current user from that list.
        toggleChatParticipants(chatParticipants, false);

        if (chatParticipants != null && !chatParticipants.isEmpty()) {
            this.selectedChatParticipants = chatParticipants;

            if (this.selectedChatParticipants.size() == 1 || isGroupChat) {
                // The array holds the chosen ids plus the current user's id, sorted. For example,
                // chosen ids 7 and 3 with current user 5 give [7, 3, 5], sorted to [3, 5, 7].
                long[] participantIdsArray = new long[this.selectedChatParticipants.size() + 1];
                for (int i = 0; i < this.selectedChatParticipants.size(); i++) {
                    participantIdsArray[i] = this.selectedChatParticipants.get(i).getId();
                }
                participantIdsArray[participantIdsArray.length - 1] = MyProfileModel.getInstance().getId();

                Arrays.sort(participantIdsArray);
                for (ChatMessageModel conversation : conversations) {
                    // The first known conversation whose participants match the sorted ids
                    // supplies the conversation id; if none matches, the id stays null.
                    if (conversation.equalsParticipants(participantIdsArray)) {
                        this.conversationID = conversation.getId();
                        refreshChatMessages(this.conversationID);
                        if (mainFragmentInteractionInterface != null) {
                            // The title is set on the main thread 25 ms later, after this result
                            // callback returns.
                            new Handler().postDelayed(() -> {
                                mainFragmentInteractionInterface.setAppBarTitle(getString(R.string.toolbar_title_chat_message_detail));
                            }, 25);
                        }
                        break;
                    }
                }
            }
        }
        else
            this.selectedChatParticipants = new ArrayList<>();
    }

    /**
     * Builds the header text from the participants other than the current user. The list passed in
     * has the current user removed from it as a side effect.
     */
    private void toggleChatParticipants(List<ChatParticipantModel> allChatParticipants, boolean isExpanded) {
        String chatParticipantsText = "";
        if (allChatParticipants != null && !allChatParticipants.isEmpty()) {

            // Get all of the other participants (not the current user).
            List<ChatParticipantModel> chatParticipants = getOtherChatParticipants(allChatParticipants);
            int numParticipants = chatParticipants.size();

            // If the current user is the only participant, the header is left blank.
            if (numParticipants == 0) {
                this.textViewChatParticipants.setText(chatParticipantsText);
                return;
            }

            // The full list, one formatted name per line, is used only when expanded with at least
            // two others; a single participant always shows the short form.
            if (isExpanded && numParticipants > 1) {
                List<String> names = new ArrayList<>();
                for (ChatParticipantModel participant : chatParticipants)
                    names.add(participant.getFormattedNameLNF());

                chatParticipantsText = TextUtils.join("\n", names);
            }
            else {
                ChatParticipantModel firstRecipient = chatParticipants.get(0);
                ChatParticipantModel secondRecipient = null;

                if (numParticipants > 1)
                    secondRecipient = chatParticipants.get(1);

                // Short forms: one name shows the formatted name, two show "Last & Last", and more
                // show the first two surnames plus a count. For example, five others give "Adams,
                // Brown & 3 more...".
                switch (numParticipants) {
                    case 2:
                        if (secondRecipient != null)
                            chatParticipantsText = firstRecipient.getLastName() + " & " + secondRecipient.getLastName();
                        break;

                    case 1:
                        chatParticipantsText = firstRecipient.getFormattedNameLNF();
                        break;

                    default:
                        if (secondRecipient != null)
                            chatParticipantsText = firstRecipient.getLastName() + ", " + secondRecipient.getLastName() + " & " + (numParticipants - 2) + " more...";
                        break;
                }
            }

            this.textViewChatParticipants.setText(chatParticipantsText);
        }
        else {
            this.textViewChatParticipants.setText(chatParticipantsText);
        }
    }

    //**********************************************************************************************
    // ASYNC TASK CLASSES *
    //**********************************************************************************************

    private class FetchChatMessagesTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * A new service per task; it keeps the status of its last request, which onPostExecute
         * reads to detect an unauthorized result.
         */
        private final RestWebService restWebService = new RestWebService();
        private final AuthenticationModel authenticationModel = AuthenticationModel.getInstance();

        private final CommonFragmentInteractionInterface fragmentInteractionInterface;
        /**
         * The task's own id, compared with the fragment's field after parsing to discard results
         * for a conversation that is no longer shown.
         */
        private final Long conversationID;

        private FetchChatMessagesTask(CommonFragmentInteractionInterface fragmentInteractionInterface, long conversationID) {
            this.fragmentInteractionInterface = fragmentInteractionInterface;
            this.conversationID = conversationID;
        }

        @Override
        protected void onPreExecute() {
            // The spinner appears only for a first load, so refreshing a conversation already on
            // screen does not hide it behind the spinner.
            if (progressBar != null && chatMessages.isEmpty()) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String responseString;

            // An id of 0 is treated like no conversation and counts as a failure.
            if (this.conversationID == null || this.conversationID == 0)
                return false;

            try {
                // Locale.US keeps the number in the URL written with ASCII digits.
                String chatMsgsURL = String.format(Locale.US, "%s/ChatMessages?chatMsgID=%d", Constants.API_BASE_URL, this.conversationID);

                responseString = this.restWebService.makeRequest(chatMsgsURL, "GET", this.authenticationModel.getAccessToken(), null);
                // On an unauthorized response, tokens are refreshed and the request retried once.
                // If the refresh fails, the unauthorized status remains and onPostExecute logs the
                // user out.
                if (this.restWebService.isUnauthorized()) {
                    if (this.fragmentInteractionInterface != null && this.fragmentInteractionInterface.refreshTokens() && this.authenticationModel.hasAccessToken()) {
                        responseString = this.restWebService.makeRequest(chatMsgsURL, "GET", this.authenticationModel.getAccessToken(), null);
                    }
                }

                // Only HTTP 200 counts as success; any other status leaves the stored messages as
                // they were.
                if (!this.restWebService.isSuccessful(HttpURLConnection.HTTP_OK)) {
                    return false;
                }

                JSONArray jsonResponseArray = new JSONArray(responseString);

                // The list is filled here and then replaces the field, unless the conversation
                // changed meanwhile. A failure before that leaves the previous messages in place
                // for onPostExecute.
                List<ChatMessageModel> fetchedChatMessages = new ArrayList<>();
                if (jsonResponseArray.length() > 0) {
                    for (int i = 0; i < jsonResponseArray.length(); i++) {
                        fetchedChatMessages.add(new ChatMessageModel(jsonResponseArray.getJSONObject(i)));
                    }

                    // Sorted by local send time, ascending, so the list reads oldest to newest.
                    Collections.sort(fetchedChatMessages, (msg1, msg2) -> msg1.getTimeSent_LCL().compareTo(msg2.getTimeSent_LCL()));
                }
                if (this.conversationID.equals(ChatMessageDetailFragment.this.conversationID))
                    chatMessages = fetchedChatMessages;
            }
            catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The progress indicators are reset before the isAdded check, so they are cleared even
            // when the fragment has gone.
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            if (restProgressDialog != null)
                restProgressDialog.dismiss();
            if (sendProgress.getVisibility() == View.VISIBLE) {
                sendProgress.setVisibility(View.GONE);
                buttonSendChatMessage.setVisibility(View.VISIBLE);
            }

            // Detached: stop here. Unauthorized: log out. Other failure: show a dialog. After a
            // logout or error dialog, the code below still runs and shows whatever chatMessages
            // already holds.
            if (!isAdded() || fragmentInteractionInterface == null)
                return;
            else if (this.restWebService.isUnauthorized())
                this.fragmentInteractionInterface.logOutUnauthorized();
            else if (!success) {
                if (sendProgress.getVisibility() == View.VISIBLE) {
                    sendProgress.setVisibility(View.GONE);
                    buttonSendChatMessage.setVisibility(View.VISIBLE);
                }

                // This is the task's own id field, which shadows the fragment's; the error dialog
                // appears only for a positive id.
                if (conversationID > 0) {
                    android.app.AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle("Chat Messages Error");
                    alertDialog.setMessage(getString(R.string.error_message_api_failure));
                    alertDialog.setPositiveButton(getString(R.string.button_ok), null);
                    alertDialog.show();
                }
            }

            // Check to see if the Chat Participants have been selected before refreshing the chat messages screen.
            // The Chat Participants can be selected if the user is creating a new chat or looking at an existing chat.
            if (selectedChatParticipants.isEmpty() && !chatMessages.isEmpty()) {
                // The participants come from the first, oldest message of the fetched list.
                selectedChatParticipants = chatMessages.get(0).getChatParticipants();
                toggleChatParticipants(selectedChatParticipants, false);
            }

            setChatMessages(chatMessages);
        }
    }

    private class CreateChatMessageTask extends AsyncTask<Object, Void, Boolean> {

        private final RestWebService restWebService = new RestWebService();
        private final AuthenticationModel authenticationModel = AuthenticationModel.getInstance();

        private final CommonFragmentInteractionInterface fragmentInteractionInterface;
        private final List<ChatParticipantModel> chatParticipants;
        /**
         * Set in doInBackground and read again in onPostExecute to build the local copy of the
         * sent message.
         */
        private String chatMessage;

        private CreateChatMessageTask(CommonFragmentInteractionInterface fragmentInteractionInterface, List<ChatParticipantModel> chatParticipants) {
            this.fragmentInteractionInterface = fragmentInteractionInterface;
            this.chatParticipants = chatParticipants;
        }

        @Override
        protected void onPreExecute() {

            // Dismiss Rest Progress Dialog (if present).
            if (restProgressDialog != null)
                restProgressDialog.dismiss();

            // The send button is swapped for a spinner while the request runs; each branch of
            // onPostExecute, or the follow-up fetch, swaps them back.
            sendProgress.setVisibility(View.VISIBLE);
            buttonSendChatMessage.setVisibility(View.GONE);

            // Hides the soft keyboard from whatever view has focus, so the list is visible while
            // sending.
            InputMethodManager inputManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null && requireActivity().getCurrentFocus() != null)
                inputManager.hideSoftInputFromWindow(requireActivity().getCurrentFocus().getWindowToken(), 0);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // The positions must match the execute call in the send button listener: the message
            // text first, then the group flag.
            this.chatMessage = (String) params[0];
            final boolean isGroupChat = (boolean) params[1];

            try {
                String createChatMessageURL = String.format("%s/NewChatMsg", Constants.API_BASE_URL);

                JSONObject createChatMessageObj = new JSONObject();

                JSONArray participantsArray = new JSONArray();
                // Only participant ids are sent; a null or empty list sends an empty array.
                if (this.chatParticipants != null && !this.chatParticipants.isEmpty())
                    for (ChatParticipantModel chatParticipant : this.chatParticipants)
                        participantsArray.put(chatParticipant.getId());

                createChatMessageObj.put("Participants", participantsArray);
                createChatMessageObj.put("IsGroupChat", isGroupChat);
                createChatMessageObj.put("Text", this.chatMessage);

                Log.d("MyGarvaVo", "*** Create Chat Message JSON: " + createChatMessageObj.toString() + " ***");

                // The response body is not used; only the status code stored in the service
                // matters.
                this.restWebService.makeRequest(createChatMessageURL, "POST", this.authenticationModel.getAccessToken(), createChatMessageObj);
                if (this.restWebService.isUnauthorized()) {
                    if (this.fragmentInteractionInterface != null && this.fragmentInteractionInterface.refreshTokens() && this.authenticationModel.hasAccessToken()) {
                        this.restWebService.makeRequest(createChatMessageURL, "POST", this.authenticationModel.getAccessToken(), createChatMessageObj);
                    }
                }

                // Success here means HTTP 204 exactly; any other status, including 200, is
                // reported as a send failure.
                return this.restWebService.isSuccessful(HttpURLConnection.HTTP_NO_CONTENT);
            }
            catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // Set clickable to true, if button was disabled.
            buttonSendChatMessage.setClickable(true);

            // Every non-success branch restores the send button and hides its spinner itself,
            // because no fetch follows that would do it.
            if (!isAdded() || fragmentInteractionInterface == null) {

                // Dismiss Rest Progress Dialog (if present).
                if (restProgressDialog != null)
                    restProgressDialog.dismiss();

                sendProgress.setVisibility(View.GONE);
                buttonSendChatMessage.setVisibility(View.VISIBLE);
                return;
            }
            else if (this.restWebService.isUnauthorized()) {

                // Dismiss Rest Progress Dialog (if present).
                if (restProgressDialog != null)
                    restProgressDialog.dismiss();

                sendProgress.setVisibility(View.GONE);
                buttonSendChatMessage.setVisibility(View.VISIBLE);

                this.fragmentInteractionInterface.logOutUnauthorized();
            }
            else if (!success) {
                // Dismiss Rest Progress Dialog (if present).
                if (restProgressDialog != null)
                    restProgressDialog.dismiss();

                sendProgress.setVisibility(View.GONE);
                buttonSendChatMessage.setVisibility(View.VISIBLE);

                android.app.AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle("Send Chat Message Error");
                alertDialog.setMessage("There was a problem sending your chat message. Please try again.");
                alertDialog.setPositiveButton(getString(R.string.button_ok), null);
                alertDialog.show();
            }
            else {
                Bundle result = new Bundle();

                // With a known conversation the server copy is fetched again. The send spinner
                // stays visible until that fetch's onPostExecute hides it and shows the button.
                if (conversationID != null) {
                    refreshChatMessages(conversationID);
                    result.putLong("conversationID", conversationID);
                }
                else {
                    // Dismiss Rest Progress Dialog (if present).
                    if (restProgressDialog != null)
                        restProgressDialog.dismiss();

                    sendProgress.setVisibility(View.GONE);
                    buttonSendChatMessage.setVisibility(View.VISIBLE);

                    // No conversation to refresh yet, so add the sent message to the list locally.
                    Long timeSent = System.currentTimeMillis() / 1000L;
                    // The local message's time value is in whole seconds; for example, 12,345 ms
                    // gives 12.
                    ZonedDateTime currentDateTime = ZonedDateTime.now();
                    // A message built locally from the sent text, the recipients and the current
                    // user's id stands in for the server copy until the conversation can be
                    // fetched.
                    ChatMessageModel recentlyCreatedChatMessage = new ChatMessageModel(
                        timeSent,
                        chatParticipants,
                        MyProfileModel.getInstance().getId(),
                        chatMessage != null ? chatMessage : "",
                        currentDateTime.toLocalDateTime(),
                        currentDateTime,
                        false
                    );

                    // Appended at the end, which keeps the oldest-first order of the list.
                    chatMessages.add(recentlyCreatedChatMessage);
                    setChatMessages(chatMessages);
                }

                editTextChatMessage.setText("");
                editTextChatMessage.clearFocus();

                // Tells listeners on the activity's fragment manager that a message was created;
                // the bundle holds "conversationID" only when one was known.
                requireActivity().getSupportFragmentManager().setFragmentResult("onChatMessageCreation", result);
            }
        }
    }
}
