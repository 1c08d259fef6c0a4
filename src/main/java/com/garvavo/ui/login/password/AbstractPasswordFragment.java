/*
 * Provides a password-change screen that checks three text fields locally and, when they pass,
 * posts the old and new password to the server on a background task. The save button and the
 * confirm field's Done key both lead to submitPassword, which validates the input, shows a
 * blocking progress dialog and starts ChangePasswordTask. The task sends the request and retries
 * once after a token refresh if the reply is unauthorized. It then reports back to a listener on
 * the main thread, or logs the user out if the reply is still unauthorized. Subclasses supply the
 * profile and decide, through handleChangePasswordSuccess, what happens after success.
 */
package com.garvavo.ui.login.password;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.mytelemed.android.R;
import com.garvavo.config.Constants;
import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.data.model.ProfileInterface;
import com.garvavo.data.remote.RestWebService;
import com.garvavo.ui.CommonFragmentInteractionInterface;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public abstract class AbstractPasswordFragment extends Fragment {
    /**
     * Set from the host activity in onAttach and cleared in onDestroy; it is also handed to each
     * ChangePasswordTask for token refresh and logout.
     */
    protected CommonFragmentInteractionInterface commonFragmentInteractionInterface;
    /**
     * Only one progress dialog is tracked: it is dismissed before a new one is shown, and
     * cancelled when the fragment pauses or stops.
     */
    private ProgressDialog restProgressDialog;

    /**
     * Layout resource inflated in onCreateView; onCreate sets it, so a subclass can replace it
     * after calling super.onCreate.
     */
    protected int fragmentLayout;
    /**
     * Left unset here; a subclass must assign it before a change can succeed, because the success
     * path calls resetPasswordChangeRequired on it.
     */
    protected ProfileInterface profile;
    private EditText editTextCurrentPassword, editTextNewPassword, editTextConfirmPassword;

    public AbstractPasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log.d("MyGarvaVo", "*** Abstract Password Fragment Attached ***");
        // The host activity must provide the shared callbacks, otherwise attaching fails at once
        // with a RuntimeException.
        if (context instanceof CommonFragmentInteractionInterface) {
            commonFragmentInteractionInterface = (CommonFragmentInteractionInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement CommonFragmentInteractionInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MyGarvaVo", "*** Abstract Password Fragment Created ***");

        setHasOptionsMenu(true);

        fragmentLayout = R.layout.fragment_password;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("MyGarvaVo", "*** Abstract Password Fragment View Created ***");
        View root = inflater.inflate(fragmentLayout, container, false);
        Button buttonSave = root.findViewById(R.id.save);
        // The save button may be absent from the layout, but the three password fields are used
        // without null checks, so the layout must contain them.
        if (buttonSave != null) {
            buttonSave.setOnClickListener(view -> submitPassword());
        }
        editTextConfirmPassword = root.findViewById(R.id.editTextConfirmPassword);
        editTextCurrentPassword = root.findViewById(R.id.editTextCurrentPassword);
        editTextNewPassword = root.findViewById(R.id.editTextNewPassword);

        editTextConfirmPassword.setOnEditorActionListener((v, actionId, event) -> {
            // An empty confirm field is ignored here instead of raising the "all fields required"
            // dialog. Returning false lets the default action handling go on.
            if ((actionId == EditorInfo.IME_ACTION_DONE) && (v.length() > 0)) {
                submitPassword();
            }
            return false;
        });

        //Force the Keyboard to show
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The 50 ms delay defers forcing the keyboard open until after onCreateView has
            // returned the view.
            new Handler().postDelayed(() -> imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0), 50);
        }

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("MyGarvaVo", "*** Abstract Password Fragment Started ***");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MyGarvaVo", "*** Abstract Password Fragment Resumed ***");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("MyGarvaVo", "*** Abstract Password Fragment Paused ***");
        // Cancelling here keeps the progress dialog from staying on screen once the fragment is no
        // longer in the foreground.
        if (restProgressDialog != null) {
            restProgressDialog.cancel();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("MyGarvaVo", "*** Abstract Password Fragment Stopped ***");
        if (restProgressDialog != null) {
            restProgressDialog.cancel();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("MyGarvaVo", "*** Abstract Password Fragment View Destroyed ***");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("MyGarvaVo", "*** Abstract Password Fragment Destroyed ***");
        // Cleared so the activity is not held after destruction; a task already running keeps its
        // own reference.
        commonFragmentInteractionInterface = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("MyGarvaVo", "*** Abstract Password Fragment Detached ***");
    }

    /**
     * Runs on the main thread, from the save button or the Done key. It hides the keyboard, reads
     * the fields as raw text with no trimming, and then either shows an error dialog or starts the
     * server call.
     */
    protected void submitPassword() {
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        String TAG = "MyGarvaVo";
        if ((imm != null) && (requireActivity().getCurrentFocus() != null)) { // Hide the keyboard
            //noinspection ConstantConditions
            imm.hideSoftInputFromWindow(requireActivity().getCurrentFocus().getWindowToken(), 0);
        }
        String confirmPassword = editTextConfirmPassword.getText().toString();
        String currentPassword = editTextCurrentPassword.getText().toString();
        String newPassword = editTextNewPassword.getText().toString();

        String errorMessage = null;

        // Rules are tried in order and only the first failure is shown: for example, an empty
        // current field together with a mismatched confirm field reports only that all fields are
        // required.
        if (currentPassword.equals("") || newPassword.equals("") || confirmPassword.equals("")) {
            errorMessage = getString(R.string.password_error_all_fields_required);
        } else if (!confirmPassword.equals(newPassword)) {
            errorMessage = getString(R.string.password_error_password_mismatch);
        } else if (currentPassword.equals(newPassword)) {
            errorMessage = getString(R.string.password_error_password_unchanged);
        }

        if (errorMessage != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Change Password Error");
            builder.setMessage(errorMessage);
            builder.setPositiveButton(getString(R.string.button_ok), null);
            builder.show();
        } else {
            // Dismissing an earlier dialog keeps a repeated submit from leaving a second dialog
            // behind.
            if (restProgressDialog != null) {
                restProgressDialog.dismiss();
            }
            // Indeterminate and not cancelable by the user, so it stays until the listener
            // dismisses it or onPause or onStop cancels it.
            restProgressDialog = ProgressDialog.show(getActivity(),"", "Saving...", true, false);

            ChangePasswordTask changePasswordTask = new ChangePasswordTask(commonFragmentInteractionInterface);
            // Called on the main thread from onPostExecute, but not when the server still rejects
            // the token, because the task logs out instead.
            changePasswordTask.setOnChangePasswordListener((success, failureMessage) -> {
                if (restProgressDialog != null) {
                    restProgressDialog.dismiss();
                }
                if (success) {
                    // Clearing the flag before the subclass callback means the next screen already
                    // sees the profile as no longer needing a password change.
                    profile.resetPasswordChangeRequired();
                    handleChangePasswordSuccess();
                } else {
                    // The fragment may have been detached while the request ran; in that case no
                    // dialog is shown.
                    if (isAdded()) {
                        Log.d(TAG, "*** ERROR MESSAGE: " + failureMessage + " ***");
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Change Password Error");
                        // The server's text for a wrong old password is replaced with clearer
                        // wording; any other server message is shown unchanged.
                        String message = failureMessage.equals("Password does not match.") ? "Current Password is incorrect." : failureMessage;
                        builder.setMessage(message);
                        builder.setPositiveButton(getString(R.string.button_ok), null);
                        builder.show();
                    }
                }
            });

            // Parameters reach doInBackground in this order: params[0] is the current password and
            // params[1] is the new one.
            changePasswordTask.execute(currentPassword, newPassword);
        }
    }

    /**
     * Called on the main thread after the server accepts the change and the profile flag has been
     * reset.
     */
    protected abstract void handleChangePasswordSuccess();

    /**
     * Static, so it holds no implicit reference to the fragment; it talks back only through the
     * listener and the interaction interface.
     */
    private static class ChangePasswordTask extends AsyncTask<String, Void, Boolean> {
        private final RestWebService restWebService = new RestWebService();
        /**
         * Default message, replaced only when the server reports a user error whose body has a
         * readable Message field.
         */
        private String errorMessage = "There was a problem changing your password. Please try again.";
        private final CommonFragmentInteractionInterface fragmentInteractionInterface;
        private final AuthenticationModel authenticationModel = AuthenticationModel.getInstance();
        private ChangePasswordTask.OnChangePasswordListener onChangePasswordListener;

        private ChangePasswordTask(CommonFragmentInteractionInterface fragmentInteractionInterface) {
            this.fragmentInteractionInterface = fragmentInteractionInterface;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String oldPassword = params[0];
            String newPassword = params[1];

            try {

                // Both passwords go in a JSON body to the PasswordChanges resource, sent with the
                // current access token.
                String resource = String.format("%s/PasswordChanges", Constants.API_BASE_URL);
                JSONObject credentialsForm = new JSONObject();
                credentialsForm.put("OldPassword", oldPassword);
                credentialsForm.put("NewPassword", newPassword);
                // Make the request
                String response = restWebService.makeRequest(resource, "POST", authenticationModel.getAccessToken(), credentialsForm);

                // Retry once with refreshed tokens
                if (restWebService.isUnauthorized() && (fragmentInteractionInterface != null) && fragmentInteractionInterface.refreshTokens() && authenticationModel.hasAccessToken()) {
                    // There is only one retry, and it needs a refresh that reports success and
                    // leaves an access token; a second unauthorized reply is left for
                    // onPostExecute.
                    response = restWebService.makeRequest(resource, "POST", authenticationModel.getAccessToken(), credentialsForm);
                }

                // For a user error the body is read as JSON with a Message string; if parsing
                // fails, the default message stays.
                if (restWebService.isUserError()) {
                    try {
                        errorMessage = new JSONObject(response).getString("Message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Success means the final response was HTTP 204 No Content; any other status, or
                // any exception, yields false.
                return restWebService.isSuccessful(HttpURLConnection.HTTP_NO_CONTENT);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Checked before the listener, so an unauthorized result ends in logout and the
            // fragment's listener is not called.
            if (restWebService.isUnauthorized()) {
                if (fragmentInteractionInterface != null) {
                    fragmentInteractionInterface.logOutUnauthorized();
                }
            } else if (onChangePasswordListener != null) {
                onChangePasswordListener.onPasswordChanged(success, errorMessage);
            }
        }

        private void setOnChangePasswordListener(ChangePasswordTask.OnChangePasswordListener onChangePasswordListener) {
            this.onChangePasswordListener = onChangePasswordListener;
        }

        private interface OnChangePasswordListener {
            void onPasswordChanged(Boolean success, String errorMessage);
        }
    }

}
