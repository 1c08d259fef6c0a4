/*
 * Base fragment for picking message recipients from a searchable list; the host activity must
 * implement MainFragmentInteractionInterface, or onAttach throws. FetchMessageRecipientsTask loads
 * the recipients for one account, sorts them by name and passes them to setMessageRecipients.
 * setMessageRecipients builds the adapter, reapplies any search text, shows the empty-state text,
 * and drops selected recipients that are not in the new list. Each tap toggles an item through the
 * adapter and copies the adapter's selection into selectedMessageRecipients before calling
 * onSelectMessageRecipient, which subclasses can override. scrollToFirstSelectedMessageRecipient
 * should be called only after the adapter exists, because it reads from it.
 */
package com.garvavo.ui.main.messages.recipients;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.mytelemed.android.R;
import com.garvavo.config.Constants;
import com.garvavo.data.model.AccountInterface;
import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.data.model.MessageRecipientModel;
import com.garvavo.data.model.OnCallSlotModel;
import com.garvavo.data.model.RecipientInterface;
import com.garvavo.data.remote.RestWebService;
import com.garvavo.ui.CommonFragmentInteractionInterface;
import com.garvavo.ui.main.MainFragmentInteractionInterface;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Abstract Message Recipients Fragment for Create Message and Forward Message
 * <p>
 * Displays a list of message recipients to create a new message to.
 */
public abstract class AbstractMessageRecipientsFragment extends Fragment {

    // Fields
    protected List<RecipientInterface> messageRecipients = new ArrayList<>();
    /**
     * Replaced with the adapter's selection on every tap, so code should not hold on to an earlier
     * reference to this list.
     */
    protected List<RecipientInterface> selectedMessageRecipients = new ArrayList<>();
    protected AccountInterface selectedAccount;
    /**
     * Read from the arguments in onCreate; it stays null when no arguments were supplied.
     */
    protected OnCallSlotModel selectedOnCallSlot;

    // Dependencies
    protected MainFragmentInteractionInterface mainFragmentInteractionInterface;

    // UI Elements
    private RelativeLayout layoutMessageRecipients;
    protected ListView listViewMessageRecipients;
    protected TextView textViewNoMessageRecipients;
    protected ProgressBar progressBar;
    protected MessageRecipientAdapter messageRecipientAdapter;
    protected EditText search;

    /**
     * Lifecycle Events
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("MyGarvaVo", "*** Abstract Message Recipients Fragment Attached ***");

        // Fails fast with a RuntimeException when the host activity does not implement the
        // interface, since later callbacks rely on it.
        if (context instanceof MainFragmentInteractionInterface) {
            mainFragmentInteractionInterface = (MainFragmentInteractionInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement MainFragmentInteractionInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MyGarvaVo", "*** Abstract Message Recipients Fragment Created ***");

        Bundle bundle = getArguments();
        if (bundle != null) {
            selectedOnCallSlot = bundle.getParcelable("selectedOnCallSlot");
        }

        // Lets this fragment receive toolbar menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("MyGarvaVo", "*** Abstract Message Recipients Fragment View Created ***");
        View view = inflater.inflate(R.layout.fragment_message_recipients, container, false);

        layoutMessageRecipients = view.findViewById(R.id.layoutMessageRecipients);
        listViewMessageRecipients = view.findViewById(R.id.listViewMessageRecipients);
        progressBar = view.findViewById(R.id.progressBar);
        textViewNoMessageRecipients = view.findViewById(R.id.textViewNoMessageRecipients);
        search = view.findViewById(R.id.search);

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text typed or restored before the list loads is applied when setMessageRecipients
                // creates the adapter.
                if (messageRecipientAdapter != null)
                    messageRecipientAdapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("MyGarvaVo", "*** Abstract Message Recipients Fragment Started ***");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MyGarvaVo", "*** Abstract Message Recipients Fragment Resumed ***");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("MyGarvaVo", "*** Abstract Message Recipients Fragment Paused ***");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("MyGarvaVo", "*** Abstract Message Recipients Fragment Stopped ***");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("MyGarvaVo", "*** Abstract Message Recipients Fragment View Destroyed ***");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("MyGarvaVo", "*** Abstract Message Recipients Fragment Destroyed ***");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("MyGarvaVo", "*** Abstract Message Recipients Fragment Detached ***");
        // Cleared so that no reference to a detached activity is kept; code that runs later has to
        // check it for null.
        mainFragmentInteractionInterface = null;
    }

    /**
     * Called when the selection of message recipients changes
     *
     * @param selectedMessageRecipient The selected message recipients
     */
    protected void onSelectMessageRecipient(List<RecipientInterface> selectedMessageRecipient) {
        // The default only logs the first selected name, and nothing happens for an empty
        // selection.
        if (selectedMessageRecipient.size() > 0) {
            Log.d("MyGarvaVo", "*** Selected Recipient: " + selectedMessageRecipient.get(0).getName() + " ***");
        }
    }

    /**
     * Set message recipients in ListView
     */
    protected void setMessageRecipients(List<RecipientInterface> messageRecipientsParam) {
        // Called from async callbacks; when the fragment is no longer added, it returns before
        // building an adapter on a missing activity.
        if (!isAdded()) return;
        messageRecipientAdapter = new MessageRecipientAdapter(
                getActivity(),
                messageRecipientsParam,
                selectedMessageRecipients,
                (buttonView, item) -> {
                    // Single or multiple selection is decided at each tap from the list's current
                    // choice mode.
                    boolean isSingleChoice = listViewMessageRecipients.getChoiceMode() == ListView.CHOICE_MODE_SINGLE;
                    messageRecipientAdapter.toggleChecked(item, isSingleChoice);
                    selectedMessageRecipients = messageRecipientAdapter.getSelectedItems();
                    Log.d("TAG_SELECTED", "setMessageRecipients: " + selectedMessageRecipients.size());
                    for (RecipientInterface e : selectedMessageRecipients) {
                        Log.d("TAG_SELECTED", "onOptionsItemSelected: " + e.getLastName());
                    }

                    onSelectMessageRecipient(selectedMessageRecipients);
                }
        );

        listViewMessageRecipients.setAdapter(messageRecipientAdapter);
        // Applies any search text typed before the adapter existed, which the text watcher could
        // not filter.
        if (search.length() > 0)
            messageRecipientAdapter.getFilter().filter(search.getText().toString());

        if (messageRecipientsParam.isEmpty()) {
            Log.d("MyGarvaVo", "*** No Message Recipients ***");
            // The empty-state text depends on the full list passed in, not on the filtered view.
            textViewNoMessageRecipients.setVisibility(View.VISIBLE);
        } else {
            Log.d("MyGarvaVo", "*** Display " + messageRecipientsParam.size() + " Message Recipients  ***");
            textViewNoMessageRecipients.setVisibility(View.GONE);
        }
        //Remove any unselectable selected recipients for this type
        selectedMessageRecipients.retainAll(messageRecipientsParam);
    }


    /**
     * Scroll to first selected message recipient
     */
    protected void scrollToFirstSelectedMessageRecipient() {
        if (selectedMessageRecipients != null && !selectedMessageRecipients.isEmpty()) {
            // -1 means no selected recipient has been found in the adapter yet.
            Integer lowestPosn = -1;
            for (RecipientInterface mr : selectedMessageRecipients) {
                // A null position means that recipient is not in the current adapter, so it is
                // neither checked nor counted.
                Integer posn = messageRecipientAdapter.getPositionByMessageRecipientId(mr.getId());
                if (posn != null) {
                    listViewMessageRecipients.setItemChecked(posn, true);
                    if (lowestPosn == -1) {
                        lowestPosn = posn;
                    } else {
                        lowestPosn = Math.min(posn, lowestPosn);
                    }
                }
            }
            // A lowest position of 0, or no match at all, leaves the list's scroll position
            // unchanged.
            if (lowestPosn > 0) {
                int listViewHeight = layoutMessageRecipients.getHeight();
                int scrollToEntryHeight = messageRecipientAdapter.getViewHeight(lowestPosn, listViewMessageRecipients);
                // Centres the entry: with a layout height of 800 px and an entry of 100 px, the
                // offset is 400 - 50 = 350 px from the top, scrolled with duration 0.
                listViewMessageRecipients.smoothScrollToPositionFromTop(lowestPosn, (listViewHeight / 2) - (scrollToEntryHeight / 2), 0);
            }
        }
    }

    /**
     * AsyncTask to Fetch an Array of Message Recipients
     */
    protected class FetchMessageRecipientsTask extends AsyncTask<Void, Void, Boolean> {

        // Properties
        private final RestWebService restWebService = new RestWebService();
        private final String query;

        // Dependencies
        private final AuthenticationModel authenticationModel = AuthenticationModel.getInstance();
        private final CommonFragmentInteractionInterface fragmentInteractionInterface;

        // Constructor
        FetchMessageRecipientsTask(CommonFragmentInteractionInterface fragmentInteractionInterface, AccountInterface account) {
            this.fragmentInteractionInterface = fragmentInteractionInterface;
            // Locale.US keeps the account id as plain ASCII digits whatever the device locale is.
            this.query = String.format(Locale.US, "acctID=%d", account.getId());
        }

        @Override
        protected void onPreExecute() {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            try {
                // Make Request
                String url = String.format(Locale.getDefault(), "%s/MsgRecips?%s", Constants.API_BASE_URL, query);
                String jsonResponse = restWebService.makeRequest(url, "GET", authenticationModel.getAccessToken(), null);

                // Use Token to Retry Call If Necessary
                if (restWebService.isUnauthorized()) {
                    if (fragmentInteractionInterface != null && fragmentInteractionInterface.refreshTokens()) {
                        if (authenticationModel.hasAccessToken()) {
                            jsonResponse = restWebService.makeRequest(url, "GET", authenticationModel.getAccessToken(), null);
                        }
                    }
                }

                // Parse JSON Response
                if (restWebService.isSuccessful(HttpURLConnection.HTTP_OK)) {
                    JSONArray msgRecipientsAry = new JSONArray(jsonResponse);
                    Log.d("TAGMessageRecipients", "doInBackground: " + msgRecipientsAry);
                    // Replaces the outer fragment's list rather than adding to it, so recipients
                    // from an earlier load are dropped.
                    messageRecipients = new ArrayList<>();

                    if (msgRecipientsAry.length() > 0) {
                        for (int i = 0; i < msgRecipientsAry.length(); i++) {
                            messageRecipients.add(new MessageRecipientModel(msgRecipientsAry.getJSONObject(i)));
                        }
                        // String.compareTo is case-sensitive, so "Zoe" sorts before "adam".
                        Collections.sort(messageRecipients, (o1, o2) -> {
                            return o1.getName().compareTo(o2.getName());
                        });
                    }
                    // An empty JSON array still counts as success and leaves an empty list.
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            // Skips UI updates once the fragment is no longer added or the host was captured as
            // null.
            if (isAdded() && fragmentInteractionInterface != null) {
                if (restWebService.isUnauthorized()) {
                    // An unauthorized result logs out and takes the place of the error dialog; the
                    // list is still refreshed below.
                    fragmentInteractionInterface.logOutUnauthorized();
                } else if (!success) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Message Recipients Error");
                    builder.setMessage(getString(R.string.error_message_api_failure));
                    builder.setPositiveButton(getString(R.string.button_ok), null);
                    builder.show();
                }
                // Runs after failures too, using whatever messageRecipients holds at that point,
                // so the list and the empty-state text are always refreshed.
                setMessageRecipients(messageRecipients);
            }
        }
    }

}
