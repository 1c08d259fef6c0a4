/*
 * Shows the user's sent messages, loading them from the SentMsgs endpoint and opening a detail
 * screen for a tapped row. A load starts from onApplicationResume, which onCreate calls directly
 * and which is also registered with ApplicationLifecycleObserver through the ApplicationHandler
 * interface; it is skipped while the fragment is hidden. FetchSentMessagesTask fetches and parses
 * on a background thread, retrying once after a token refresh on an unauthorized reply. Back on
 * the main thread it either logs out, shows an error dialog or passes the list to setSentMessages,
 * which swaps in a new adapter.
 */
package com.garvavo.ui.main.sent_messages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.mytelemed.android.R;
import com.garvavo.ApplicationHandler;
import com.garvavo.ApplicationLifecycleObserver;
import com.garvavo.config.Constants;
import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.data.model.SentMessageModel;
import com.garvavo.data.remote.RestWebService;
import com.garvavo.ui.CommonFragmentInteractionInterface;
import com.garvavo.ui.main.MainFragmentInteractionInterface;
import com.garvavo.ui.main.messages.detail.MessageDetailFragment;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SentMessagesFragment extends Fragment implements ApplicationHandler {
    private ListView listViewSentMessages;
    private MainFragmentInteractionInterface mainFragmentInteractionInterface;
    private ProgressBar progressBar;
    private SentMessageAdapter sentMessageAdapter;
    private TextView textViewNoSentMessages;

    /**
     * Kept in step by onHiddenChanged; while true, neither fetches nor screen-view tracking
     * happen. Showing the fragment again clears it but starts no fetch by itself.
     */
    private Boolean isFragmentHidden = false;
    /**
     * Replaced wholesale by each successful fetch on the background thread and read back in
     * onPostExecute; whether it is empty decides if the progress bar appears.
     */
    private List<SentMessageModel> sentMessages = new ArrayList<>();

    private class FetchSentMessagesTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Captured when the task is built, so the task keeps using it even if onDetach later
         * clears the fragment's field.
         */
        private final CommonFragmentInteractionInterface fragmentInteractionInterface;
        private final RestWebService restWebService = new RestWebService();
        private final AuthenticationModel authenticationModel = AuthenticationModel.getInstance();

        private FetchSentMessagesTask(CommonFragmentInteractionInterface fragmentInteractionInterface) {
            this.fragmentInteractionInterface = fragmentInteractionInterface;
        }

        @Override
        protected void onPreExecute() {
            // The spinner appears only when nothing is listed yet, so later refreshes keep the
            // current list visible. On the first load, started from onCreate, the view does not
            // exist yet, progressBar is null and no spinner appears.
            if (progressBar != null && sentMessages.isEmpty()) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String url = String.format("%s/SentMsgs", Constants.API_BASE_URL);
                String response = restWebService.makeRequest(url, "GET", authenticationModel.getAccessToken(), null);

                // On an unauthorized reply the tokens are refreshed and the same GET is retried
                // once, but only if the refresh succeeded and an access token is present;
                // otherwise the first response stands.
                if (restWebService.isUnauthorized() && fragmentInteractionInterface != null) {
                    boolean tokensRefreshed = fragmentInteractionInterface.refreshTokens();

                    if (tokensRefreshed && authenticationModel.hasAccessToken()) {
                        response = restWebService.makeRequest(url, "GET", authenticationModel.getAccessToken(), null);
                    }
                }

                // Only an HTTP 200 counts as success; any other status, or a parse error caught
                // below, makes the task return false.
                if (restWebService.isSuccessful(HttpURLConnection.HTTP_OK)) {
                    JSONArray sentMessagesJSON = new JSONArray(response);
                    // A new list is built rather than cleared in place, since the current adapter
                    // still holds the previous list.
                    sentMessages = new ArrayList<>();

                    for (int i = 0; i < sentMessagesJSON.length(); i++) {
                        sentMessages.add(new SentMessageModel(sentMessagesJSON.getJSONObject(i)));
                    }

                    return true;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            // Results are dropped when the fragment is no longer added or has no interaction
            // interface, so no dialog is built without an activity.
            if (isAdded() && fragmentInteractionInterface != null) {
                // Checked before success so an unauthorized reply that survived the retry logs the
                // user out instead of showing the error dialog.
                if (restWebService.isUnauthorized()) {
                    fragmentInteractionInterface.logOutUnauthorized();
                } else if (!success) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Sent Messages Error");
                    builder.setMessage(getString(R.string.error_message_api_failure));
                    builder.setPositiveButton(getString(R.string.button_ok), null);
                    builder.show();
                } else {
                    setSentMessages(sentMessages);
                }
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log.d("MyGarvaVo", "*** Sent Messages Fragment Attached ***");

        // Failing here means the rest of the fragment can treat the host activity as a
        // MainFragmentInteractionInterface.
        if (context instanceof MainFragmentInteractionInterface) {
            mainFragmentInteractionInterface = (MainFragmentInteractionInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement MainFragmentInteractionInterface");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MyGarvaVo", "*** Sent Messages Fragment Created ***");

        // Registered under the same key that onDestroy unregisters; onApplicationResume is called
        // once right away to start the first load.
        ApplicationLifecycleObserver.INSTANCE.registerObserver("SentMessagesFragment", this);
        onApplicationResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("MyGarvaVo", "*** Sent Messages Fragment View Created ***");

        View view = inflater.inflate(R.layout.fragment_sent_messages, container, false);

        progressBar = view.findViewById(R.id.progressBar);
        textViewNoSentMessages = view.findViewById(R.id.textViewNoSentMessages);
        listViewSentMessages = view.findViewById(R.id.listViewSentMessages);
        // The clicked row's model is taken from the current adapter and opened in the detail
        // screen.
        listViewSentMessages.setOnItemClickListener((parent, itemView, position, id) -> {
            SentMessageModel sentMessage = sentMessageAdapter.getItem(position);

            if (sentMessage != null) {
                goToMessageDetail(sentMessage);
            }
        });

        SharedPreferences data = requireActivity().getSharedPreferences("MyGarvaVoData", Context.MODE_PRIVATE);
        boolean isInteractionHintLongClickEnabled = data.getBoolean("isInteractionHintLongClickEnabled", true);
        boolean isInteractionHintSwipeDownEnabled = data.getBoolean("isInteractionHintSwipeDownEnabled", true);

        // The hints panel is shown only while both hint flags are true; each defaults to true when
        // never stored.
        if (isInteractionHintLongClickEnabled && isInteractionHintSwipeDownEnabled) {
            LinearLayout layoutInteractionHints = view.findViewById(R.id.layoutInteractionHints);
            layoutInteractionHints.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("MyGarvaVo", "*** Sent Messages Fragment Started ***");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MyGarvaVo", "*** Sent Messages Fragment Resumed ***");

        // Screen views are not counted while the fragment is hidden behind another one.
        if (!isFragmentHidden) {
            mainFragmentInteractionInterface.trackScreenView("SentMessagesFragment");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("MyGarvaVo", "*** Sent Messages Fragment Paused ***");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("MyGarvaVo", "*** Sent Messages Fragment Stopped ***");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("MyGarvaVo", "*** Sent Messages Fragment View Destroyed ***");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("MyGarvaVo", "*** Sent Messages Fragment Destroyed ***");

        ApplicationLifecycleObserver.INSTANCE.unregisterObserver("SentMessagesFragment");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("MyGarvaVo", "*** Sent Messages Fragment Detached ***");

        // Cleared so later navigation in this fragment is skipped; a running task still holds the
        // reference it was given.
        mainFragmentInteractionInterface = null;
    }

    @Override
    public void onApplicationResume() {
        if (!isFragmentHidden) {
            // Each call starts a separate task; calls made while hidden are skipped.
            new FetchSentMessagesTask(mainFragmentInteractionInterface).execute();
        }
    }

    @Override
    public void onApplicationPause() {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d("MyGarvaVo", "*** Sent Messages Fragment " + (hidden ? "Hidden" : "Shown") + " ***");

        isFragmentHidden = hidden;
    }

    private void goToMessageDetail(SentMessageModel sentMessage) {
        Bundle arguments = new Bundle();
        Fragment fragment = new MessageDetailFragment();

        Log.d("MyGarvaVo", "*** SENT MESSAGE ID: " + sentMessage.getId() + " ***");
        sentMessage.testParcelable();
        // The model goes to MessageDetailFragment under the "message" key.
        arguments.putParcelable("message", sentMessage);
        fragment.setArguments(arguments);

        if (mainFragmentInteractionInterface != null) {
            mainFragmentInteractionInterface.addFragment(fragment, getString(R.string.toolbar_title_message_detail));
        }
    }

    private void setSentMessages(List<SentMessageModel> sentMessages) {
        // Guards against results arriving after the fragment was removed.
        if (!isAdded()) {
            return;
        }

        int sentMessageCount = sentMessages.size();

        if (sentMessageCount == 0) {
            Log.d("MyGarvaVo", "*** No Sent Messages  ***");

            textViewNoSentMessages.setVisibility(View.VISIBLE);
        } else {
            Log.d("MyGarvaVo", "*** Display " + sentMessageCount + " Sent Messages  ***");

            textViewNoSentMessages.setVisibility(View.GONE);
        }

        // A new adapter is set on each load instead of notifying the old one, so the list shows
        // the latest fetched data.
        sentMessageAdapter = new SentMessageAdapter(getActivity(), sentMessages);
        listViewSentMessages.setAdapter(sentMessageAdapter);
    }
}
