/*
 * Lets the user forward an existing message, passed in through the fragment arguments, to
 * recipients they pick, with optional comment text. It builds on the inherited message-creation
 * screen and reuses its fields: recipient lists, message box, progress dialog and host interface.
 * onCreate reads the message and an optional recipient list, and leaves the screen when no message
 * came in. The send menu item checks that at least one recipient is selected and then runs
 * ForwardMessageTask. That task posts the forward request and, only if the forward succeeds and
 * the text is non-empty, a comment request. Its onPostExecute shows a dialog for the outcome, or
 * logs out on an unauthorized result.
 */
package com.garvavo.ui.main.messages.forward;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mytelemed.android.R;
import com.garvavo.config.Constants;
import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.data.model.MessageInterface;
import com.garvavo.data.model.RecipientInterface;
import com.garvavo.data.remote.RestWebService;
import com.garvavo.ui.main.MainFragmentInteractionInterface;
import com.garvavo.ui.main.messages.create.MessageCreateFragment;
import com.garvavo.ui.main.messages.recipients.MessageRecipientsFragment;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Forward Message Fragment
 * <p>
 * Fragment used to forward messages
 */
public class MessageForwardFragment extends MessageCreateFragment {

    // Fields
    private MessageInterface message;
    /**
     * True only when the arguments carried a recipient list; goToMessageRecipients passes that
     * list on to the picker only in this case.
     */
    private Boolean didReceiveMessageRecipientsFromBundle = false;

    /**
     * Lifecycle Events
     */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("MyGarvaVo", "*** Message Forward Fragment Attached ***");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that anything the inherited onCreate does already sees
        // forward mode.
        isForwardMessage = true;
        super.onCreate(savedInstanceState);
        Log.d("MyGarvaVo", "*** Message Forward Fragment Created ***");
        setHasOptionsMenu(true);

        // Get Reference to Bundle
        Bundle bundle = getArguments();

        if (bundle != null) {
            // Get Message
            if (bundle.containsKey("message")) {
                message = bundle.getParcelable("message");
            }

            // Get Message Recipients
            if (bundle.containsKey("messageRecipients")) {
                // The entry must hold Parcelable RecipientInterface objects, because the list is
                // later cast back to ArrayList and handed on as parcelables.
                messageRecipients = bundle.getParcelableArrayList("messageRecipients");
                didReceiveMessageRecipientsFromBundle = true;
            }
        }

        // Leave the screen if there is no message to forward
        if (message == null) {
            Log.d("MyGarvaVo", "*** Message Not Found ***");
            // The host reference can still be null at this point, so the pop is skipped rather
            // than risking a NullPointerException.
            if (mainFragmentInteractionInterface != null) {
                mainFragmentInteractionInterface.popFragment();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("MyGarvaVo", "*** Message Forward Fragment View Created ***");
        // The layout must contain layoutMessageRecipients, textViewMessageRecipients and
        // editTextMessage, or the lookups below return null and the listener and hint calls fail.
        View view = inflater.inflate(R.layout.fragment_message_forward, container, false);

        LinearLayout layoutMessageRecipients = view.findViewById(R.id.layoutMessageRecipients);
        textViewMessageRecipients = view.findViewById(R.id.textViewMessageRecipients);

        layoutMessageRecipients.setOnClickListener(v -> goToMessageRecipients());

        editTextMessage = view.findViewById(R.id.editTextMessage);
        editTextMessage.setHint(R.string.message_forward_text_message);

        // this makes the whole area count for the touch event triggering focus
        view.post(() -> {
            // Posted so that it runs after layout, when editTextMessage.getTop() holds a real
            // value; before layout it would be 0.
            Rect delegateArea = new Rect();
            view.getHitRect(delegateArea);
            // The delegate area runs from the top of the message box down to the bottom of the
            // root's hit rect, so a tap in the empty space below the box is routed to the box.
            delegateArea.top = editTextMessage.getTop();
            view.setTouchDelegate(new TouchDelegate(delegateArea, editTextMessage));
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MyGarvaVo", "*** Message Forward Fragment Resumed ***");
        mainFragmentInteractionInterface.trackScreenView("MessageForwardFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("MyGarvaVo", "*** Message Forward Fragment Paused ***");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("MyGarvaVo", "*** Message Forward Fragment Stopped ***");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("MyGarvaVo", "*** Message Forward Fragment Detached ***");
    }

    /**
     * Toolbar
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only handle the action when this fragment is the one displayed
        if (!equals(getParentFragmentManager().findFragmentById(R.id.frame_layout))) {
            // Returning false leaves the menu event for whichever fragment is actually on screen.
            return false;
        }

        if (item.getItemId() == R.id.action_send) {
            // Hides the soft keyboard before any dialog appears, but only when a view currently
            // has focus.
            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && requireActivity().getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(requireActivity().getCurrentFocus().getWindowToken(), 0);
            }

            String messageText = editTextMessage.getText().toString();
            try {
                // With no recipient selected, only an error dialog is shown and no request is
                // made.
                if (selectedMessageRecipients.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Forward Message Error");
                    builder.setMessage("Please select at least one recipient for the message.");
                    builder.setPositiveButton(getString(R.string.button_ok), null);
                    builder.show();
                } else {
                    // The argument order must match the casts in doInBackground: a Long id, a
                    // Boolean sent flag, then the comment String.
                    new ForwardMessageTask(mainFragmentInteractionInterface, selectedMessageRecipients)
                            .execute(message.getId(), message.isSentMessage(), messageText);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The send item counts as handled even when validation failed or the task could not
            // start.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void goToMessageRecipients() {
        Bundle args = new Bundle();
        Fragment fragment = new MessageRecipientsFragment();

        // Put arguments on bundle
        args.putString("messageRecipientType", "Forward");
        // The casts require both lists to be ArrayList instances at runtime; any other List type
        // throws ClassCastException here.
        if (didReceiveMessageRecipientsFromBundle && messageRecipients != null) {
            args.putParcelableArrayList("messageRecipients", (ArrayList<? extends Parcelable>) messageRecipients);
        }
        if (selectedMessageRecipients != null) {
            // Passes the current selection so the picker can open with those recipients already
            // checked.
            args.putParcelableArrayList("selectedMessageRecipients", (ArrayList<? extends Parcelable>) selectedMessageRecipients);
        }
        fragment.setArguments(args);

        if (mainFragmentInteractionInterface != null) {
            mainFragmentInteractionInterface.addFragment(
                    fragment, getString(R.string.toolbar_title_message_recipients));
        }
    }

    /**
     * AsyncTask to Forward a Message
     */
    private class ForwardMessageTask extends AsyncTask<Object, Void, Boolean> {

        // Properties
        private final RestWebService restWebService = new RestWebService();
        /**
         * Set once the forward request succeeds. If the later comment request fails, onPostExecute
         * uses it to tell "forwarded but comment failed" apart from "forward failed".
         */
        private Boolean isMessageForwarded = false;

        // Dependencies
        private final AuthenticationModel authenticationModel = AuthenticationModel.getInstance();
        private final MainFragmentInteractionInterface fragmentInteractionInterface;
        /**
         * Captured when the task is built, so the request uses the selection that existed when
         * Send was tapped.
         */
        private final List<RecipientInterface> selectedMessageRecipients;

        // Constructor
        private ForwardMessageTask(MainFragmentInteractionInterface fragmentInteractionInterface,
                                   List<RecipientInterface> selectedMessageRecipients) {
            this.fragmentInteractionInterface = fragmentInteractionInterface;
            this.selectedMessageRecipients = selectedMessageRecipients;
        }

        @Override
        protected void onPreExecute() {
            if (restProgressDialog != null) {
                // Any dialog still showing is closed first so that two progress dialogs never
                // stack; the new one is indeterminate and cannot be cancelled.
                restProgressDialog.dismiss();
            }
            restProgressDialog = ProgressDialog.show(getActivity(), "", "Forwarding...", true, false);
        }

        @Override
        protected Boolean doInBackground(Object... args) {
            // Get Args
            Long messageId = (Long) args[0];
            // Decides which JSON key names the message: MessageID for a sent message,
            // MessageDeliveryID otherwise.
            Boolean isSentMessage = (Boolean) args[1];
            String comment = (String) args[2];

            try {
                // Make Request
                String url = String.format("%s/FwdMsgs", Constants.API_BASE_URL);
                JSONObject jsonObject = new JSONObject();
                JSONArray msgRecipientIds = new JSONArray();
                // Each selected recipient adds its id to the MessageRecipients array, in selection
                // order.
                for (int i = 0; i < selectedMessageRecipients.size(); i++) {
                    msgRecipientIds.put(selectedMessageRecipients.get(i).getId());
                }
                jsonObject.put("MessageRecipients", msgRecipientIds);
                if (isSentMessage) {
                    jsonObject.put("MessageID", message.getId());
                } else {
                    jsonObject.put("MessageDeliveryID", message.getId());
                }
                Log.d("MyGarvaVo", "*** Forward Message JSON: " + jsonObject.toString() + " ***");
                restWebService.makeRequest(url, "POST", authenticationModel.getAccessToken(), jsonObject);

                // Use Token to Retry Call If Necessary
                if (restWebService.isUnauthorized()) {
                    if (fragmentInteractionInterface != null && fragmentInteractionInterface.refreshTokens()) {
                        if (authenticationModel.hasAccessToken()) {
                            restWebService.makeRequest(url, "POST", authenticationModel.getAccessToken(), jsonObject);
                        }
                    }
                }

                // Return Boolean for Status
                if (restWebService.isSuccessful(HttpURLConnection.HTTP_NO_CONTENT)) {
                    isMessageForwarded = true;
                    // Example: forward returns 204 and the comment is "FYI", so the task's result
                    // is addComment's result. With an empty comment the task returns true without
                    // a second request.
                    if (comment.length() > 0) {
                        return addComment(comment, messageId, isSentMessage);
                    } else {
                        return true;
                    }
                }
            } catch (Exception e) {
                // Any exception, including a JSON or cast failure, falls through to a false
                // result; isMessageForwarded keeps whatever value it had reached.
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Add comment to message if needed
         *
         * @param comment       Text of comment to add to message
         * @param messageId     ID of message to which comment will be added
         * @param isSentMessage Type of message to which comment will be added
         * @return True if comment successfully added, False otherwise
         */
        protected Boolean addComment(String comment, Long messageId, Boolean isSentMessage) {
            // Uses the same restWebService as the forward call, so the unauthorized check in
            // onPostExecute is made on that same object after this request.
            try {
                // Make Request
                String url = String.format("%s/Comments", Constants.API_BASE_URL);
                JSONObject jsonObject = new JSONObject();
                // The key choice matches the forward request, so the comment attaches to the same
                // kind of message record.
                if (isSentMessage) {
                    jsonObject.put("MessageID", messageId);
                } else {
                    jsonObject.put("MessageDeliveryID", messageId);
                }
                jsonObject.put("CommentText", comment);
                Log.d("MyGarvaVo", "*** Add Comment JSON: " + jsonObject.toString() + " ***");
                restWebService.makeRequest(url, "POST", authenticationModel.getAccessToken(), jsonObject);

                // Use Token to Retry Call If Necessary
                if (restWebService.isUnauthorized()) {
                    if (fragmentInteractionInterface != null && fragmentInteractionInterface.refreshTokens()) {
                        if (authenticationModel.hasAccessToken()) {
                            restWebService.makeRequest(url, "POST", authenticationModel.getAccessToken(), jsonObject);
                        }
                    }
                }

                // Return Boolean for Status
                return restWebService.isSuccessful(HttpURLConnection.HTTP_NO_CONTENT);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (restProgressDialog != null) {
                restProgressDialog.dismiss();
            }

            // Skips all UI work when the fragment is no longer added or the host was captured as
            // null.
            if (isAdded() && fragmentInteractionInterface != null) {
                // An unauthorized state is checked before the success flag, so it leads to logout
                // rather than an error dialog.
                if (restWebService.isUnauthorized()) {
                    fragmentInteractionInterface.logOutUnauthorized();
                } else if (!success) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Forward Message Error");
                    if (isMessageForwarded) {
                        builder.setMessage("Message forwarded successfully, but there was a problem adding your comment. Please retry your comment from the Message Detail screen.");
                    } else {
                        builder.setMessage("There was a problem forwarding the message. Please try again.");
                    }
                    builder.setPositiveButton(getString(R.string.button_ok), null);
                    builder.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Forward Message");
                    builder.setMessage("Message forwarded successfully.");
                    // The screen is popped only when the user confirms the success dialog.
                    builder.setPositiveButton(getString(R.string.button_ok), (dialog, which) -> fragmentInteractionInterface.popFragment());
                    builder.show();
                }
            }
        }
    }

}
