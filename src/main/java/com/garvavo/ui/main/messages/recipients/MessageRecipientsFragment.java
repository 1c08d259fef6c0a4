/*
 * Shows the recipients for one message type and returns the user's choice to the previous screen
 * as a fragment result. The type is read from the arguments and is "Chat", "Create", "Escalate" or
 * "Redirect". The list comes from the arguments, or for Chat and Create it is fetched in the
 * background through onApplicationResume, which runs on creation and again on each app resume. The
 * Save path sends the adapter's selection and pops this screen. The Send path sends only the first
 * selected recipient with the on-call slot and stays on screen.
 */
package com.garvavo.ui.main.messages.recipients;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.mytelemed.android.R;
import com.garvavo.ApplicationHandler;
import com.garvavo.ApplicationLifecycleObserver;
import com.garvavo.config.Constants;
import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.data.model.ChatParticipantModel;
import com.garvavo.data.model.RecipientInterface;
import com.garvavo.data.remote.RestWebService;
import com.garvavo.ui.CommonFragmentInteractionInterface;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;

public class MessageRecipientsFragment extends AbstractMessageRecipientsFragment implements ApplicationHandler {
    /**
     * Set in the constructor and kept up to date by onHiddenChanged. A hidden fragment skips
     * screen tracking and network fetches.
     */
    private Boolean isFragmentHidden;
    /**
     * True when the recipients arrived in the arguments. In that case onApplicationResume never
     * fetches, and onCreateView shows the list straight away.
     */
    private Boolean didReceiveMessageRecipientsFromBundle;
    private String messageRecipientType;

    public MessageRecipientsFragment() {
        isFragmentHidden = false;
        didReceiveMessageRecipientsFromBundle = false;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        Log.d("MyGarvaVo", "*** Message Recipients Fragment Attached ***");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MyGarvaVo", "*** Message Recipients Fragment Created ***");

        Bundle arguments = getArguments();

        if (arguments != null) {
            messageRecipientType = arguments.getString("messageRecipientType");

            // A supplied recipients list takes precedence. selectedAccount is read only when no
            // list was given, since only a fetch needs it.
            if (arguments.containsKey("messageRecipients")) {
                messageRecipients = arguments.getParcelableArrayList("messageRecipients");
                didReceiveMessageRecipientsFromBundle = true;
            }
            else if (arguments.containsKey("selectedAccount")) {
                selectedAccount = arguments.getParcelable("selectedAccount");
            }

            if (arguments.containsKey("selectedMessageRecipients")) {
                selectedMessageRecipients = arguments.getParcelableArrayList("selectedMessageRecipients");
            }
        }

        // Without a type this screen cannot decide what to show, so it pops itself and never
        // registers for lifecycle events.
        if (messageRecipientType == null) {
            Log.d("MyGarvaVo", "*** Message Recipient Type Not Found ***");

            if (mainFragmentInteractionInterface != null) {
                mainFragmentInteractionInterface.popFragment();
            }
        } else {
            // Registered under a fixed key that onDestroy removes. The direct onApplicationResume
            // call triggers the first load now instead of waiting for the next app resume.
            ApplicationLifecycleObserver.INSTANCE.registerObserver("MessageRecipientsFragment", this);
            onApplicationResume();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("MyGarvaVo", "*** Message Recipients Fragment View Created ***");

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Chat changes only the empty-state text. Escalate and Redirect switch to single choice,
        // which also decides whether onCreateOptionsMenu offers Send or Save.
        if (messageRecipientType.equals("Chat")) {
            textViewNoMessageRecipients.setText(getString(R.string.message_recipients_text_no_chat_participants));
        } else if (messageRecipientType.equals("Escalate") || messageRecipientType.equals("Redirect")) {
            listViewMessageRecipients.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        // A list from the arguments needs no fetch, so it is bound now and the progress bar
        // hidden. The scroll is posted so that it runs after the list has been laid out.
        if (didReceiveMessageRecipientsFromBundle) {
            setMessageRecipients(messageRecipients);

            if (view != null) {
                view.post(this::scrollToFirstSelectedMessageRecipient);
            }

            progressBar.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("MyGarvaVo", "*** Message Recipients Fragment Started ***");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MyGarvaVo", "*** Message Recipients Fragment Resumed ***");

        // Only a visible fragment records a screen view.
        if (!isFragmentHidden) {
            mainFragmentInteractionInterface.trackScreenView("MessageRecipientsFragment");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("MyGarvaVo", "*** Message Recipients Fragment Paused ***");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("MyGarvaVo", "*** Message Recipients Fragment Stopped ***");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("MyGarvaVo", "*** Message Recipients Fragment View Destroyed ***");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("MyGarvaVo", "*** Message Recipients Fragment Destroyed ***");

        // Matches the registration made in onCreate so that callbacks stop after destruction.
        ApplicationLifecycleObserver.INSTANCE.unregisterObserver("MessageRecipientsFragment");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("MyGarvaVo", "*** Message Recipients Fragment Detached ***");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        // Escalate and Redirect get Send. Other types get Save, but only when the list is in
        // multiple-choice mode.
        if (messageRecipientType.equals("Escalate") || messageRecipientType.equals("Redirect")) {
            menuInflater.inflate(R.menu.send, menu);
        }
        else if (listViewMessageRecipients.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            menuInflater.inflate(R.menu.save, menu);
        }

        if (messageRecipientType.equals("Chat")) {
            search.setHint(getString(R.string.message_recipients_searchview_chat_participants_hint));
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        Log.d("MyGarvaVo", "*** Message Recipients Fragment " + (hidden ? "Hidden" : "Shown") + " ***");

        isFragmentHidden = hidden;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        // Options items reach every fragment with a menu. Only the fragment currently in
        // frame_layout handles them, and others return false so the item stays unhandled.
        if (!equals(getParentFragmentManager().findFragmentById(R.id.frame_layout))) {
            return false;
        }

        Bundle bundle = new Bundle();

        if (menuItem.getItemId() == R.id.action_save) {
            // Hides the keyboard left open by the search field before this screen goes away.
            InputMethodManager inputMethodManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            if ((inputMethodManager != null) && (requireActivity().getCurrentFocus() != null)) {
                inputMethodManager.hideSoftInputFromWindow(requireActivity().getCurrentFocus().getWindowToken(), 0);
            }

            if (messageRecipientAdapter != null && mainFragmentInteractionInterface != null) {
                // Takes the adapter's own selection list, the same object that toggleChecked
                // changes.
                selectedMessageRecipients = messageRecipientAdapter.getSelectedItems();
                Log.d("TAG_SELECTED", "onOptionsItemSelected: AGAIN --- " + selectedMessageRecipients.size());
                for (RecipientInterface selectedMessageRecipient: selectedMessageRecipients){
                    Log.d("TAG_SELECTED", "onOptionsItemSelected: " + selectedMessageRecipient.getLastName());
                }

                if ((messageRecipientType.equals("Chat"))) {
                    ArrayList<ChatParticipantModel> chatParticipants = new ArrayList<>();

                    for (RecipientInterface recipient: selectedMessageRecipients) {
                        // The cast relies on every Chat recipient being a ChatParticipantModel,
                        // which is what FetchChatParticipantsTask builds.
                        chatParticipants.add((ChatParticipantModel) recipient);
                    }

                    // With two or more participants the user is asked about a group chat. Yes
                    // sends the result with isGroupChat set and pops, while No only closes the
                    // dialog and nothing is sent. With zero or one participant the result goes out
                    // without the flag.
                    if (chatParticipants.size() > 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        builder.setTitle("New Secure Chat Message");
                        builder.setMessage("Would you like to start a Group Chat?");

                        builder.setPositiveButton("Yes", (dialog, id) -> {
                            bundle.putBoolean("isGroupChat", true);
                            bundle.putParcelableArrayList("chatParticipants", chatParticipants);

                            getParentFragmentManager().setFragmentResult("onChatParticipantsSelection", bundle);

                            mainFragmentInteractionInterface.popFragment();
                        });

                        builder.setNegativeButton("No", (dialog, id) -> dialog.dismiss());

                        builder.show();
                    } else {
                        bundle.putParcelableArrayList("chatParticipants", chatParticipants);

                        getParentFragmentManager().setFragmentResult("onChatParticipantsSelection", bundle);

                        mainFragmentInteractionInterface.popFragment();
                    }
                } else {
                    // The cast needs the selection list to be an ArrayList at runtime.
                    bundle.putParcelableArrayList("messageRecipients", (ArrayList<? extends Parcelable>) selectedMessageRecipients);

                    getParentFragmentManager().setFragmentResult("onMessageRecipientsSelection", bundle);

                    mainFragmentInteractionInterface.popFragment();
                }
            }

            return true;
        } else if (menuItem.getItemId() == R.id.action_send) {

            // Send reads the selection field as last assigned here or from the arguments, not the
            // adapter. Only the first recipient is sent, and this screen is not popped.
            if (selectedMessageRecipients.isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle("Redirect Message Error");
                builder.setMessage("Please select a recipient for the message.");

                builder.setPositiveButton(getString(R.string.button_ok), null);

                builder.show();
            } else {
                bundle.putParcelable("messageRecipient", selectedMessageRecipients.get(0));
                bundle.putParcelable("onCallSlot", selectedOnCallSlot);

                getParentFragmentManager().setFragmentResult("onMessageRecipientsSelection", bundle);
            }
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onApplicationPause() {
        // Method not to be implemented.
    }

    @Override
    public void onApplicationResume() {
        // Fetches only while visible and only when no list came from the arguments. Escalate and
        // Redirect never fetch here.
        if (!isFragmentHidden && !didReceiveMessageRecipientsFromBundle ) {
            switch (messageRecipientType) {
                case "Chat":
                    new FetchChatParticipantsTask(mainFragmentInteractionInterface).execute();
                    break;
                case "Create":
                    new FetchMessageRecipientsTask(mainFragmentInteractionInterface, this.selectedAccount).execute();
                    break;
            }

        }
    }

    /**
     * A non-static inner task, so it reads and writes this fragment's fields and views directly.
     */
    @SuppressLint("StaticFieldLeak")
    private class FetchChatParticipantsTask extends AsyncTask<Void, Void, Boolean> {
        @NonNull
        private final RestWebService restWebService;
        @NonNull
        private final AuthenticationModel authenticationModel;
        private final CommonFragmentInteractionInterface fragmentInteractionInterface;

        private FetchChatParticipantsTask(CommonFragmentInteractionInterface fragmentInteractionInterface) {
            this.restWebService = new RestWebService();
            this.authenticationModel = AuthenticationModel.getInstance();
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
                String URL = String.format("%s/ChatParticipants", Constants.API_BASE_URL);
                // On a 401 the token is refreshed and the request retried once, but only if the
                // refresh succeeds and a token is then present.
                String response = restWebService.makeRequest(URL, "GET", authenticationModel.getAccessToken(), null);

                if (restWebService.isUnauthorized()) {
                    if ((fragmentInteractionInterface != null) && fragmentInteractionInterface.refreshTokens()) {
                        if (authenticationModel.hasAccessToken()) {
                            response = restWebService.makeRequest(URL, "GET", authenticationModel.getAccessToken(), null);
                        }
                    }
                }

                // Only HTTP 200 counts as success. The list is rebuilt on the background thread
                // and sorted with String.compareTo, which is case-sensitive, so "Zoe" sorts before
                // "adam".
                if (restWebService.isSuccessful(HttpURLConnection.HTTP_OK)) {
                    JSONArray jsonArray = new JSONArray(response);

                    messageRecipients = new ArrayList<>();

                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            messageRecipients.add(new ChatParticipantModel(jsonArray.getJSONObject(i)));
                        }

                        Collections.sort(messageRecipients, (messageRecipient1, messageRecipient2) -> messageRecipient1.getName().compareTo(messageRecipient2.getName()));
                    }

                    return true;
                }
            } catch (Exception exception) {
                // Any network or JSON failure ends as a false result.
                exception.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            // Runs only while the fragment is attached. If the request is still unauthorized after
            // the retry, the user is logged out; any other failure shows a dialog. Either way the
            // current list is bound afterwards, which after a failure is whatever it held before.
            if (isAdded() && (fragmentInteractionInterface != null)) {
                if (restWebService.isUnauthorized()) {
                    fragmentInteractionInterface.logOutUnauthorized();
                } else if (!success) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setTitle("Chat Participants Error");
                    builder.setMessage(getString(R.string.error_message_api_failure));

                    builder.setPositiveButton(getString(R.string.button_ok), null);

                    builder.show();
                }

                setMessageRecipients(messageRecipients);
            }
        }
    }
}
