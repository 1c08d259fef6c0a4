/*
 * Lets the user write a message, with the email field prefilled from MyProfileModel, and sends it
 * from the options-menu send item. After checking that neither field is empty, it runs
 * SendMessageTask. The task posts the address, the text and, when it is nonzero, the delivery id
 * from the fragment arguments as JSON to the API, retrying once after a token refresh if the first
 * request is unauthorized. A progress dialog covers the request. Afterwards the task either logs
 * the user out on a remaining unauthorized response or shows a result alert whose OK button pops
 * this fragment. The host must implement MainFragmentInteractionInterface, which onAttach checks.
 */
package com.garvavo.ui.main.contact.message;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.mytelemed.android.R;
import com.garvavo.config.Constants;
import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.data.model.MyProfileModel;
import com.garvavo.data.remote.RestWebService;
import com.garvavo.ui.main.MainFragmentInteractionInterface;

import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * <p>A <code>Fragment</code> subclass.
 */

public class ContactMessageFragment extends Fragment {

    /**
     * The send task captures this reference when it is launched, so clearing it in onDetach does
     * not clear the task's copy; the task checks isAdded instead.
     */
    private MainFragmentInteractionInterface mainFragmentInteractionInterface;
    /**
     * Stays 0 unless the arguments carry messageDeliveryId, and 0 means the request body omits
     * MessageDeliveryID.
     */
    private long messageDeliveryId;
    /**
     * Shared by the fragment and its task: created in onPreExecute, dismissed in onPostExecute,
     * and cancelled in onPause and onStop.
     */
    private ProgressDialog restProgressDialog;
    private EditText editTextEmailAddress;
    private EditText editTextMessage;

    public ContactMessageFragment() {

        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {

        super.onAttach(context);

        Log.d("MyGarvaVo", "*** Contact Message Fragment Attached ***");

        if (context instanceof MainFragmentInteractionInterface) {

            mainFragmentInteractionInterface = (MainFragmentInteractionInterface) context;
        }
        else {

            throw new RuntimeException(context.toString() + " must implement MainFragmentInteractionInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d("MyGarvaVo", "*** Contact Message Fragment Created ***");

        // Without this, onCreateOptionsMenu is never called and the send item does not appear.
        setHasOptionsMenu(true);

        Bundle bundle = getArguments();

        if (bundle != null && bundle.containsKey("messageDeliveryId")) {

            try {
                // getLong falls back to 0 when the stored value is not a long, and the id then
                // stays 0.
                messageDeliveryId = bundle.getLong("messageDeliveryId");
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("MyGarvaVo", "*** Contact Message Fragment View Created ***");

        View view = inflater.inflate(R.layout.fragment_contact_message, container, false);

        editTextEmailAddress = view.findViewById(R.id.editTextEmailAddress);
        editTextMessage = view.findViewById(R.id.editTextMessage);

        // This is only a prefill; whatever the field holds when send is pressed is what gets
        // posted.
        editTextEmailAddress.setText(MyProfileModel.getInstance().getEmail());

        // Extend the message field's touch area down to the bottom of the view
        view.post(() -> {

            // Posted to run after layout, because before layout the hit rect and the field's top
            // would both still be zero.
            Rect rect = new Rect();

            view.getHitRect(rect);

            // The rect keeps the root's left, right and bottom edges but starts at the message
            // field's top, so taps anywhere from there down go to the field.
            rect.top = editTextMessage.getTop();

            view.setTouchDelegate(new TouchDelegate(rect, editTextMessage));
        });

        return view;
    }

    @Override
    public void onStart() {

        super.onStart();

        Log.d("MyGarvaVo", "*** Contact Message Fragment Started ***");
    }

    @Override
    public void onResume() {

        super.onResume();

        Log.d("MyGarvaVo", "*** Contact Message Fragment Resumed ***");

        mainFragmentInteractionInterface.trackScreenView("ContactMessageFragment");
    }

    @Override
    public void onPause() {

        super.onPause();

        Log.d("MyGarvaVo", "*** Contact Message Fragment Paused ***");

        // Cancelling the dialog does not stop the task; onPostExecute still runs and dismisses it
        // again.
        if (restProgressDialog != null) {

            restProgressDialog.cancel();
        }
    }

    @Override
    public void onStop() {

        super.onStop();

        Log.d("MyGarvaVo", "*** Contact Message Fragment Stopped ***");

        if (restProgressDialog != null) {

            restProgressDialog.cancel();
        }
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        Log.d("MyGarvaVo", "*** Contact Message Fragment View Destroyed ***");
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        Log.d("MyGarvaVo", "*** Contact Message Fragment Destroyed ***");
    }

    @Override
    public void onDetach() {

        super.onDetach();

        Log.d("MyGarvaVo", "*** Contact Message Fragment Detached ***");

        mainFragmentInteractionInterface = null;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

        inflater.inflate(R.menu.send, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Only the fragment currently shown in frame_layout acts on the item; any other returns
        // false and leaves the item unhandled.
        if (!this.equals(getParentFragmentManager().findFragmentById(R.id.frame_layout))) {

            return false;
        }

        if (item.getItemId() == R.id.action_send) {

            // Hides the keyboard for whichever view has focus; with no focused view there is no
            // window token, so the step is skipped.
            InputMethodManager inputMethodManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (inputMethodManager != null && requireActivity().getCurrentFocus() != null) {

                inputMethodManager.hideSoftInputFromWindow(requireActivity().getCurrentFocus().getWindowToken(), 0);
            }

            String emailAddress = editTextEmailAddress.getText().toString();
            String messageText = editTextMessage.getText().toString();

            // Only emptiness is checked, so a single space passes; no address format check is made
            // here.
            if (emailAddress.length() == 0) {

                AlertDialog.Builder emailAddressAlertBuilder = new AlertDialog.Builder(getActivity());
                emailAddressAlertBuilder.setTitle("Send Message Error");
                emailAddressAlertBuilder.setMessage("Please enter your email address.");
                emailAddressAlertBuilder.setPositiveButton(getString(R.string.button_ok), null);
                emailAddressAlertBuilder.show();
            }
            else if (messageText.length() == 0) {

                AlertDialog.Builder messageAlertBuilder = new AlertDialog.Builder(getActivity());
                messageAlertBuilder.setTitle("Send Message Error");
                messageAlertBuilder.setMessage("Please enter your message.");
                messageAlertBuilder.setPositiveButton(getString(R.string.button_ok), null);
                messageAlertBuilder.show();
            }
            else {

                // The arguments are read back by index in doInBackground in this order, and
                // messageDeliveryId is autoboxed to Long.
                new SendMessageTask(mainFragmentInteractionInterface).execute(emailAddress, messageText, messageDeliveryId);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class SendMessageTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Each task has its own RestWebService, and onPostExecute reads that instance's state from
         * the last request.
         */
        private final RestWebService restWebService = new RestWebService();
        private final AuthenticationModel authenticationModel = AuthenticationModel.getInstance();
        private final MainFragmentInteractionInterface fragmentInteractionInterface;

        private SendMessageTask(MainFragmentInteractionInterface mainFragmentInteractionInterface) {

            this.fragmentInteractionInterface = mainFragmentInteractionInterface;
        }

        @Override
        protected void onPreExecute() {

            // Dismisses a dialog left over from an earlier send, such as a second tap while one is
            // still running, before the shared field is replaced.
            if(restProgressDialog != null) {

                restProgressDialog.dismiss();
            }

            // Indeterminate and not cancelable by the user, so it stays until onPostExecute runs
            // or a lifecycle method cancels it.
            restProgressDialog = ProgressDialog.show(getActivity(), "", "Sending...", true, false);
        }

        @Override
        protected Boolean doInBackground(Object... params) {

            String fromAddress = (String)params[0];
            String bodyText = (String)params[1];
            // The casts rely on the order used in execute; a mismatch throws ClassCastException,
            // which the catch below turns into false.
            Long messageDeliveryId = (Long)params[2];

            try {

                String url = String.format("%s/EmailToGarvavo", Constants.API_BASE_URL);

                JSONObject postVariables = new JSONObject();
                postVariables.put("FromAddress", fromAddress);
                postVariables.put("BodyText", bodyText);

                // Comparing the Long with 0 unboxes it, so an id of 0 leaves the field out of the
                // body.
                if (messageDeliveryId != 0) {

                    postVariables.put("MessageDeliveryID", messageDeliveryId);
                }

                Log.d("MyGarvaVo", "*** Email GarvaVo JSON: " + postVariables.toString() + " ***");

                restWebService.makeRequest(url, "POST", authenticationModel.getAccessToken(), postVariables);

                // Only one retry is made. If refreshTokens succeeds and a token is present, the
                // same body is posted again. A second unauthorized reply is not retried and leads
                // to logout in onPostExecute.
                if (restWebService.isUnauthorized()) {

                    if (fragmentInteractionInterface != null && fragmentInteractionInterface.refreshTokens()) {

                        if (authenticationModel.hasAccessToken()) {

                            restWebService.makeRequest(url, "POST", authenticationModel.getAccessToken(), postVariables);
                        }
                    }
                }

                // RestWebService judges success against HTTP_NO_CONTENT (204).
                return restWebService.isSuccessful(HttpURLConnection.HTTP_NO_CONTENT);
            }
            catch (Exception ex) {

                ex.printStackTrace();
            }

            // Any exception, such as a JSON or network error, ends here as false, so the user sees
            // the error alert.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (restProgressDialog != null) {

                restProgressDialog.dismiss();
            }

            // If the fragment has left its activity while the request ran, no dialog is shown and
            // no logout happens.
            if (isAdded() && fragmentInteractionInterface != null) {

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());

                // Unauthorized is checked before success, so a failed retry ends the session with
                // no alert instead of offering another try.
                if (restWebService.isUnauthorized()) {

                    fragmentInteractionInterface.logOutUnauthorized();
                    return;
                }
                else if (!success) {

                    alertBuilder.setTitle("Message GarvaVo Error");
                    alertBuilder.setMessage("There was a problem sending your message. Please try again.");
                }
                else {

                    alertBuilder.setTitle("Message GarvaVo");
                    alertBuilder.setMessage("Message sent successfully.");
                }

                // OK pops this fragment after both success and failure, so a failed send also
                // returns to the previous screen.
                alertBuilder.setPositiveButton(getString(R.string.button_ok), (dialog, which) -> fragmentInteractionInterface.popFragment());
                alertBuilder.show();
            }
        }
    }
}
