/*
 * Presents on call slots for redirecting a message, building on AbstractOnCallSlotsFragment, and
 * reports the chosen slot back through the parent FragmentManager. Recipients already picked
 * arrive in the arguments and are kept so they can be forwarded when the user opens the recipient
 * list for one of their own slots. The Send menu action either warns that no slot is selected or
 * posts the selected slot as a fragment result under "onOnCallSlotSelection".
 */
package com.garvavo.ui.main.on_call_slots;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mytelemed.android.R;
import com.garvavo.data.model.OnCallSlotModel;
import com.garvavo.data.model.RecipientInterface;
import com.garvavo.ui.main.MainFragmentInteractionInterface;
import com.garvavo.ui.main.messages.recipients.MessageRecipientsFragment;

import java.util.ArrayList;
import java.util.List;

public class OnCallSlotsFragment extends AbstractOnCallSlotsFragment {
    /**
     * Starts as an empty ArrayList so goToMessageRecipients can forward it even when no recipients
     * were passed in; replaced by the argument list when the "messageRecipients" key is present.
     */
    private List<RecipientInterface> messageRecipients = new ArrayList<>();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log.d("MyGarvaVo", "*** On Call Slots Fragment Attached ***");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MyGarvaVo", "*** On Call Slots Fragment Created ***");

        Bundle arguments = getArguments();

        if (arguments != null && arguments.containsKey("messageRecipients")) {
            messageRecipients = arguments.getParcelableArrayList("messageRecipients");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("MyGarvaVo", "*** Message Recipients Fragment View Created ***");

        // The base class builds the view; the inherited onCallSlots list is then passed back
        // through setOnCallSlots once that view exists.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setOnCallSlots(onCallSlots);

        if (view != null) {
            // Scrolling is queued with post so it runs later on the UI thread, after onCreateView
            // has returned the view to the FragmentManager.
            view.post(this::scrollToSelectedOnCallSlot);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("MyGarvaVo", "*** On Call Slots Fragment Started ***");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MyGarvaVo", "*** On Call Slots Fragment Resumed ***");

        // Records a screen view every time the fragment resumes, including when it comes back from
        // the background.
        mainFragmentInteractionInterface.trackScreenView("OnCallSlotsFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("MyGarvaVo", "*** On Call Slots Fragment Paused ***");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("MyGarvaVo", "*** On Call Slots Fragment Stopped ***");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("MyGarvaVo", "*** On Call Slots Fragment View Destroyed ***");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("MyGarvaVo", "*** On Call Slots Fragment Destroyed ***");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("MyGarvaVo", "*** On Call Slots Fragment Detached ***");
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // The send menu supplies R.id.action_send, which onOptionsItemSelected handles.
        menuInflater.inflate(R.menu.send, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Do not allow an option item to be selected when the fragment is hidden behind another fragment.
        FragmentManager fragmentManager = getParentFragmentManager();
        // Compares this fragment with whatever currently occupies R.id.frame_layout; returning
        // false leaves the item unhandled so another fragment may take it.
        if (!equals(fragmentManager.findFragmentById(R.id.frame_layout))) {
            return false;
        }

        if (item.getItemId() == R.id.action_send) {
            // With no slot chosen yet the user gets an OK-only dialog and no result is posted.
            if (selectedOnCallSlot == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Redirect Message Error");
                builder.setMessage("Please select an on call slot for the message.");
                builder.setPositiveButton(getString(R.string.button_ok), null);
                builder.show();
            } else {
                Bundle result = new Bundle();
                result.putParcelable("onCallSlot", selectedOnCallSlot);
                // The slot is stored under "onCallSlot" and delivered under the key
                // "onOnCallSlotSelection" to whichever listener registered for it on the parent
                // FragmentManager.
                fragmentManager.setFragmentResult("onOnCallSlotSelection", result);
            }
        }

        // Every item, handled here or not, still goes to the base implementation, whose return
        // value is passed back.
        return super.onOptionsItemSelected(item);
    }

    private void goToMessageRecipients(OnCallSlotModel onCallSlot) {
        Bundle arguments = new Bundle();
        Fragment fragment = new MessageRecipientsFragment();

        arguments.putString("messageRecipientType", "Redirect");
        // The raw ArrayList cast matches what putParcelableArrayList accepts; the field holds
        // either the default ArrayList or the list read from the arguments.
        arguments.putParcelableArrayList("messageRecipients", (ArrayList) messageRecipients);
        onCallSlot.testParcelable();
        arguments.putParcelable("selectedOnCallSlot", onCallSlot);
        fragment.setArguments(arguments);

        if (mainFragmentInteractionInterface != null) {
            // Nothing is shown if the interaction interface is null.
            mainFragmentInteractionInterface.addFragment(fragment, getString(R.string.toolbar_title_message_recipient));
        }
    }

    @Override
    protected void onSelectOnCallSlot(@NonNull OnCallSlotModel onCallSlot) {
        // Only slots marked as the user's own lead on to recipient selection; selecting any other
        // slot does nothing more here.
        if (onCallSlot.isSelfOnCallSlot()) {
            goToMessageRecipients(onCallSlot);
        }
    }
}
