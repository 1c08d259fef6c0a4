/*
 * Loads the signed-in user's accounts from the REST service on a background task, sorts them by
 * name and shows them in a searchable list. onCreateView binds the views and sends search text to
 * the adapter's filter. A subclass starts FetchAccountsTask; on success the task replaces the
 * shared accounts list, and on the UI thread it calls setAccounts. setAccounts builds a new
 * AccountAdapter, reapplies the current search text, toggles the empty-state text and scrolls to
 * selectedAccount. Subclasses set selectedAccount and shouldSelectAccount before the fetch
 * finishes and implement onSelectAccount, which the adapter calls when a row is clicked.
 */
package com.garvavo.ui.main.accounts;

import android.app.AlertDialog;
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

import androidx.fragment.app.Fragment;

import com.mytelemed.android.R;
import com.garvavo.config.Constants;
import com.garvavo.data.model.AccountInterface;
import com.garvavo.data.model.AccountModel;
import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.data.remote.RestWebService;
import com.garvavo.ui.CommonFragmentInteractionInterface;
import com.garvavo.ui.main.MainFragmentInteractionInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;

/**
 * Subclasses supply the row-click handling in onSelectAccount and decide when to start
 * FetchAccountsTask; the host activity must implement MainFragmentInteractionInterface.
 */
public abstract class AbstractAccountsFragment extends Fragment {
    /**
     * The view fields are bound in onCreateView and stay null before it runs, so code that may run
     * earlier, such as the task's spinner handling, checks them for null.
     */
    protected RelativeLayout layoutAccounts;
    protected ListView listViewAccounts;
    protected ProgressBar progressBar;
    protected TextView textViewNoAccounts;
    protected EditText search;
    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is not
     * attached.
     */
    protected MainFragmentInteractionInterface mainFragmentInteractionInterface;
    /**
     * FetchAccountsTask replaces this list with a new one rather than adding to it, so an adapter
     * built from an earlier list keeps that earlier instance; it starts empty.
     */
    protected List<AccountInterface> accounts = new ArrayList<>();
    /**
     * Null until the first setAccounts call, which the search listener checks for.
     */
    protected AccountAdapter accountAdapter;
    /**
     * Passed to each new adapter to mark the row with a matching id and used to scroll that row to
     * the centre.
     */
    protected AccountInterface selectedAccount;
    /**
     * Passed to the adapter as its isEnabled flag; with false, rows are not enabled on newer SDK
     * levels.
     */
    protected boolean shouldSelectAccount = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.d("MyGarvaVo", "*** Abstract Accounts Fragment Attached ***");

        // Throwing here makes a host that lacks the interface fail at attach time, instead of
        // failing later when the interface is first called.
        if (context instanceof MainFragmentInteractionInterface) {
            mainFragmentInteractionInterface = (MainFragmentInteractionInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement MainFragmentInteractionInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("MyGarvaVo", "*** Abstract Accounts Fragment Created ***");

        // Adds additional items to the toolbar
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("MyGarvaVo", "*** Abstract Accounts Fragment View Created ***");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_accounts, container, false);

        layoutAccounts = view.findViewById(R.id.layoutAccounts);
        listViewAccounts = view.findViewById(R.id.listViewAccounts);
        progressBar = view.findViewById(R.id.progressBar);
        textViewNoAccounts = view.findViewById(R.id.textViewNoAccounts);
        search = view.findViewById(R.id.search);

        // Add a listener for filtering the list as the text changes
        this.search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence query, int start, int before, int count) {
                // accountAdapter is only created in setAccounts, so text typed before the first
                // fetch finishes is applied there instead.
                if (accountAdapter != null) {
                    // Filtering runs asynchronously; the adapter swaps in the matching rows when
                    // the filter publishes its results.
                    accountAdapter.getFilter().filter(query.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable search) {}
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.d("MyGarvaVo", "*** Abstract Accounts Fragment Started ***");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("MyGarvaVo", "*** Abstract Accounts Fragment Resumed ***");
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d("MyGarvaVo", "*** Abstract Accounts Fragment Paused ***");
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.d("MyGarvaVo", "*** Abstract Accounts Fragment Stopped ***");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d("MyGarvaVo", "*** Abstract Accounts Fragment View Destroyed ***");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("MyGarvaVo", "*** Abstract Accounts Fragment Destroyed ***");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Log.d("MyGarvaVo", "*** Abstract Accounts Fragment Detached ***");

        // After this, any code that reads the field sees null, which the tasks guard against
        // before calling into the host.
        mainFragmentInteractionInterface = null;
    }

    /**
     * The adapter calls this through a method reference when a row's card is clicked, passing that
     * row's account.
     */
    protected abstract void onSelectAccount(AccountInterface account);

    /**
     * This is an inner class so it can read and write the fragment's fields. onPreExecute and
     * onPostExecute run on the UI thread, and doInBackground runs on a worker thread.
     */
    protected class FetchAccountsTask extends AsyncTask<Void, Void, Boolean> {

        private final AuthenticationModel authenticationModel = AuthenticationModel.getInstance();
        /**
         * Each task has its own service, so isUnauthorized and isSuccessful report this task's
         * last request; both doInBackground and onPostExecute read them.
         */
        private final RestWebService restWebService = new RestWebService();
        private final CommonFragmentInteractionInterface fragmentInteractionInterface;
        /**
         * When true, the progress bar is not shown before the request.
         */
        private final boolean isRefreshing;

        protected FetchAccountsTask(CommonFragmentInteractionInterface fragmentInteractionInterface, boolean isRefreshing) {
            this.fragmentInteractionInterface = fragmentInteractionInterface;
            this.isRefreshing = isRefreshing;
        }

        @Override
        protected void onPreExecute() {
            if (!isRefreshing && progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Creates the server URL for getting the list of accounts
                String url = String.format("%s/Accounts", Constants.API_BASE_URL);

                // Gets the list of accounts for the user from the web service
                String jsonString = this.restWebService.makeRequest(url, "GET", this.authenticationModel.getAccessToken(), null);

                // The request is retried once, and only when the token refresh reports success and
                // a token is present; if the retry is also unauthorized, onPostExecute logs the
                // user out.
                if ( this.restWebService.isUnauthorized()) {

                    // Refreshes your tokens if they have expired
                    if (this.fragmentInteractionInterface != null && this.fragmentInteractionInterface.refreshTokens() && this.authenticationModel.hasAccessToken()) {
                        // Retries the request with the new access token
                        jsonString = this.restWebService.makeRequest(url, "GET", this.authenticationModel.getAccessToken(), null);
                    }
                }

                // Only a 200 response is parsed; any other status returns false without touching
                // the accounts list.
                if (this.restWebService.isSuccessful(HttpsURLConnection.HTTP_OK)) {
                    JSONArray array = new JSONArray(jsonString);

                    // Instantiates a new list, which replaces the accounts list only once it is
                    // complete
                    List<AccountInterface> fetchedAccounts = new ArrayList<>();

                    // Parses, populates, and sorts the list of accounts
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            // If any element fails to parse, the exception skips the assignment
                            // below, so the previous accounts list is kept.
                            AccountInterface account = new AccountModel(array.getJSONObject(i));
                            fetchedAccounts.add(account);
                        }
                        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha"
                        // because uppercase letters have lower code points.
                        Collections.sort(fetchedAccounts, (a1, a2) -> a1.getName().compareTo(a2.getName()));
                    }

                    // This field is written on the worker thread and read on the UI thread in
                    // onPostExecute.
                    accounts = fetchedAccounts;
                    return true;
                }
            } catch (Exception e) {
                // Failures are only logged, and the method returns false.
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            // The request may finish after the fragment has left its activity; in that case
            // getActivity and getString cannot be used, so nothing is shown.
            if (isAdded() && fragmentInteractionInterface != null) {

                // An unauthorized status that survived the retry ends the session instead of
                // showing an error dialog.
                if (this.restWebService.isUnauthorized()) {
                    this.fragmentInteractionInterface.logOutUnauthorized();
                } else {
                    if (!success) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Accounts Error");
                        builder.setCancelable(false);
                        builder.setMessage(getString(R.string.error_message_api_failure));
                        builder.setPositiveButton(
                                getString(R.string.button_ok),
                                null);
                        builder.show();
                    }
                }

                // This also runs after a failure, with the unchanged earlier list, so the list
                // stays visible behind the error dialog; on a first failed load it is empty and
                // the no-accounts text shows.
                setAccounts(accounts);
            }
        }
    }

    /**
     * Displays a list of filterable accounts for the user to select
     */

    protected void setAccounts(List<AccountInterface> accounts) {

        // Each call builds a new adapter, so the text in the search box is applied to it again
        // below.
        if (!isAdded()) {
            // getActivity is needed to build the adapter, so nothing is rebuilt while the fragment
            // is detached.
            return;
        }

        // Initializes the account list adapter
        accountAdapter = new AccountAdapter(getActivity(), accounts, shouldSelectAccount, this.selectedAccount,this::onSelectAccount);

        // Assigns the adapter to the list view
        listViewAccounts.setAdapter(accountAdapter);
        // For example, if "ab" was typed while the fetch was running, the new adapter is narrowed
        // to accounts matching "ab".
        if (search.length() > 0) {
            accountAdapter.getFilter().filter(search.getText().toString());
        }

        // This tests the unfiltered list, so a search with no matches leaves the no-accounts text
        // hidden.
        if (accounts.isEmpty()) {
            Log.d("MyGarvaVo", "*** No Accounts  ***");
            textViewNoAccounts.setVisibility(View.VISIBLE);
        } else {
            Log.d("MyGarvaVo", "*** Display " + accounts.size() + " Accounts  ***");
            textViewNoAccounts.setVisibility(View.GONE);
        }

        // Scrolls to the current account if necessary
        this.scrollToSelectedAccount();
    }

    /**
     * This needs accountAdapter to be non-null, so it must run only after setAccounts has built
     * one; the position it uses is within the filtered rows.
     */
    protected void scrollToSelectedAccount() {

        if (this.selectedAccount != null) {

            // Gets the position of the current account in the list
            Integer position = accountAdapter.getPositionByAccountId(this.selectedAccount.getId());

            // Scrolls to center the current account in the visible list
            if (position != null) {
                // The offset centres the row: with an 800px container and a 100px row, the row's
                // top is placed 400 - 50 = 350px from the top of the list.
                int scrollViewHeight = layoutAccounts.getHeight();
                int accountViewHeight = accountAdapter.getViewHeight(position, listViewAccounts);
                listViewAccounts.smoothScrollToPositionFromTop(position, (scrollViewHeight / 2) - (accountViewHeight / 2), 0);
                // Checking the row as well as scrolling to it highlights it in the list.
                listViewAccounts.setItemChecked(position, true);
            }
        }
    }

}
