/*
 * Lets the user redirect one message either to a recipient or to an on-call slot. The message and
 * both candidate lists arrive as fragment arguments, and each non-empty list shows a button that
 * opens a picker fragment carrying the lists. The pickers report back through the parent fragment
 * manager under two result keys. Each result starts a RedirectMessageTask, which posts the
 * redirect, retries once after a token refresh, and then shows an outcome dialog or logs the user
 * out. The task and the pause and stop callbacks share the fragment's progress dialog field.
 */
package com.garvavo.ui.main.messages.redirect;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mytelemed.android.R;
import com.garvavo.config.Constants;
import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.data.model.MessageInterface;
import com.garvavo.data.model.OnCallSlotModel;
import com.garvavo.data.model.RecipientInterface;
import com.garvavo.data.remote.RestWebService;
import com.garvavo.ui.main.MainFragmentInteractionInterface;
import com.garvavo.ui.main.messages.recipients.MessageRecipientsFragment;
import com.garvavo.ui.main.on_call_slots.OnCallSlotsFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MessageRedirectFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach, which is why later uses check it for null.
     */
    private MainFragmentInteractionInterface mainFragmentInteractionInterface;

    private ProgressDialog restProgressDialog;

    private MessageInterface message;
    private List<RecipientInterface> messageRecipients = new ArrayList<>();
    private List<OnCallSlotModel> onCallSlots = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("MyGarvaVo", "*** Message Redirect Fragment Attached ***");

        // A host without the interface fails here with a RuntimeException rather than on first
        // use.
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
        Log.d("MyGarvaVo", "*** Message Redirect Fragment Created ***");

        setHasOptionsMenu(true);

        // A key is read only when present, so a missing key keeps the field's default: null for
        // message, or the empty list for either list.
        Bundle args = getArguments();
        if(args != null) {
            if (args.containsKey("message")) {
                message = args.getParcelable("message");
            }
            if (args.containsKey("messageRecipients")) {
                messageRecipients = args.getParcelableArrayList("messageRecipients");
            }
            if (args.containsKey("onCallSlots")) {
                onCallSlots = args.getParcelableArrayList("onCallSlots");
            }
        }
        if(message == null) {
            Log.d("MyGarvaVo", "*** Message Data Not Found ***");
            // Go back to previous fragment
            if (mainFragmentInteractionInterface != null) {
                mainFragmentInteractionInterface.popFragment();
            }
        }

        // Leaving only when both lists are null lets one redirect path work on its own. If only
        // one list is null, onCreateView hides its button as for an empty list.
        if(messageRecipients == null && onCallSlots == null) {
            Log.d("MyGarvaVo", "*** Redirect Recipients or Slots Not Found ***");
            // Go back to previous fragment
            if (mainFragmentInteractionInterface != null) {
                mainFragmentInteractionInterface.popFragment();
            }
        }

        // The listeners sit on the parent manager with this fragment as lifecycle owner. A picker
        // that sets a result there reaches them only once this fragment is at least started, and
        // the listener is dropped when this fragment is destroyed.
        FragmentManager fragmentManager = getParentFragmentManager();

        // The recipient picker may return a recipient, a slot or both; an absent one arrives as
        // null and is left out of the request body. The order id, slot, recipient must match the
        // casts in doInBackground.
        fragmentManager.setFragmentResultListener("onMessageRecipientsSelection", this, (requestKey, result) -> {
            RecipientInterface messageRecipient = result.getParcelable("messageRecipient");
            OnCallSlotModel onCallSlot = result.getParcelable("onCallSlot");

            // A new task is built for every result because an AsyncTask instance can be executed
            // only once.
            RedirectMessageTask redirectMessageTask = new RedirectMessageTask(mainFragmentInteractionInterface);
            redirectMessageTask.execute(message.getId(), onCallSlot, messageRecipient);
        });

        // For a slot-only redirect, null fills the recipient position so params[2] still exists
        // and casts to a null recipient.
        fragmentManager.setFragmentResultListener("onOnCallSlotSelection", this, (requestKey, result) -> {
            OnCallSlotModel onCallSlot = result.getParcelable("onCallSlot");

            RedirectMessageTask redirectMessageTask = new RedirectMessageTask(mainFragmentInteractionInterface);
            redirectMessageTask.execute(message.getId(), onCallSlot, null);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("MyGarvaVo", "*** Message Redirect Fragment View Created ***");

        View rootView = inflater.inflate(R.layout.fragment_message_redirect, container, false);

        Button buttonRedirectToRecipient = rootView.findViewById(R.id.buttonRedirectToRecipient);
        // A null or empty list hides its button, so only paths with candidates are offered.
        if(messageRecipients != null && !messageRecipients.isEmpty()) {
            buttonRedirectToRecipient.setOnClickListener(view -> {
                goToMessageRecipients();
            });
        } else {
            buttonRedirectToRecipient.setVisibility(View.GONE);
        }

        Button buttonRedirectToSlot = rootView.findViewById(R.id.buttonRedirectToSlot);
        if(onCallSlots != null && !onCallSlots.isEmpty()) {
            buttonRedirectToSlot.setOnClickListener(view -> {
                goToOnCallSlots();
            });
        } else {
            buttonRedirectToSlot.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("MyGarvaVo", "*** Message Redirect Fragment Started ***");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MyGarvaVo", "*** Message Redirect Fragment Resumed ***");

        mainFragmentInteractionInterface.trackScreenView("MessageRedirectFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("MyGarvaVo", "*** Message Redirect Fragment Paused ***");

        // Hide the progress dialog if showing
        if(restProgressDialog != null) {
            // The task keeps running; onPostExecute dismisses the same dialog again and still
            // shows its result dialog if the fragment is added.
            restProgressDialog.cancel();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("MyGarvaVo", "*** Message Redirect Fragment Stopped ***");

        // Hide the progress dialog if showing
        if(restProgressDialog != null) {
            restProgressDialog.cancel();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("MyGarvaVo", "*** Message Redirect Fragment View Destroyed ***");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("MyGarvaVo", "*** Message Redirect Fragment Destroyed ***");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("MyGarvaVo", "*** Message Redirect Fragment Detached ***");
        // Running tasks are unaffected because each keeps the interface it was given at
        // construction.
        mainFragmentInteractionInterface = null;
    }

    public void goToMessageRecipients() {
        Bundle bundle = new Bundle();
        Fragment fragment = new MessageRecipientsFragment();
        bundle.putString("messageRecipientType", "Redirect");
        // The cast holds because the list is either the ArrayList created at the field or one
        // returned by getParcelableArrayList.
        bundle.putParcelableArrayList("messageRecipients", (ArrayList<? extends Parcelable>) messageRecipients);
        fragment.setArguments(bundle);
        if(mainFragmentInteractionInterface != null) {
            mainFragmentInteractionInterface.addFragment(fragment, getString(R.string.toolbar_title_message_recipient));
        }
    }

    public void goToOnCallSlots() {
        Bundle bundle = new Bundle();
        Fragment fragment = new OnCallSlotsFragment();
        bundle.putParcelableArrayList("messageRecipients", (ArrayList<? extends Parcelable>) messageRecipients);
        bundle.putParcelableArrayList("onCallSlots", (ArrayList<? extends Parcelable>) onCallSlots);
        fragment.setArguments(bundle);
        if(mainFragmentInteractionInterface != null) {
            mainFragmentInteractionInterface.addFragment(fragment, getString(R.string.toolbar_title_on_call_slots));
        }
    }

    /**
     * Non-static so it can reach the fragment's progress dialog, isAdded, getActivity and
     * getString. Its params are message id, slot and recipient.
     */
    private class RedirectMessageTask extends AsyncTask<Object, Void, Boolean> {
        private final RestWebService restWebService;
        private final AuthenticationModel authenticationModel;
        private final MainFragmentInteractionInterface fragmentInteractionInterface;

        private RedirectMessageTask(MainFragmentInteractionInterface fragmentInteractionInterface) {
            restWebService = new RestWebService();
            authenticationModel = AuthenticationModel.getInstance();
            this.fragmentInteractionInterface = fragmentInteractionInterface;
        }

        @Override
        protected void onPreExecute() {
            if (restProgressDialog != null) {
                restProgressDialog.dismiss();
            }
            // Any earlier dialog is dismissed first so the field tracks only one. The new dialog
            // is indeterminate and not user-cancelable, so it closes only through dismiss or the
            // lifecycle cancel.
            restProgressDialog = ProgressDialog.show(getActivity(), "", "Sending...", true, false);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Long messageID = (Long)params[0];
            OnCallSlotModel onCallSlot = (OnCallSlotModel) params[1];
            RecipientInterface messageRecipient = (RecipientInterface) params[2];

            try {
                String uri = String.format("%s/MsgRedirectionRequests", Constants.API_BASE_URL);

                // For delivery 42 redirected to a slot, the body is
                // {"DeliveryID":42,"RedirectSlot":{...},"UseSlotEscalation":false}. A recipient
                // adds "RedirectRecipient" the same way, and absent parts are omitted rather than
                // sent as null.
                JSONObject params2Send = new JSONObject();
                params2Send.put("DeliveryID", messageID);
                if(onCallSlot != null) params2Send.put("RedirectSlot", onCallSlot.toJSON());
                if(messageRecipient != null) params2Send.put("RedirectRecipient", messageRecipient.toJSON());
                params2Send.put("UseSlotEscalation", false);

                Log.d("MyGarvaVo", "*** Redirect Message JSON: " + params2Send.toString() + " ***");

                restWebService.makeRequest(uri, "POST",
                        authenticationModel.getAccessToken(), params2Send);

                // If unauthorized, try refreshing access and ID tokens
                if(restWebService.isUnauthorized()) {
                    // The retry runs at most once, and only when the refresh reports success and a
                    // token exists. The second response replaces the first, so the checks below
                    // see whichever request ran last.
                    if(fragmentInteractionInterface != null && fragmentInteractionInterface.refreshTokens()) {
                        if (authenticationModel.hasAccessToken()) {
                            restWebService.makeRequest(uri, "POST",
                                    authenticationModel.getAccessToken(), params2Send);
                        }
                    }
                }

                return restWebService.isSuccessful();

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

            // The result is shown only while the fragment is still added; otherwise it is dropped
            // after the dialog closes.
            if (isAdded() && fragmentInteractionInterface != null) {
                // Unauthorized is checked before success, so a request still rejected after the
                // retry logs the user out instead of showing the error dialog.
                if (restWebService.isUnauthorized()) {
                    // User needs to login again
                    fragmentInteractionInterface.logOutUnauthorized();

                } else if(!success) {
                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle("Redirect Message Error");
                    alertDialogBuilder.setMessage("There was a problem redirecting your message. Please try again.");
                    alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), null);
                    alertDialogBuilder.show();

                } else {
                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle("Redirect Message");
                    alertDialogBuilder.setMessage("Message redirected successfully.");
                    // OK pops back to the screen added under the message-detail title, leaving the
                    // redirect and picker screens.
                    alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), (dialog, which) -> fragmentInteractionInterface.popToFragment(getString(R.string.toolbar_title_message_detail)));
                    alertDialogBuilder.show();
                }
            }
        }
    }
}
