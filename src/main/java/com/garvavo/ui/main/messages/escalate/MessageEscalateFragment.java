/*
 * Escalates one message to an on-call slot. onCreate reads the slot, the message and a recipient
 * list from the arguments, and onCreateView shows the slot's name and who is on call now. If the
 * slot is the user's own, the menu offers Next, which opens a recipient picker; otherwise it
 * offers Send. The picker returns its choice through a fragment result, which starts
 * EscalateMessageTask with that recipient; Send starts the task with no recipient. The task posts
 * the request in the background, tries once more after a token refresh, then shows an alert and on
 * success returns to the message detail screen. restProgressDialog is shared by the task and the
 * pause and stop handlers.
 */
package com.garvavo.ui.main.messages.escalate;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.mytelemed.android.R;
import com.garvavo.config.Constants;
import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.data.model.MessageInterface;
import com.garvavo.data.model.OnCallSlotModel;
import com.garvavo.data.model.RecipientInterface;
import com.garvavo.data.remote.RestWebService;
import com.garvavo.ui.main.MainFragmentInteractionInterface;
import com.garvavo.ui.main.messages.recipients.MessageRecipientsFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MessageEscalateFragment extends Fragment {

    private MainFragmentInteractionInterface mainFragmentInteractionInterface;

    private MessageInterface message;

    /**
     * Required: onCreateView and onCreateOptionsMenu read it without a null check.
     */
    private OnCallSlotModel escalationSlot;
    /**
     * Starts empty and is replaced only when the arguments carry "messageRecipients"; both sources
     * are ArrayLists, which the cast in goToMessageRecipients needs.
     */
    private List<RecipientInterface> messageRecipients = new ArrayList<>();

    /**
     * At most one dialog is tracked: each task closes the previous one, and pause or stop cancels
     * the current one.
     */
    private ProgressDialog restProgressDialog;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log.d("MyGarvaVo", "*** Message Escalate Fragment Attached ***");
        if (context instanceof MainFragmentInteractionInterface) {
            mainFragmentInteractionInterface = (MainFragmentInteractionInterface) context;
        }
        else {
            throw new RuntimeException(context.toString()
                    + " must implement MainFragmentInteractionInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MyGarvaVo", "*** Message Escalate Fragment Created ***");
        setHasOptionsMenu(true);
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("escalationSlot")) {
                this.escalationSlot = arguments.getParcelable("escalationSlot");
            }
            if (arguments.containsKey("message")) {
                this.message = arguments.getParcelable("message");
            }
            if (arguments.containsKey("messageRecipients")) {
                this.messageRecipients = arguments.getParcelableArrayList("messageRecipients");
            }
        }

        // onAttach runs before onCreate, so the host is normally set here; a missing slot or
        // message asks the host to pop this screen.
        if (escalationSlot == null) {
            Log.d("MyGarvaVo", "*** Escalation Slot Not Found ***");
            if (mainFragmentInteractionInterface != null) {
                mainFragmentInteractionInterface.popFragment();
            }
        }

        if (message == null) {
            Log.d("MyGarvaVo", "*** Message Data Not Found ***");
            if (mainFragmentInteractionInterface != null) {
                mainFragmentInteractionInterface.popFragment();
            }
        }

        // The picker screen delivers its choice under this key. Because the listener is tied to
        // this fragment's lifecycle, a result is delivered only once this fragment is started
        // again.
        getParentFragmentManager().setFragmentResultListener("onMessageRecipientsSelection",
                this,
                (requestKey, bundle) -> {
                    // The chosen recipient goes into the request as RedirectRecipient, together
                    // with this screen's message id.
                    final RecipientInterface messageRecipient =
                            bundle.getParcelable("messageRecipient");
                    new EscalateMessageTask(mainFragmentInteractionInterface).execute(
                            message.getId(),
                            messageRecipient
                    );
                });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("MyGarvaVo", "*** Message Escalate Fragment View Created ***");
        View view = inflater.inflate(R.layout.fragment_message_escalate, container, false);
        LinearLayout layoutOnCallSlot = view.findViewById(R.id.layoutAdapterOnCallSlot);
        TextView textViewOnCallSlotCurrentOnCall =
                view.findViewById(R.id.textViewOnCallSlotCurrentOnCall);
        TextView textViewOnCallSlotName = view.findViewById(R.id.textViewOnCallSlotName);

        // Bolds and lightens only the value after the label, in the same way as the account key in
        // the message detail header.
        final String currentOnCallLabel = getString(R.string.on_call_slots_text_current_on_call);
        SpannableString currentOnCall = new SpannableString(
                currentOnCallLabel + " " + escalationSlot.getCurrentOnCall());
        currentOnCall.setSpan(new StyleSpan(Typeface.BOLD), currentOnCallLabel.length(),
                currentOnCall.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TypefaceSpan typefaceSpan = new TypefaceSpan("sans-serif-light");
        currentOnCall.setSpan(typefaceSpan, currentOnCallLabel.length(),
                currentOnCall.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textViewOnCallSlotCurrentOnCall.setText(currentOnCall);

        textViewOnCallSlotName.setText(escalationSlot.getName());
        // Clears the padding of the reused on-call slot row layout so it fits this screen.
        layoutOnCallSlot.setPadding(0, 0, 0, 0);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("MyGarvaVo", "*** Message Escalate Fragment Started ***");

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MyGarvaVo", "*** Message Escalate Fragment Resumed ***");
        // Reports the screen name to the host for analytics each time the screen is resumed.
        mainFragmentInteractionInterface.trackScreenView("MessageEscalateFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("MyGarvaVo", "*** Message Escalate Fragment Paused ***");
        // Cancelling on both pause and stop keeps the dialog from outliving the visible screen; a
        // cancel on a dialog already closed has no effect.
        if (restProgressDialog != null) {
            restProgressDialog.cancel();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("MyGarvaVo", "*** Message Escalate Fragment Stopped ***");
        if (restProgressDialog != null) {
            restProgressDialog.cancel();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("MyGarvaVo", "*** Message Escalate Fragment View Destroyed ***");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("MyGarvaVo", "*** Message Escalate Fragment Destroyed ***");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("MyGarvaVo", "*** Message Escalate Fragment Detached ***");
        mainFragmentInteractionInterface = null;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        menu.clear();
        // Only the user's own slot needs a recipient choice first; any other slot is escalated
        // directly with Send.
        if (escalationSlot.isSelfOnCallSlot()) {
            inflater.inflate(R.menu.next, menu);
        }
        else {
            inflater.inflate(R.menu.send, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        // Only process the command if the fragment is the active fragment.
        if (!this.equals(
                getParentFragmentManager().findFragmentById(R.id.frame_layout)
        )) {
            // Returning false leaves the item to the fragment that currently sits in frame_layout,
            // so a screen lower in the stack does not act on it.
            return false;
        }

        // Next hides the keyboard and opens the picker, then falls through to the superclass
        // result instead of returning true.
        if (item.getItemId() == R.id.action_next) {
            InputMethodManager imm =
                    (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && requireActivity().getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(requireActivity().getCurrentFocus().getWindowToken(), 0);
            }
            goToMessageRecipients();
        }
        else if (item.getItemId() == R.id.action_send) {
            InputMethodManager imm =
                    (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && requireActivity().getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(requireActivity().getCurrentFocus().getWindowToken(), 0);
            }
            // A null recipient leaves RedirectRecipient out of the JSON, so the request carries
            // only the delivery id and the slot-escalation flag.
            new EscalateMessageTask(mainFragmentInteractionInterface).execute(
                    message.getId(),
                    null
            );
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void goToMessageRecipients() {
        Bundle args = new Bundle();
        Fragment fragment = new MessageRecipientsFragment();
        // The picker reads "Escalate" to know which flow it serves, and gets the recipient list
        // and the selected slot with it.
        args.putString("messageRecipientType", "Escalate");
        args.putParcelableArrayList("messageRecipients",
                (ArrayList<? extends Parcelable>) this.messageRecipients);
        escalationSlot.testParcelable();
        args.putParcelable("selectedOnCallSlot", escalationSlot);
        fragment.setArguments(args);

        // Navigation is skipped when the fragment has already been detached from its host.
        if (mainFragmentInteractionInterface != null) {
            this.mainFragmentInteractionInterface.addFragment(
                    fragment,
                    getString(R.string.toolbar_title_message_recipient));
        }
    }

    /**
     * Runs one escalation request. Its parameters are the message id as a Long and a
     * RecipientInterface, which may be null. As an inner class it shares restProgressDialog and
     * the fragment's state.
     */
    private class EscalateMessageTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * A new web service is created for each task; onPostExecute reads the state of its last
         * request.
         */
        private final RestWebService restWebService = new RestWebService();
        private final AuthenticationModel authenticationModel =
                AuthenticationModel.getInstance();
        /**
         * Captured when the task is built, so onDetach clearing the fragment's field does not
         * clear this copy.
         */
        private final MainFragmentInteractionInterface fragmentInteractionInterface;

        private EscalateMessageTask(MainFragmentInteractionInterface fragmentInteractionInterface) {
            this.fragmentInteractionInterface = fragmentInteractionInterface;
        }

        @Override
        protected void onPreExecute() {
            // Close any existing restProgressDialog
            if (restProgressDialog != null) {
                restProgressDialog.dismiss();
            }
            // Show restProgressDialog while attempting to escalate the message
            restProgressDialog = ProgressDialog.show(getActivity(), "",
                    "Sending...", true, false);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // The casts require params[0] to be a Long and params[1] to be a RecipientInterface or
            // null; anything else throws here, outside the try block.
            final Long messageId = (Long) params[0];
            final RecipientInterface messageRecipient = (RecipientInterface) params[1];

            try {
                // Build the URL
                final String url = String.format("%s/MsgRedirectionRequests",
                        Constants.API_BASE_URL);
                // Build the JSON
                JSONObject json = new JSONObject();
                json.put("DeliveryID", messageId);
                if (messageRecipient != null) {
                    json.put("RedirectRecipient", messageRecipient.toJSON());
                }
                // Sent on every request, whether or not a recipient is given.
                json.put("UseSlotEscalation", true);

                Log.d("MyGarvaVo", "*** Escalate Message JSON: " + json.toString() + " ***");

                // Make the initial request.
                restWebService.makeRequest(
                        url,
                        "POST",
                        authenticationModel.getAccessToken(),
                        json);

                // At most one retry: if the refresh fails or leaves no access token, the
                // unauthorized state remains and onPostExecute logs the user out.
                if (restWebService.isUnauthorized()) {
                    // Refresh the access token.
                    if (fragmentInteractionInterface != null) {
                        if (fragmentInteractionInterface.refreshTokens()) {
                            // If the access token refresh was successful,
                            // then resend the request.
                            if (authenticationModel.hasAccessToken()) {
                                restWebService.makeRequest(
                                        url,
                                        "POST",
                                        authenticationModel.getAccessToken(),
                                        json);
                            }
                        }
                    }
                }

                return restWebService.isSuccessful();
            }
            catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Hide the REST request restProgressDialog.
            if (restProgressDialog != null) {
                restProgressDialog.dismiss();
            }

            // If the fragment was detached while the request ran, no dialog is shown and no
            // navigation happens.
            if (!isAdded() || fragmentInteractionInterface == null)
                return;

            // Still unauthorized after the single retry means the session cannot be recovered, so
            // the host logs out.
            if (restWebService.isUnauthorized()) {
                fragmentInteractionInterface.logOutUnauthorized();
            }
            else {
                if (!success) {
                    // Show alert.
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(getActivity());
                    builder.setTitle("Escalate Message Error");
                    builder.setMessage("There was a problem escalating your message. " +
                            "Please try again.");
                    builder.setPositiveButton(getString(R.string.button_ok), null);
                    builder.show();
                }
                else {
                    // Show alert.
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(getActivity());
                    builder.setTitle("Escalate Message");
                    builder.setMessage("Message escalated successfully.");
                    // Only after the user taps OK does the host pop back to the screen titled as
                    // message detail.
                    builder.setPositiveButton(getString(R.string.button_ok), (dialog, which) -> {
                        fragmentInteractionInterface.popToFragment(
                                getString(R.string.toolbar_title_message_detail));
                    });
                    builder.show();
                }
            }
        }
    }
}
