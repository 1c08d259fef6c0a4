/*
 * Lets the user pick message recipients, type a message and send it to the server as a new
 * message. The recipients row opens a recipient picker fragment, whose choice comes back through a
 * fragment result and is stored in selectedMessageRecipients and summarised in a text view. The
 * send menu item checks the input and then starts CreateMessageTask, which posts the message in
 * the background. It retries once after a token refresh if the server rejects the access token,
 * then shows a result dialog or logs the user out. The host activity must implement
 * MainFragmentInteractionInterface, which is used for navigation, token refresh and screen
 * tracking.
 */
package com.garvavo.ui.main.messages.create;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mytelemed.android.R;
import com.garvavo.config.Constants;
import com.garvavo.data.model.AccountInterface;
import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.data.model.RecipientInterface;
import com.garvavo.data.model.RegisteredDeviceModel;
import com.garvavo.data.remote.RestWebService;
import com.garvavo.ui.main.MainFragmentInteractionInterface;
import com.garvavo.ui.main.messages.recipients.MessageRecipientsFragment;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageCreateFragment extends Fragment
{
    /**
     * Account the message is sent from, read from the "account" argument; its id goes into the
     * request and it is passed on to the recipient picker.
     */
    private AccountInterface account;

    /**
     * When true, the missing-account check in onCreate and screen tracking in onResume are
     * skipped.
     */
    protected Boolean isForwardMessage = false;

    /**
     * Shared by every CreateMessageTask run and the lifecycle callbacks, so any open "Sending..."
     * dialog can be closed from either side.
     */
    protected ProgressDialog restProgressDialog;
    protected MainFragmentInteractionInterface mainFragmentInteractionInterface;

    protected EditText editTextMessage;
    protected TextView textViewMessageRecipients;

    /**
     * Holds the recipients currently chosen for the message; it is replaced, not edited in place,
     * whenever the picker returns a result, and send is refused while it is empty.
     */
    protected List<RecipientInterface> messageRecipients = new ArrayList<>();
    protected List<RecipientInterface> selectedMessageRecipients = new ArrayList<>();

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.d("MyGarvaVo", "*** Message Create Fragment Attached ***");

        // The host is kept as the navigation and token-refresh interface; any other host fails
        // fast with a RuntimeException.
        if (context instanceof MainFragmentInteractionInterface)
        {
            mainFragmentInteractionInterface = (MainFragmentInteractionInterface) context;
            return;
        }
        throw new RuntimeException(context.toString()
                + " must implement MainFragmentInteractionInterface");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("MyGarvaVo", "*** Message Create Fragment Created ***");
        setHasOptionsMenu(true);

        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("account"))
        {
            account = bundle.getParcelable("account");
        }

        // Without an account there is nothing to send from, so the fragment removes itself unless
        // it is in forward mode.
        if (!isForwardMessage && account == null)
        {
            Log.d("MyGarvaVo", "*** Account Not Found ***");
            if (mainFragmentInteractionInterface != null)
            {
                mainFragmentInteractionInterface.popFragment();
            }
        }

        FragmentManager fragmentManager = getParentFragmentManager();
        // Registered with this fragment as lifecycle owner, so the picker's result is delivered
        // once this fragment is active again; an absent "messageRecipients" list arrives as null
        // and clears the selection.
        fragmentManager.setFragmentResultListener("onMessageRecipientsSelection", this, (requestKey, selectedResult) ->
        {
            setSelectedMessageRecipients(selectedResult.getParcelableArrayList("messageRecipients"));
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d("MyGarvaVo", "*** Message Create Fragment View Created ***");

        View fragmentMessageCreate = inflater.inflate(R.layout.fragment_message_create, container, false);
        LinearLayout layoutMessageRecipients = fragmentMessageCreate.findViewById(R.id.layoutMessageRecipients);
        textViewMessageRecipients = fragmentMessageCreate.findViewById(R.id.textViewMessageRecipients);
        layoutMessageRecipients.setOnClickListener(v -> goToMessageRecipients());

        editTextMessage = fragmentMessageCreate.findViewById(R.id.editTextMessage);
        // Posted so it runs after layout, when the edit text's top position is known; the root's
        // hit rectangle is cut down to start at the edit text's top, and touches in that area go
        // to the edit text, so taps below the field still reach it.
        fragmentMessageCreate.post(() ->
        {
            Rect touchTargetRect = new Rect();
            fragmentMessageCreate.getHitRect(touchTargetRect);
            touchTargetRect.top = editTextMessage.getTop();
            fragmentMessageCreate.setTouchDelegate(new TouchDelegate(touchTargetRect, editTextMessage));
        });

        return fragmentMessageCreate;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d("MyGarvaVo", "*** Message Create Fragment Resumed ***");
        if (!isForwardMessage)
        {
            mainFragmentInteractionInterface.trackScreenView("MessageCreateFragment");
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d("MyGarvaVo", "*** Message Create Fragment Paused ***");
        // Cancelling here stops the progress dialog from outliving the visible screen while a send
        // is still running.
        if (this.restProgressDialog != null)
        {
            this.restProgressDialog.cancel();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.d("MyGarvaVo", "*** Message Create Fragment Stopped ***");
        if (this.restProgressDialog != null)
        {
            this.restProgressDialog.cancel();
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        Log.d("MyGarvaVo", "*** Message Create Fragment Detached ***");
        mainFragmentInteractionInterface = null;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater)
    {
        // Overrides the menu from the parent
        menu.clear();

        menuInflater.inflate(R.menu.send, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        // Used to prevent the parent menu options from carrying into children fragments.
        // Only trigger the current fragments options.
        Fragment currentFragment = getParentFragmentManager().findFragmentById(R.id.frame_layout);
        // The options call also reaches fragments that are not in front; only the fragment
        // currently in R.id.frame_layout handles it.
        if (currentFragment == null || !this.equals(currentFragment))
        {
            return false;
        }

        if (item.getItemId() == R.id.action_send)
        {
            // Hides the keyboard before any dialog appears, and only when a view has focus to
            // supply a window token.
            InputMethodManager inputMethodManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null && requireActivity().getCurrentFocus() != null)
            {
                inputMethodManager.hideSoftInputFromWindow(requireActivity().getCurrentFocus().getWindowToken(), 0);
            }
            String messageText = editTextMessage.getText().toString();
            try
            {
                // Recipients are checked before the text, so with neither set only the recipient
                // error is shown.
                if (selectedMessageRecipients.isEmpty())
                {
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());
                    errorDialog.setTitle("New Message Error");
                    errorDialog.setMessage("Please select at least one recipient for the message.");
                    errorDialog.setPositiveButton(getString(R.string.button_ok), null);
                    errorDialog.show();
                }
                else if (messageText.length() == 0)
                {
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());
                    errorDialog.setTitle("New Message Error");
                    errorDialog.setMessage("Please enter your message.");
                    errorDialog.setPositiveButton(getString(R.string.button_ok), null);
                    errorDialog.show();
                }
                else
                {
                    RegisteredDeviceModel registeredDeviceModel = RegisteredDeviceModel.getInstance();
                    // Arguments must be in this order and of these types: message text, account id
                    // as Long, device id as String, because doInBackground casts them by position.
                    new CreateMessageTask(mainFragmentInteractionInterface, selectedMessageRecipients).execute(messageText, account.getId(), registeredDeviceModel.getId());
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // The send item counts as handled even if validation failed or an exception was
            // caught.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void goToMessageRecipients()
    {
        Bundle messageRecipientsBundle = new Bundle();
        Fragment messageRecipientsFragment = new MessageRecipientsFragment();
        // "Create" tells the picker it is working for a new message; the current selection is also
        // passed so the picker can start from it.
        messageRecipientsBundle.putString("messageRecipientType", "Create");
        messageRecipientsBundle.putParcelable("selectedAccount", account);

        if (selectedMessageRecipients != null)
        {
            // The cast holds because the field only ever holds an ArrayList, either a new one or
            // the list from getParcelableArrayList.
            messageRecipientsBundle.putParcelableArrayList("selectedMessageRecipients", (ArrayList<? extends Parcelable>) selectedMessageRecipients);
        }
        messageRecipientsFragment.setArguments(messageRecipientsBundle);
        if (mainFragmentInteractionInterface != null)
        {
            mainFragmentInteractionInterface.addFragment(messageRecipientsFragment,
                    getString(R.string.toolbar_title_message_recipients));
        }
    }

    /**
     * Stores the picked recipients and writes a short summary: one name gives the full name, two
     * give "Smith & Jones", and more give two last names plus a count, so five recipients show
     * "Smith, Jones & 3 more...".
     */
    private void setSelectedMessageRecipients(List<RecipientInterface> messageRecipients)
    {
        if (messageRecipients == null || messageRecipients.isEmpty())
        {
            // A null or empty result resets to a fresh empty list, so the later emptiness check in
            // send works and the label is cleared.
            selectedMessageRecipients = new ArrayList<>();
            // Reset the text for the TextView.
            textViewMessageRecipients.setText("");
            return;
        }
        selectedMessageRecipients = messageRecipients;

        // Build the names string for the TextView.
        int messageRecipientsCount = messageRecipients.size();
        RecipientInterface messageRecipient1 = messageRecipients.get(0);
        RecipientInterface messageRecipient2 = null;
        if (messageRecipientsCount > 1)
        {
            messageRecipient2 = messageRecipients.get(1);
        }
        String textViewText = "";
        switch (messageRecipientsCount)
        {
            case 1:
                textViewText = messageRecipient1.getName();
                break;
            case 2:
                if (messageRecipient2 != null)
                {
                    textViewText = messageRecipient1.getLastName() + " & " + messageRecipient2.getLastName();
                }
                break;
            default:
                if (messageRecipient2 != null)
                {
                    textViewText = messageRecipient1.getLastName() + ", "
                                    + messageRecipient2.getLastName() + " & "
                                    + (messageRecipientsCount - 2) + " more...";
                }
                break;
        }

        // Update the text of the TextView.
        textViewMessageRecipients.setText(textViewText);
    }

    /**
     * Sends one message off the main thread; the progress dialog, fragment state and result
     * dialogs are handled in the UI thread callbacks.
     */
    private class CreateMessageTask extends AsyncTask<Object, Void, Boolean>
    {
        private final RestWebService restWebService = new RestWebService();
        private final AuthenticationModel authenticationModel = AuthenticationModel.getInstance();

        /**
         * Captured when the task is built, so a later selection change on the fragment, which
         * assigns a new list, does not alter what this run sends.
         */
        private final List<RecipientInterface> selectedMessageRecipients;
        private final MainFragmentInteractionInterface fragmentInteractionInterface;

        private CreateMessageTask(MainFragmentInteractionInterface fragmentInteractionInterface, List<RecipientInterface> selectedMessageRecipients)
        {
            this.fragmentInteractionInterface = fragmentInteractionInterface;
            this.selectedMessageRecipients = selectedMessageRecipients;
        }

        @Override
        protected void onPreExecute()
        {
            if (restProgressDialog != null)
            {
                restProgressDialog.dismiss();
            }
            // Any earlier dialog is dismissed first so only one shows; this one is indeterminate
            // and cannot be cancelled by the user.
            restProgressDialog = ProgressDialog.show(getActivity(), "", "Sending...", true, false);
        }

        @Override
        protected Boolean doInBackground(Object... params)
        {
            String messageText = (String)params[0];
            Long accountId = (Long)params[1];
            String senderDeviceId = (String) params[2];

            try
            {
                String restEndPoint = String.format("%s/NewMsg", Constants.API_BASE_URL);
                JSONObject messageJson = new JSONObject();

                JSONArray messageRecipientIds = new JSONArray();
                // Only recipient ids are sent, in selection order.
                for (int i = 0; i < selectedMessageRecipients.size(); i++)
                {
                    messageRecipientIds.put(selectedMessageRecipients.get(i).getId());
                }

                messageJson.put("AccountID", accountId);
                // DoChase is always false for messages created here.
                messageJson.put("DoChase", false);
                messageJson.put("MessageRecipients", messageRecipientIds);
                messageJson.put("MessageText", messageText);
                messageJson.put("SenderDeviceID", senderDeviceId);

                Log.d("MyGarvaVo", "*** Create Message JSON: " + messageJson.toString() + " ***");
                // The first try uses the current access token from the shared AuthenticationModel.
                restWebService.makeRequest(restEndPoint, "POST", authenticationModel.getAccessToken(), messageJson);
                if (restWebService.isUnauthorized())
                {
                    // Unauthorized, attempt to refresh the tokens.
                    if (fragmentInteractionInterface != null &&
                            fragmentInteractionInterface.refreshTokens() &&
                            authenticationModel.hasAccessToken())
                    {
                        // Reattempt the request with the new access token.
                        restWebService.makeRequest(restEndPoint, "POST", authenticationModel.getAccessToken(), messageJson);
                    }
                }

                // Success is decided by asking the web service about status 204 No Content for the
                // last request made; any exception while building or sending gives false.
                return restWebService.isSuccessful(HttpURLConnection.HTTP_NO_CONTENT);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            if (restProgressDialog != null)
            {
                restProgressDialog.dismiss();
            }

            // If the fragment has left its activity, or the host interface is gone, no dialog is
            // built, since getActivity and getString need an attached fragment.
            if (!MessageCreateFragment.this.isAdded() || fragmentInteractionInterface == null)
            {
                return;
            }

            // Still unauthorized after the retry means the session cannot be recovered, so this
            // takes priority over the plain error dialog.
            if (restWebService.isUnauthorized())
            {
                fragmentInteractionInterface.logOutUnauthorized();
            }
            else if (!success)
            {
                AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());
                errorDialog.setTitle("New Message Error");
                errorDialog.setMessage("There was a problem sending your message. Please try again.");
                errorDialog.setPositiveButton(getString(R.string.button_ok), null);
                errorDialog.show();
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("New Message");
                builder.setMessage("Message sent successfully.");
                builder.setPositiveButton(getString(R.string.button_ok), (dialog, which) ->
                {
                    // Leaving the screen only after the user confirms keeps the success message
                    // visible until then.
                    fragmentInteractionInterface.popFragment();
                });
                builder.show();
            }
        }
    }
}
