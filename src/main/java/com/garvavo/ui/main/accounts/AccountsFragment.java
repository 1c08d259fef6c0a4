/*
 * Shows the account list as a screen for choosing the user's preferred account. onCreate seeds the
 * selection from MyProfileModel, enables row selection, registers for app lifecycle callbacks and
 * starts the first fetch; each later app resume fetches again unless the fragment is hidden.
 * Clicking a row starts SavePreferredAccountTask, which POSTs the choice and retries once after a
 * token refresh. On success it updates the profile model and the adapter, then pops the fragment
 * once the user confirms. restProgressDialog is shared by the task and the pause and stop
 * handlers.
 */
package com.garvavo.ui.main.accounts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.mytelemed.android.R;
import com.garvavo.ApplicationHandler;
import com.garvavo.ApplicationLifecycleObserver;
import com.garvavo.config.Constants;
import com.garvavo.data.model.AccountInterface;
import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.data.model.MyProfileModel;
import com.garvavo.data.remote.RestWebService;
import com.garvavo.ui.main.MainFragmentInteractionInterface;

import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class AccountsFragment extends AbstractAccountsFragment implements ApplicationHandler {
    /**
     * This holds the dialog shown while a save runs; onPause and onStop cancel it so it does not
     * outlive a hidden screen.
     */
    private ProgressDialog restProgressDialog;
    /**
     * Kept up to date by onHiddenChanged; it gates both refetching and screen tracking.
     */
    private Boolean isFragmentHidden = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.d("MyGarvaVo", "*** Accounts Fragment Attached ***");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("MyGarvaVo", "*** Accounts Fragment Created ***");

        // Read before the first fetch so the first adapter marks and scrolls to this account.
        this.selectedAccount = MyProfileModel.getInstance().getMyPreferredAccount();
        // Enables row clicks in the adapter, which is what lets the user choose an account here.
        this.shouldSelectAccount = true;
        // The key must match the one used to unregister in onDestroy.
        ApplicationLifecycleObserver.INSTANCE.registerObserver("AccountsFragment", this);
        // The first fetch starts here, before onCreateView; the task skips the progress bar while
        // it is still null.
        this.onApplicationResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.d("MyGarvaVo", "*** Accounts Fragment Started ***");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("MyGarvaVo", "*** Accounts Fragment Resumed ***");

        // A hidden fragment does not record a screen view.
        if(!this.isFragmentHidden) {
            mainFragmentInteractionInterface.trackScreenView("AccountsFragment");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d("MyGarvaVo", "*** Accounts Fragment Paused ***");

        if (this.restProgressDialog != null) {
            this.restProgressDialog.cancel();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.d("MyGarvaVo", "*** Accounts Fragment Stopped ***");

        if (this.restProgressDialog != null) {
            this.restProgressDialog.cancel();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d("MyGarvaVo", "*** Accounts Fragment View Destroyed ***");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("MyGarvaVo", "*** Accounts Fragment Destroyed ***");

        // Unregistering stops app resumes from starting fetches for a destroyed fragment.
        ApplicationLifecycleObserver.INSTANCE.unregisterObserver("AccountsFragment");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Log.d("MyGarvaVo", "*** Accounts Fragment Detached ***");
    }

    @Override
    public void onApplicationResume() {
        if(!this.isFragmentHidden) {
            // If the fragment is detached this passes null, and the task then skips both the token
            // refresh and all UI handling.
            new FetchAccountsTask(this.mainFragmentInteractionInterface, false).execute();
        }
    }

    @Override
    public void onApplicationPause(){}

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        Log.d("MyGarvaVo","*** Accounts Fragment " + ((hidden) ? "Hidden" : "Shown") + " ***");

        // The flag only affects later resumes; it does not start or cancel a fetch.
        this.isFragmentHidden = hidden;
    }

    @Override
    protected void onSelectAccount(AccountInterface account) {

        // A null account sends no request.
        if(account != null) {

            // Updates the user's preferred account in the telemedicine provider system
            new AccountsFragment.SavePreferredAccountTask(this.mainFragmentInteractionInterface, account).execute();
        }
    }

    /**
     * Saves the user's new preferred account
     */

    private class SavePreferredAccountTask extends AsyncTask<Void, Void, Boolean> {

        private final AuthenticationModel authenticationModel = AuthenticationModel.getInstance();
        private final RestWebService restWebService = new RestWebService();
        /**
         * The interface is captured when the task is created, so it can still be used after
         * onDetach clears the fragment's field.
         */
        private final MainFragmentInteractionInterface fragmentInteractionInterface;
        private final AccountInterface account;

        private SavePreferredAccountTask(MainFragmentInteractionInterface fragmentInteractionInterface, AccountInterface account) {
            this.fragmentInteractionInterface = fragmentInteractionInterface;
            this.account = account;
        }

        @Override
        protected void onPreExecute() {

            // Any dialog left by an earlier save is dismissed first, so only one progress dialog
            // is shown at a time.
            if (restProgressDialog != null) {
                restProgressDialog.dismiss();
            }

            // Displays a progress dialog box
            restProgressDialog = ProgressDialog.show(getActivity(), "", "Saving...", true, false);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Locale.US keeps the %d digits ASCII: id 42 gives
                // "<base>/PreferredAcct?accountID=42".
                String url = String.format(Locale.US, "%s/PreferredAcct?accountID=%d", Constants.API_BASE_URL, account.getId());

                // Makes a REST request to the web service to set the selected account
                this.restWebService.makeRequest(url, "POST", this.authenticationModel.getAccessToken(), null);

                // The request is retried once, only after a successful token refresh; success then
                // means a 204 response from the last attempt.
                if (this.restWebService.isUnauthorized()) {

                    // Refreshes the tokens if necessary
                    if (this.fragmentInteractionInterface != null && this.fragmentInteractionInterface.refreshTokens() && this.authenticationModel.hasAccessToken()) {
                        // Retries executing the query with the new tokens
                        this.restWebService.makeRequest(url, "POST", this.authenticationModel.getAccessToken(), null);
                    }
                }

                // Returns true if the request was successful
                return this.restWebService.isSuccessful(HttpsURLConnection.HTTP_NO_CONTENT);
            } catch (Exception e) {
                // Errors are only logged, and the task reports failure.
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (restProgressDialog != null) {
                restProgressDialog.dismiss();
            }

            // The dialogs need the activity and resources, so they are shown only while the
            // fragment is still added.
            if (isAdded() && fragmentInteractionInterface != null) {
                if (this.restWebService.isUnauthorized()) {
                    this.fragmentInteractionInterface.logOutUnauthorized();
                } else {
                    if (!success) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Preferred Account Error");
                        builder.setMessage("There was a problem saving your preferred account. Please try again.");
                        builder.setPositiveButton(
                                getString(R.string.button_ok),
                                null);
                        builder.show();
                    } else {
                        // The profile model and the adapter's mark are both updated before the
                        // confirmation is shown; the dialog cannot be cancelled, so pressing OK,
                        // which pops this fragment, is the only way to close it.
                        MyProfileModel.getInstance().setMyPreferredAccount(account);
                        accountAdapter.setSelectedAccount(account);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setCancelable(false);
                        builder.setTitle("Preferred Account");
                        builder.setMessage("Preferred Account saved successfully.");
                        builder.setPositiveButton(
                                getString(R.string.button_ok),
                                (dialog, id) -> fragmentInteractionInterface.popFragment());
                        builder.show();
                    }
                }
            }
        }
    }
}
