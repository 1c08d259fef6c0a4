/*
 * Backs the message detail screens: it links to the host activity, takes no toolbar items and
 * fills a shared header from one message. The host must implement
 * MainFragmentInteractionInterface, or attaching fails. The reference to the host is kept from
 * onAttach until onDetach. setMessageDetails writes into two bindings that it does not create, so
 * they must already be set when it runs. It does nothing for a null message or while the fragment
 * is not added.
 */
package com.garvavo.ui.main.messages.detail;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.mytelemed.android.R;
import com.garvavo.data.model.AccountInterface;
import com.garvavo.data.model.MessageInterface;
import com.garvavo.data.model.MessagePriorityModel;
import com.garvavo.databinding.FragmentMessageDetailBinding;
import com.garvavo.databinding.FragmentMessageDetailHeaderBinding;
import com.garvavo.ui.main.MainFragmentInteractionInterface;

import org.threeten.bp.format.DateTimeFormatter;

/**
 * Base for message detail screens: holds the shared bindings and host callback, and fills the
 * common header from a message. Subclasses must set mDetailBinding and mDetailHeaderBinding
 * before calling setMessageDetails.
 */
public abstract class AbstractMessageDetailFragment extends Fragment {

    /**
     * Holds viewPriority, the strip coloured by message priority; the other header views are in
     * mDetailHeaderBinding.
     */
    protected FragmentMessageDetailBinding mDetailBinding;
    protected FragmentMessageDetailHeaderBinding mDetailHeaderBinding;

    /**
     * The host activity, set in onAttach and cleared in onDetach, so it is null outside that span.
     */
    protected MainFragmentInteractionInterface mainFragmentInteractionInterface;

    protected MessageInterface message;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log.d("MyGarvaVo", "*** Abstract Message Detail Fragment Attached ***");
        // Attaching to a host that lacks the callback interface fails here at once, not later at
        // the first callback.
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
        Log.d("MyGarvaVo", "*** Abstract Message Detail Fragment Created ***");
        // Without this, onCreateOptionsMenu below is never called and toolbar items from the
        // previous screen stay visible.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("MyGarvaVo", "*** Abstract Message Detail Fragment Started ***");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MyGarvaVo", "*** Abstract Message Detail Fragment Resumed ***");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("MyGarvaVo", "*** Abstract Message Detail Fragment Paused ***");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("MyGarvaVo", "*** Abstract Message Detail Fragment Stopped ***");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("MyGarvaVo", "*** Abstract Message Detail Fragment View Destroyed ***");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("MyGarvaVo", "*** Abstract Message Detail Fragment Destroyed ***");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("MyGarvaVo", "*** Abstract Message Detail Fragment Detached ***");
        mainFragmentInteractionInterface = null;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The base screen shows no toolbar items; a subclass that calls this after inflating its
        // own menu would see those items cleared too.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    protected void setMessageDetails(MessageInterface message) {
        // isAdded matters because getString below needs the fragment to be attached to a context.
        if (message != null && isAdded()) {
            mDetailHeaderBinding.textViewFormattedMessageText.setText(message.getFormattedMessageText());

            // Sent messages show their recipients, with a space added after each separator so
            // "a;b" becomes "a; b", and the sender contact row is hidden.
            if (message.isSentMessage()) {
                mDetailHeaderBinding.textViewName.setText(message.getRecipients().replace(";", "; "));
                mDetailHeaderBinding.textViewSenderContact.setVisibility(View.GONE);
            }
            else {
                mDetailHeaderBinding.textViewName.setText(message.getSenderName());
                mDetailHeaderBinding.textViewSenderContact.setText(message.getSenderContact());
            }

            // A priority other than these three leaves the strip's background as it was.
            if (message.getPriority() == MessagePriorityModel.NORMAL) {
                mDetailBinding.viewPriority.setBackgroundResource(R.color.messageNormalColor);
            }
            else if (message.getPriority() == MessagePriorityModel.PRIORITY) {
                mDetailBinding.viewPriority.setBackgroundResource(R.color.messagePriorityColor);
            }
            else if (message.getPriority() == MessagePriorityModel.STAT) {
                mDetailBinding.viewPriority.setBackgroundResource(R.color.messageStatColor);
            }

            if (message.getTimeReceived_LCL() != null) {
                // The pattern gives the month without a leading zero, a two-digit day, the hour on
                // a 12-hour clock and an AM/PM marker.
                DateTimeFormatter dateTimeFormatter =
                        DateTimeFormatter.ofPattern("M/dd/yyyy h:mm a");
                mDetailHeaderBinding.textViewTimeReceived.setText(message.getTimeReceived_LCL()
                        .format(dateTimeFormatter));
            }
            final AccountInterface account = message.getAccount();
            if (account != null) {
                final String accountPublicKeyLabel = getString(R.string.accounts_text_public_key);
                // The span starts at the label length, so it covers the space and the key but not
                // the label. For a 10-character label and an 8-character key the text is 19
                // characters and both spans cover positions 10 to 19.
                SpannableString accountPublicKey = new SpannableString(
                        accountPublicKeyLabel + " " + account.getPublicKey());
                accountPublicKey.setSpan(new StyleSpan(Typeface.BOLD), accountPublicKeyLabel.length(),
                        accountPublicKey.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                TypefaceSpan typefaceSpan = new TypefaceSpan("sans-serif-light");
                accountPublicKey.setSpan(typefaceSpan, accountPublicKeyLabel.length(),
                        accountPublicKey.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mDetailHeaderBinding.textViewAccountName.setText(account.getName());
                mDetailHeaderBinding.textViewAccountPublicKey.setText(accountPublicKey);
            }
            else {
                // Without an account the whole account block is hidden, not only left blank.
                mDetailHeaderBinding.layoutAccountDetails.setVisibility(View.GONE);
            }
        }
    }

}
