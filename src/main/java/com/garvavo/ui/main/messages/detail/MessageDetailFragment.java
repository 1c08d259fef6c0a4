/*
 * Shows one message with its comments and event history, and lets the user comment on it, archive
 * it, return the call, contact support, and forward, escalate or redirect it. A
 * MessageDetailViewModel does the loading and archiving; this fragment observes its LiveData
 * streams, fills the header and buttons, and moves to the next screen when the view model emits an
 * event. Comment sending, recipient lookup and redirect lookup run in AsyncTask subclasses. Each
 * of these calls the REST API, retries once after a token refresh, and stores its result in a
 * fragment field. Event lists are refetched when the app resumes, when the fragment is shown
 * again, and when a local broadcast names the displayed message.
 */
package com.garvavo.ui.main.messages.detail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mytelemed.android.R;
import com.garvavo.ApplicationHandler;
import com.garvavo.ApplicationLifecycleObserver;
import com.garvavo.config.Constants;
import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.data.model.MessageEventModel;
import com.garvavo.data.model.MessageInterface;
import com.garvavo.data.model.MessageModel;
import com.garvavo.data.model.MessageRecipientModel;
import com.garvavo.data.model.MessageRedirectInfoModel;
import com.garvavo.data.model.OnCallSlotModel;
import com.garvavo.data.model.RecipientInterface;
import com.garvavo.data.remote.RestWebService;
import com.garvavo.data.remote.response.ApiData;
import com.garvavo.databinding.FragmentMessageDetailBinding;
import com.garvavo.databinding.FragmentMessageDetailHeaderBinding;
import com.garvavo.ui.CommonFragmentInteractionInterface;
import com.garvavo.ui.dialog.register_device.RegisterDeviceDialogFragment;
import com.garvavo.ui.dialog.register_device.RegisterDeviceViewModel;
import com.garvavo.ui.main.contact.message.ContactMessageFragment;
import com.garvavo.ui.main.messages.escalate.MessageEscalateFragment;
import com.garvavo.ui.main.messages.forward.MessageForwardFragment;
import com.garvavo.ui.main.messages.redirect.MessageRedirectFragment;
import com.garvavo.ui.main.phone_call.PhoneCallFragment;
import com.garvavo.util.ViewModelFactory;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ApplicationHandler so the registration in onCreate delivers app-level resume and
 * pause calls to onApplicationResume and onApplicationPause.
 */
public class MessageDetailFragment extends AbstractMessageDetailFragment implements ApplicationHandler
{
	private FragmentMessageDetailBinding mBinding;
	private FragmentMessageDetailHeaderBinding mHeaderBinding;
	private ProgressDialog restProgressDialog;
	private MessageEventAdapter messageEventAdapter;
	private MessageEventAdapter commentAdapter;
	private MessageEventAdapter officeEventAdapter;
	private MessageEventAdapter garvavoEventAdapter;
	private MessageDetailViewModel messageDetailViewModel;
	private RegisterDeviceViewModel registerDeviceViewModel;
	/**
	 * Tracks onHiddenChanged so that screen tracking and event refreshes run only while the
	 * fragment is visible.
	 */
	private Boolean isFragmentHidden = false;
	/**
	 * Cached recipients of a sent message. Once filled, a later forward tap reuses the list
	 * instead of calling the recipients endpoint again.
	 */
	private List<RecipientInterface> sentMessageRecipients = new ArrayList<>();
	/**
	 * One-shot flag for scrolling to the last comment. It is set by message arguments, by a
	 * matching broadcast and by a successful send, and is cleared by updateMessageEvents after it
	 * scrolls.
	 */
	private Boolean shouldScrollToCommentsBottom = false;
	/**
	 * Cached redirect permissions for a received message, filled by FetchMessageRedirectInfoTask
	 * and reused on later forward taps.
	 */
	private MessageRedirectInfoModel messageRedirectInfo;

    /**
     * The history tabs, shown in place of the comment list when message history is toggled on.
     */
    TabHost tabHostMessageDetail;

	public MessageDetailFragment()
	{
		// Required empty public constructor
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		Log.d("MyGarvaVo", "*** Message Detail Fragment Attached ***");
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("MyGarvaVo", "*** Message Detail Fragment Created ***");

        // Opening from arguments that carry a messageId or sentMessageId sets the flag, so the
        // first event load scrolls to the newest comment.
        if(getArguments() != null && (getArguments().containsKey("messageId") || getArguments().containsKey("sentMessageId")))
            shouldScrollToCommentsBottom = true;

        // The factory passes the fragment arguments to the view model constructor. The view model
        // is scoped to this fragment, so it outlives view recreation.
        messageDetailViewModel = new ViewModelProvider(this, new ViewModelFactory(() -> new MessageDetailViewModel(getArguments()))).get(MessageDetailViewModel.class);
    	registerDeviceViewModel = new ViewModelProvider(this).get(RegisterDeviceViewModel.class);

        // There are four adapters over one event fetch: all events, comments, office events and
        // GarvaVo events. Each is filled by updateMessageEvents.
        messageEventAdapter = new MessageEventAdapter(requireActivity());
		// The adapters are created here rather than in onCreateView, so they persist across view
		// recreation and are reattached to each new view.
		commentAdapter = new MessageEventAdapter(requireActivity());
		officeEventAdapter = new MessageEventAdapter(requireActivity());
		garvavoEventAdapter = new MessageEventAdapter(requireActivity());

		// A single progress dialog is shared by the archive observer, the event observer and all
		// three tasks. Each user calls dismiss before setting a new message.
		restProgressDialog = new ProgressDialog(requireActivity());

		// The key registered here must match the one passed to unregisterObserver in onDestroy.
		ApplicationLifecycleObserver.INSTANCE.registerObserver("MessageDetailFragment", this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		Log.d("MyGarvaVo", "*** Message Detail Fragment View Created ***");

        super.onCreateView(inflater, container, savedInstanceState);

        mBinding = FragmentMessageDetailBinding.inflate(getLayoutInflater());
        mHeaderBinding = FragmentMessageDetailHeaderBinding.inflate(getLayoutInflater());
        // The base class fills the header through its own binding fields
        mDetailBinding = mBinding;
        mDetailHeaderBinding = mHeaderBinding;

    	// Initialize view members
        mBinding.listViewComments.setAdapter(commentAdapter);
        // The tab host must be set up before its three list views can show their tabs.
        tabHostMessageDetail = initializeTabHost(mBinding.getRoot());
        mBinding.listViewEvents.setAdapter(messageEventAdapter);
        mBinding.listViewOfficeEvents.setAdapter(officeEventAdapter);
        mBinding.listViewGarvaVoEvents.setAdapter(garvavoEventAdapter);
        // The header spinner stays visible until the first non-loading event result arrives in
        // onViewCreated.
        mHeaderBinding.progressBarEventsComments.setVisibility(View.VISIBLE);

        // Click Listeners
        mHeaderBinding.textViewSenderContact.setOnClickListener(view -> messageDetailViewModel.returnCall());

        // The header is added as a non-selectable row above the comments, so getCount on this list
        // counts one extra row.
        mBinding.listViewComments.addHeaderView(mHeaderBinding.getRoot(), null, false);

		// Make view scroll to bottom when send comment edit text gains focus
        mBinding.editTextSendComment.setOnFocusChangeListener((view, hasFocus) -> {
        	if(hasFocus)
			{
				// A Handler built with no argument posts to the main looper here. The scroll runs
				// 500 ms after focus to the last row, which getCount minus one reaches because of
				// the header.
				new Handler().postDelayed(() -> {
					mBinding.listViewComments.smoothScrollToPosition(mBinding.listViewComments.getCount() - 1);
				}, 500);
			}
		});

        mBinding.archiveMessage.setOnClickListener(view -> messageDetailViewModel.confirmArchiveMessage());
        mBinding.contactGarvaVo.setOnClickListener(view -> messageDetailViewModel.contactGarvaVo());
        mBinding.returnCall.setOnClickListener(view -> messageDetailViewModel.returnCall());
        mBinding.messageHistory.setOnClickListener(view -> messageDetailViewModel.toggleMessageHistory());
        mBinding.forwardMessage.setOnClickListener(view -> {

        	// Forwarding cannot start until the message observer has set message from the first
        	// successful load.
        	if(message == null)
        		return;

        	// Sent and received messages take different routes. Sent messages need a recipient
        	// list, while received messages need redirect permissions keyed by the delivery id.
        	if(message.isSentMessage())
			{
				if(!sentMessageRecipients.isEmpty())
				{
					goToMessageForward(message, sentMessageRecipients);
				}
				else
				{
					// On success the task caches the recipients and opens the forward screen
					// itself, so the next tap takes the cached branch.
					new FetchMessageRecipientsTask(mainFragmentInteractionInterface, message.getId()).execute();
				}
			}
			else
			{
				if(messageRedirectInfo != null)
				{
					processMessageRedirectOptions(message, messageRedirectInfo);
				}
				else
				{
					// message.getId() is used as the delivery id here, matching the deliveryId
					// query parameter the task builds.
					new FetchMessageRedirectInfoTask(mainFragmentInteractionInterface, message.getId()).execute();
				}
			}
		});
        mBinding.buttonSendComment.setOnClickListener(view -> {

        	String comment = mBinding.editTextSendComment.getText().toString();

        	// Only a zero-length string is rejected, so a comment of spaces is still sent.
        	if(comment.length() > 0)
			{
				if(message != null)
				{
					// Disabling the button prevents duplicate posts while the task runs.
					// SendCommentTask.onPostExecute makes it clickable again on every outcome.
					mBinding.buttonSendComment.setClickable(false);

					// The argument order (text, id, sent flag) must match the casts in
					// doInBackground. The boolean is boxed to Boolean for the Object varargs.
					new SendCommentTask(mainFragmentInteractionInterface)
							.execute(comment, message.getId(), message.isSentMessage());
				}
			}
			else
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
				alertDialogBuilder.setTitle("Add Comment Error");
				alertDialogBuilder.setMessage("Please enter your comment.");
				alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), null);
				alertDialogBuilder.show();
			}
		});

        return mBinding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    	Log.d("MyGarvaVo", "*** Message Detail Fragment View Created ***");

        // Initialize observers
        messageDetailViewModel.getArchiveMessageData().observe(getViewLifecycleOwner(), archiveMessageData -> {

        	// The dialog is dismissed for every status first, so an earlier progress dialog never
        	// stays up behind an error or after success.
        	restProgressDialog.dismiss();

        	switch(archiveMessageData.getStatus())
			{
				case LOADING:
					restProgressDialog.setMessage(getString(R.string.message_detail_loading_archiving_message));
					restProgressDialog.show();
					break;

				case UNAUTHORIZED:
					mainFragmentInteractionInterface.logOutUnauthorized();
					break;

				case ERROR:
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
					alertDialogBuilder.setTitle(getString(R.string.message_detail_error_archive_message));
					alertDialogBuilder.setMessage(getString(R.string.message_detail_error_message_archive_message));
					alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), null);
					alertDialogBuilder.show();
					break;

				default:
					// Any status other than the three listed counts as success. The parent
					// fragment manager then gets an onMessageArchive result holding the archived
					// message, if one came back.
					messageDetailViewModel.onArchiveMessageSuccess();

					MessageModel messageModel = archiveMessageData.getData();

					if(messageModel != null)
					{
						Bundle result = new Bundle();
						result.putParcelable("message", messageModel);
						getParentFragmentManager().setFragmentResult("onMessageArchive", result);
					}
					break;
			}
		});

		messageDetailViewModel.getMessageData().observe(getViewLifecycleOwner(), messageData -> {

			switch(messageData.getStatus())
			{
				case LOADING:
					break;

				case UNAUTHORIZED:
					mainFragmentInteractionInterface.logOutUnauthorized();
					break;

				case ERROR:
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
					alertDialogBuilder.setTitle(getString(R.string.message_detail_error_message));
					alertDialogBuilder.setMessage(getString(R.string.error_message_api_failure));
					alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), (dialogInterface, i) ->
							mainFragmentInteractionInterface.popFragment());
					alertDialogBuilder.show();
					break;

				default:
					// setMessageDetails runs before the message field is assigned, so it works
					// only from its argument.
					setMessageDetails(messageData.getData());
					messageDetailViewModel.updateStatus();
					// Assigning message here is what enables the forward and send-comment
					// handlers, which return early while it is null.
					message = messageData.getData();
					break;
			}

			// The content layout replaces the full-screen spinner after success and after errors,
			// so an error dialog appears over the loaded layout.
			if(messageData.getStatus() != ApiData.ApiStatus.LOADING)
			{
				mBinding.layoutContainer.setVisibility(View.VISIBLE);
				mBinding.progressBar.setVisibility(View.GONE);
			}
		});

		messageDetailViewModel.getMessageEventData().observe(getViewLifecycleOwner(), messageEventData -> {

			switch(messageEventData.getStatus())
			{
				case LOADING:
					break;

				case UNAUTHORIZED:
					mainFragmentInteractionInterface.logOutUnauthorized();
					break;

				case ERROR:
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
					alertDialogBuilder.setTitle(getString(R.string.message_detail_error_message_events));
					alertDialogBuilder.setMessage(getString(R.string.error_message_api_failure));
					alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), null);
					alertDialogBuilder.show();
					break;

				default:

					// A null payload becomes an empty list, so all four lists clear and the
					// no-comments text shows.
					updateMessageEvents(messageEventData.getData() != null ? messageEventData.getData() : new ArrayList<>());
					break;
			}

			if(messageEventData.getStatus() != ApiData.ApiStatus.LOADING)
			{
				mHeaderBinding.progressBarEventsComments.setVisibility(View.GONE);

				// This dismissal also ends the "Sending..." dialog, because a successful
				// SendCommentTask refreshes events instead of dismissing the dialog itself.
				if(restProgressDialog != null)
				{
					restProgressDialog.dismiss();
				}
			}
		});

		messageDetailViewModel.getMessageTypeData().observe(getViewLifecycleOwner(), messageType -> {
			// Message type decides which of the archive and return-call buttons are visible.
			initializeButtons(messageType);
		});

		messageDetailViewModel.getOnConfirmArchiveMessage().observe(getViewLifecycleOwner(), isConfirmArchiveMessage -> {

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			alertDialogBuilder.setTitle(getString(R.string.message_detail_title_archive_message));
			alertDialogBuilder.setMessage(getString(R.string.message_detail_text_archive_message));
			alertDialogBuilder.setPositiveButton(getString(R.string.button_continue), (dialogInterface, i) ->
					messageDetailViewModel.archiveMessage());
			alertDialogBuilder.setNegativeButton(getString(R.string.button_cancel), null);
			alertDialogBuilder.show();
		});

		messageDetailViewModel.getOnMessageUnavailable().observe(getViewLifecycleOwner(), isMessageUnavailable -> {
			// An unavailable message closes this screen without a dialog.
			mainFragmentInteractionInterface.popFragment();
		});

        messageDetailViewModel.getOnContactGarvaVo().observe(getViewLifecycleOwner(), this::goToContactMessage);

        messageDetailViewModel.getOnEscalateMessage().observe(getViewLifecycleOwner(), messageEscalateInfo ->
				goToMessageEscalate(messageEscalateInfo.getMessage(), messageEscalateInfo.getMessageRedirectInfo().getEscalationSlot(), messageEscalateInfo.getMessageRedirectInfo().getRedirectRecipients()));

        messageDetailViewModel.getOnForwardMessage().observe(getViewLifecycleOwner(), messageForwardInfo ->
				goToMessageForward(messageForwardInfo.getMessage(), messageForwardInfo.getMessageRedirectInfo().getForwardRecipients()));

        messageDetailViewModel.getOnRedirectMessage().observe(getViewLifecycleOwner(), messageRedirectInfo ->
				goToMessageRedirect(messageRedirectInfo.getMessage(), messageRedirectInfo.getMessageRedirectInfo().getRedirectSlots(), messageRedirectInfo.getMessageRedirectInfo().getRedirectRecipients()));

        messageDetailViewModel.getOnRegisterDevice().observe(getViewLifecycleOwner(), onRegisterDevice -> goToRegisterDevice());

        messageDetailViewModel.getOnReturnCall().observe(getViewLifecycleOwner(), this::goToPhoneCall);

        messageDetailViewModel.getOnToggleMessageHistory().observe(getViewLifecycleOwner(), showMessageHistory -> {

			// True switches to history mode: the tabs show, the comment list, send box and
			// priority view hide, and the button offers a way back to the detail view.
			if(showMessageHistory)
			{
				mBinding.messageHistory.setCompoundDrawablesWithIntrinsicBounds(null, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_message_detail_message, null), null, null);
				mBinding.messageHistory.setText(R.string.message_detail_button_message_detail);

				mBinding.layoutMessageDetailSendComment.setVisibility(View.GONE);
				mBinding.listViewComments.setVisibility(View.GONE);
				tabHostMessageDetail.setVisibility(View.VISIBLE);
				mBinding.viewPriority.setVisibility(View.GONE);
			}
			else
			{
				mBinding.messageHistory.setCompoundDrawablesWithIntrinsicBounds(null, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_message_detail_history, null), null, null);
				mBinding.messageHistory.setText(R.string.message_detail_button_history);

				mBinding.layoutMessageDetailSendComment.setVisibility(View.VISIBLE);
				mBinding.listViewComments.setVisibility(View.VISIBLE);
				tabHostMessageDetail.setVisibility(View.GONE);
				mBinding.viewPriority.setVisibility(View.VISIBLE);
			}
		});

        registerDeviceViewModel.getOnComplete().observe(getViewLifecycleOwner(), isComplete -> {

        	// After a device registration completes, the return call is requested again,
        	// presumably the action that led to registration.
        	if(isComplete)
        	{
        		Log.d("MyGarvaVo", "*** Registration Saved Successfully ***");
        		messageDetailViewModel.returnCall();
        	}
        });
    }

	@Override
	public void onStart()
	{
		super.onStart();
		Log.d("MyGarvaVo", "*** Message Detail Fragment Started ***");

		// The receiver is registered on start and unregistered in onStop, so notifications only
		// trigger refreshes while the fragment is started.
		LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(firebaseNotificationReceiver, new IntentFilter("MessageCommentFirebaseNotification"));
	}

	@Override
    public void onResume()
    {
        super.onResume();
        Log.d("MyGarvaVo", "*** Message Detail Fragment Resumed ***");

		// A hidden fragment can still be resumed with its activity, so screen tracking is skipped
		// while it is hidden.
		if(!isFragmentHidden)
		{
			mainFragmentInteractionInterface.trackScreenView("MessageDetailFragment");
		}
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d("MyGarvaVo", "*** Message Detail Fragment Paused ***");

		// Cancelling on both pause and stop keeps the shared progress dialog from outliving the
		// visible screen.
		restProgressDialog.cancel();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.d("MyGarvaVo", "*** Message Detail Fragment Stopped ***");

		restProgressDialog.cancel();
		LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(firebaseNotificationReceiver);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        Log.d("MyGarvaVo", "*** Message Detail Fragment View Destroyed ***");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d("MyGarvaVo", "*** Message Detail Fragment Destroyed ***");

		// Unregistering stops app-level resume callbacks from reaching a destroyed fragment.
		ApplicationLifecycleObserver.INSTANCE.unregisterObserver("MessageDetailFragment");
    }

	@Override
	public void onDetach()
	{
		super.onDetach();
		Log.d("MyGarvaVo", "*** Message Detail Fragment Detached ***");
	}

	@Override
	public void onApplicationResume()
	{
		// Events are refetched on app resume only when the fragment is showing, since a hidden one
		// is refreshed later by onHiddenChanged.
		if(!isFragmentHidden)
		{
			refreshMessageEvents();
		}
	}

	@Override
	public void onApplicationPause() {}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		Log.d("MyGarvaVo", "*** Message Detail Fragment " + (hidden ? "Hidden" : "Shown") + " ***");
		// The flag is stored before the refresh, so onResume and onApplicationResume see the
		// current visibility.
		isFragmentHidden = hidden;

		if(!hidden)
		{
			refreshMessageEvents();
		}
	}

	// BroadcastReceiver for local broadcasts sent when a Firebase notification is received
	private final BroadcastReceiver firebaseNotificationReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d("MyGarvaVo", "*** Message Detail Fragment Received Firebase Notification ***");

			// The id starts at 0L and stays there if the intent has neither extra. A messageId
			// extra takes precedence over sentMessageId.
			Long messageId = 0L;

			if(intent.hasExtra("messageId"))
				messageId = intent.getLongExtra("messageId", 0);
			else if(intent.hasExtra("sentMessageId"))
				messageId = intent.getLongExtra("sentMessageId", 0);

			// Long.equals compares values, so a broadcast for a different message, or one arriving
			// before message loads, is ignored.
			if(message != null && messageId.equals(message.getId()))
			{
				shouldScrollToCommentsBottom = true;
				refreshMessageEvents();
			}
		}
	};

	/*--------------------------------------------------------------------
	Private methods
	---------------------------------------------------------------------*/
    private void goToContactMessage(MessageInterface message)
    {
        // Sent messages open the contact screen with no arguments. Only received messages pass
        // their id as messageDeliveryId.
        Fragment fragment = new ContactMessageFragment();

        if(!message.isSentMessage()) // If this is a received message add the ID to a bundle to pass to ContactMessageFragment
        {
            Bundle args = new Bundle();
            args.putLong("messageDeliveryId", message.getId());
            fragment.setArguments(args);
        }

        if(mainFragmentInteractionInterface != null)
            mainFragmentInteractionInterface.addFragment(fragment, getString(R.string.toolbar_title_contact_message));
    }

    /**
     * Builds the escalate screen's arguments. Recipients are included only when the slot is the
     * user's own, and the screen is added only when the interaction interface is set.
     */
    public void goToMessageEscalate(MessageInterface message, OnCallSlotModel escalationSlot, List<? extends RecipientInterface> messageRecipients)
	{
        Bundle args = new Bundle();
		Fragment fragment = new MessageEscalateFragment();

		// Each object placed in the bundle is first passed to testParcelable. For lists, only the
		// first element is passed.
		escalationSlot.testParcelable();
		message.testParcelable();

		args.putParcelable("escalationSlot", escalationSlot);
		args.putParcelable("message", message);

		if(escalationSlot.isSelfOnCallSlot()) // Only pass message recipients if on call slot is self
		{
			if(!messageRecipients.isEmpty())
				messageRecipients.get(0).testParcelable();

			// putParcelableArrayList requires an ArrayList, so the list is copied into one.
			args.putParcelableArrayList("messageRecipients", new ArrayList<>(messageRecipients));
		}

		fragment.setArguments(args);

		if(mainFragmentInteractionInterface != null)
			mainFragmentInteractionInterface.addFragment(fragment, getString(R.string.toolbar_title_message_escalate));
	}

	/**
	 * An empty recipient list leaves the messageRecipients key out of the bundle entirely, rather
	 * than storing an empty list.
	 */
	public void goToMessageForward(MessageInterface message, List<? extends RecipientInterface> messageRecipients)
	{
		Bundle args = new Bundle();
		Fragment fragment = new MessageForwardFragment();

		message.testParcelable();
		args.putParcelable("message", message);

		if(!messageRecipients.isEmpty())
		{
			messageRecipients.get(0).testParcelable();
			args.putParcelableArrayList("messageRecipients", new ArrayList<>(messageRecipients));
		}

		fragment.setArguments(args);

		if(mainFragmentInteractionInterface != null)
			mainFragmentInteractionInterface.addFragment(fragment, getString(R.string.toolbar_title_message_forward));
	}

	/**
	 * Recipients and on-call slots are each added only when non-empty, so the redirect screen may
	 * get either key, both or neither.
	 */
	public void goToMessageRedirect(MessageInterface message, List<? extends OnCallSlotModel> onCallSlots, List<? extends RecipientInterface> messageRecipients)
	{
		Bundle args = new Bundle();
		Fragment fragment = new MessageRedirectFragment();

		message.testParcelable();
		args.putParcelable("message", message);

		if(!messageRecipients.isEmpty())
		{
			messageRecipients.get(0).testParcelable();
			args.putParcelableArrayList("messageRecipients", new ArrayList<>(messageRecipients));
		}

		if(!onCallSlots.isEmpty())
		{
			onCallSlots.get(0).testParcelable();
			args.putParcelableArrayList("onCallSlots", new ArrayList<>(onCallSlots));
		}

		fragment.setArguments(args);

		if(mainFragmentInteractionInterface != null)
			mainFragmentInteractionInterface.addFragment(fragment, getString(R.string.toolbar_title_message_redirect));
	}

    /**
     * The message is passed whole to the phone call screen under the message key.
     */
    private void goToPhoneCall(MessageInterface message)
    {
        Bundle args = new Bundle();
        Fragment fragment = new PhoneCallFragment();

        message.testParcelable();
		args.putParcelable("message", message);
        fragment.setArguments(args);

        if(mainFragmentInteractionInterface != null)
            mainFragmentInteractionInterface.addFragment(fragment, getString(R.string.toolbar_title_return_call));
    }

    private void goToRegisterDevice()
    {
		// Shown through the child fragment manager, so the dialog belongs to this fragment.
		RegisterDeviceDialogFragment dialogFragment = new RegisterDeviceDialogFragment();
		dialogFragment.show(getChildFragmentManager(),"RegisterDevice");
    }

	/**
	 * CompleteMessage shows only return call, ActiveMessage shows archive and return call, and any
	 * other non-null type hides both. A null type leaves the buttons unchanged.
	 */
	private void initializeButtons(String messageType)
    {
		if(messageType == null)
			return;

		if(messageType.equals("CompleteMessage"))
		{
			mBinding.archiveMessage.setVisibility(View.GONE);
			mBinding.returnCall.setVisibility(View.VISIBLE);
		}
		else if(messageType.equals("ActiveMessage"))
		{
			mBinding.archiveMessage.setVisibility(View.VISIBLE);
			mBinding.returnCall.setVisibility(View.VISIBLE);
		}
		else
		{
			mBinding.archiveMessage.setVisibility(View.GONE);
			mBinding.returnCall.setVisibility(View.GONE);
		}
    }

	private TabHost initializeTabHost(View view)
	{
		TabHost tabHost = view.findViewById(R.id.tabHostMessageDetail);

		// setup must be called before addTab when the TabHost is not hosted by a TabActivity.
		tabHost.setup();

		// Each tab uses its localized title both as its tag and as its indicator text. The content
		// ids point at the three event layouts.
		TabHost.TabSpec eventsAllTabSpec = tabHost.newTabSpec(getString(R.string.message_detail_tab_title_all_events));
		TabHost.TabSpec eventsOfficeTabSpec = tabHost.newTabSpec(getString(R.string.message_detail_tab_title_office_events));
		TabHost.TabSpec eventsGarvaVoTabSpec = tabHost.newTabSpec(getString(R.string.message_detail_tab_title_garvavo_events));

		eventsAllTabSpec.setContent(R.id.layoutEventsAll);
		eventsAllTabSpec.setIndicator(getString(R.string.message_detail_tab_title_all_events));
		eventsOfficeTabSpec.setContent(R.id.layoutEventsOffice);
		eventsOfficeTabSpec.setIndicator(getString(R.string.message_detail_tab_title_office_events));
		eventsGarvaVoTabSpec.setContent(R.id.layoutEventsGarvaVo);
		eventsGarvaVoTabSpec.setIndicator(getString(R.string.message_detail_tab_title_garvavo_events));

		tabHost.addTab(eventsAllTabSpec);
		tabHost.addTab(eventsOfficeTabSpec);
		tabHost.addTab(eventsGarvaVoTabSpec);

		for(int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)
		{
			View v = tabHost.getTabWidget().getChildAt(i);

			// Set tab indicator style
			TextView tv = v.findViewById(android.R.id.title);

			// Only indicators that contain the standard title TextView get the custom background
			// and white text.
			if(tv != null)
			{
				v.setBackgroundResource(R.drawable.selector_tabhost_indicator);
				tv.setTextColor(ContextCompat.getColor(requireActivity(), R.color.white));
			}
		}

		return tabHost;
	}

	/**
	 * Goes straight to a screen when exactly one of escalate, forward-copy and redirect is
	 * allowed, and shows the options dialog when two or more are. For example, escalate and
	 * forward-copy both true skips the first three branches and opens the dialog. With none
	 * allowed it returns without action.
	 */
	private void processMessageRedirectOptions(MessageInterface message, MessageRedirectInfoModel messageRedirectInfo)
	{
		// A task result can arrive after the fragment is removed, and then no screen is opened.
		if(!isAdded())
			return;

		if(messageRedirectInfo.canEscalate()
				&& !messageRedirectInfo.canForwardCopy()
				&& !messageRedirectInfo.canRedirect()) // Go to escalate immediately
		{
			goToMessageEscalate(message, messageRedirectInfo.getEscalationSlot(), messageRedirectInfo.getRedirectRecipients());
		}
		else if(messageRedirectInfo.canForwardCopy()
				&& !messageRedirectInfo.canEscalate()
				&& !messageRedirectInfo.canRedirect()) // Go to forward immediately
		{
			goToMessageForward(message, messageRedirectInfo.getForwardRecipients());
		}
		else if(messageRedirectInfo.canRedirect()
				&& !messageRedirectInfo.canEscalate()
				&& !messageRedirectInfo.canForwardCopy()) // Go to redirect immediately
		{
			goToMessageRedirect(message, messageRedirectInfo.getRedirectSlots(), messageRedirectInfo.getRedirectRecipients());
		}
		else if(messageRedirectInfo.canEscalate() || messageRedirectInfo.canForwardCopy() || messageRedirectInfo.canRedirect()) // Then show options dialog
		{
			showMessageForwardOptions(message, messageRedirectInfo);
		}
	}

	private void refreshMessageEvents()
	{
		// Only events are refetched. Message details are not reloaded.
		messageDetailViewModel.fetchMessageEvents();
	}

	private void showMessageForwardOptions(MessageInterface message, MessageRedirectInfoModel messageRedirectInfo)
	{
		Bundle args = new Bundle();
		MessageForwardOptionsDialogFragment dialogFragment = new MessageForwardOptionsDialogFragment();

		// The dialog gets the message and the full redirect info, so it can offer each permitted
		// action.
		args.putParcelable("message", message);
		args.putParcelable("messageRedirectInfo", messageRedirectInfo);

		dialogFragment.setArguments(args);
		dialogFragment.show(getChildFragmentManager(), getString(R.string.message_forward_options_title));
	}

	/**
	 * The full list goes to the all-events adapter unchanged. Type 0 goes to GarvaVo events, type
	 * 2 to comments, and type 1 to both comments and office events. Any other type appears only in
	 * the all-events list. For example, types [0,1,2,5] give 4 all, 2 comments, 1 office and 1
	 * GarvaVo.
	 */
	private void updateMessageEvents(List<MessageEventModel> messageEvents)
	{
		int eventsSize = messageEvents.size();
		List<MessageEventModel> commentEvents = new ArrayList<>();
		List<MessageEventModel> officeEvents = new ArrayList<>();
		List<MessageEventModel> garvavoEvents = new ArrayList<>();

		// With an empty list the loop is skipped, and all three filtered lists are submitted
		// empty.
		if(eventsSize > 0)
		{
			for(MessageEventModel event : messageEvents)
			{
				switch(event.getType())
				{
					case 0: // GarvaVo event
						garvavoEvents.add(event);
						break;

					case 2: // Comment
						commentEvents.add(event);
						break;
					case 1: // Office event, also listed with comments
						commentEvents.add(event);
						officeEvents.add(event);
						break;
				}
			}
		}

		// Every adapter gets a new list on each call, so a refresh replaces the earlier contents
		// instead of adding to them.
		messageEventAdapter.submitList(messageEvents);
		commentAdapter.submitList(commentEvents);
		officeEventAdapter.submitList(officeEvents);
		garvavoEventAdapter.submitList(garvavoEvents);

		// Visibility follows the comment list, which includes type 1 events. A message with only
		// type 0 events therefore shows the no-comments text.
		mBinding.textViewNoComments.setVisibility(commentEvents.isEmpty() ? View.VISIBLE : View.GONE);

		// Scroll down to the latest comment if requested
		if(shouldScrollToCommentsBottom)
		{
			// With 3 comments, the list holds 4 rows including the header, so the scroll goes to
			// position 3, the last comment.
			new Handler().postDelayed(() -> {
				mBinding.listViewComments.smoothScrollToPosition(mBinding.listViewComments.getCount() - 1);
			}, 500);

			// Clearing the flag keeps later refreshes from the app resuming or the fragment being
			// shown from moving the user's scroll position.
			shouldScrollToCommentsBottom = false;
		}
	}

	/*--------------------------------------------------------------------
	Private Async Task classes
	---------------------------------------------------------------------*/
	private class SendCommentTask extends AsyncTask<Object, Void, Boolean>
	{
		private final RestWebService restWebService;
		private final AuthenticationModel authenticationModel;
		private final CommonFragmentInteractionInterface fragmentInteractionInterface;

		private SendCommentTask(CommonFragmentInteractionInterface fragmentInteractionInterface)
		{
			restWebService = new RestWebService();
			authenticationModel = AuthenticationModel.getInstance();
			this.fragmentInteractionInterface = fragmentInteractionInterface;
		}

		@Override
		protected void onPreExecute()
		{
			restProgressDialog.dismiss();
			restProgressDialog.setMessage("Sending...");
			restProgressDialog.show();

			// Hide the keyboard
			InputMethodManager inputMethodManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

			if(inputMethodManager != null && requireActivity().getCurrentFocus() != null)
				inputMethodManager.hideSoftInputFromWindow(requireActivity().getCurrentFocus().getWindowToken(), 0);
		}

		@Override
		protected Boolean doInBackground(Object... params)
		{
			String commentText = (String)params[0];
			Long messageId = (Long)params[1];
			boolean isSentMessage = (Boolean)params[2];

			try
			{
				String url = String.format("%s/Comments", Constants.API_BASE_URL);

				// Create comment JSON
				JSONObject jsonObject = new JSONObject();

				// Sent messages are keyed by MessageID and received ones by MessageDeliveryID,
				// matching the id passed in from the click handler.
				if(isSentMessage)
					jsonObject.put("MessageID", messageId);
				else
					jsonObject.put("MessageDeliveryID", messageId);

				jsonObject.put("CommentText", commentText);
				Log.d("MyGarvaVo", "*** Send Comment JSON: " + jsonObject.toString() + " ***");

				restWebService.makeRequest(url, "POST", authenticationModel.getAccessToken(), jsonObject);

				// On a 401 the tokens are refreshed once, and the post is retried only if a new
				// access token exists. The web service then holds the retry's status.
				if(restWebService.isUnauthorized())
				{
					if(fragmentInteractionInterface != null)
					{
						boolean refreshedTokens = fragmentInteractionInterface.refreshTokens();

						if(refreshedTokens && authenticationModel.hasAccessToken())
						{
							restWebService.makeRequest(url, "POST", authenticationModel.getAccessToken(), jsonObject);
						}
					}
				}

				// Any status other than 204, including 200, counts as failure.
				return restWebService.isSuccessful(HttpURLConnection.HTTP_NO_CONTENT);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success)
		{
			// Restored before the isAdded check, so the button is re-enabled even when the
			// fragment is gone.
			mBinding.buttonSendComment.setClickable(true);

			if(!isAdded()|| fragmentInteractionInterface == null)
			{
				restProgressDialog.dismiss();
				return;
			}

			// isUnauthorized reflects the last request. A successful retry falls through to the
			// success branch, while a failed refresh leads to logout.
			if(restWebService.isUnauthorized())
			{
				restProgressDialog.dismiss();
				fragmentInteractionInterface.logOutUnauthorized();
			}
			else if(!success)
			{
				restProgressDialog.dismiss();

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
				alertDialogBuilder.setTitle("Add Comment Error");
				alertDialogBuilder.setMessage("There was a problem adding your comment. Please try again.");
				alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), null);
				alertDialogBuilder.show();
			}
			else
			{
				// The progress dialog stays up here and is dismissed by the event observer once
				// the refreshed events arrive.
				shouldScrollToCommentsBottom = true;
				refreshMessageEvents();
				mBinding.editTextSendComment.setText("");
				mBinding.editTextSendComment.clearFocus();
			}
		}
	}

	/**
	 * Loads the recipients of a sent message by its id, caches them in sentMessageRecipients, and
	 * then opens the forward screen or disables forwarding.
	 */
	private class FetchMessageRecipientsTask extends AsyncTask<Void, Void, Boolean>
	{
		private final RestWebService restWebService;
		private final AuthenticationModel authenticationModel;
		private final CommonFragmentInteractionInterface fragmentInteractionInterface;
		private final Long sentMessageId;

		private FetchMessageRecipientsTask(CommonFragmentInteractionInterface fragmentInteractionInterface, Long sentMessageId)
		{
			this.restWebService = new RestWebService();
			this.authenticationModel = AuthenticationModel.getInstance();
			this.fragmentInteractionInterface = fragmentInteractionInterface;
			this.sentMessageId = sentMessageId;
		}

		@Override
		protected void onPreExecute()
		{
			restProgressDialog.dismiss();
			restProgressDialog.setMessage("Loading Recipients...");
			restProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				// Locale.US keeps the id formatted with ASCII digits regardless of the device
				// locale.
				String url = String.format(Locale.US,"%s/MsgRecips?mid=%d", Constants.API_BASE_URL, sentMessageId);
				String response = restWebService.makeRequest(url, "GET", authenticationModel.getAccessToken(), null);

				if(restWebService.isUnauthorized())
				{
					if(fragmentInteractionInterface != null)
					{
						boolean refreshedTokens = fragmentInteractionInterface.refreshTokens();

						if(refreshedTokens && authenticationModel.hasAccessToken())
						{
							response = restWebService.makeRequest(url, "GET", authenticationModel.getAccessToken(), null);
						}
					}
				}

				if(restWebService.isSuccessful(HttpURLConnection.HTTP_OK))
				{
					// The response body is expected to be a JSON array with one recipient object
					// per element. A parse error is caught below and reported as failure.
					JSONArray recipients = new JSONArray(response);
					// The field is replaced rather than appended to, so a repeat fetch never
					// duplicates recipients. The list is filled on the background thread before it
					// replaces the field, so a tap meanwhile never reads a half-filled list.
					List<RecipientInterface> recipientList = new ArrayList<>();

					if(recipients.length() > 0)
					{
						for(int i = 0; i < recipients.length(); i++)
						{
							recipientList.add(new MessageRecipientModel(recipients.getJSONObject(i)));
						}
					}
					sentMessageRecipients = recipientList;

					return true;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success)
		{
			restProgressDialog.dismiss();

			if(!isAdded() || fragmentInteractionInterface == null)
				return;

			if(restWebService.isUnauthorized())
			{
				fragmentInteractionInterface.logOutUnauthorized();
			}
			else if(!success)
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
				alertDialogBuilder.setTitle("Forward Message Error");
				alertDialogBuilder.setMessage(getString(R.string.error_message_api_failure));
				alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), null);
				alertDialogBuilder.show();
			}
			else
			{
				// An empty recipient list means the message cannot be forwarded, so the button is
				// dimmed to 30% alpha and disabled for the rest of this view's life.
				if(!sentMessageRecipients.isEmpty())
				{
					goToMessageForward(message, sentMessageRecipients);
				}
				else
				{
					mBinding.forwardMessage.setAlpha(0.3f);
					mBinding.forwardMessage.setEnabled(false);
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
					alertDialogBuilder.setTitle("Forward Message");
					alertDialogBuilder.setMessage("This message cannot be forwarded.");
					alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), null);
					alertDialogBuilder.show();
				}
			}
		}
	}

	/**
	 * Loads redirect permissions for a received message by its delivery id, caches them in
	 * messageRedirectInfo, and then routes through processMessageRedirectOptions.
	 */
	private class FetchMessageRedirectInfoTask extends AsyncTask<Void, Void, Boolean>
	{
		private final RestWebService restWebService;
		private final AuthenticationModel authenticationModel;
		private final CommonFragmentInteractionInterface fragmentInteractionInterface;
		private final Long messageDeliveryId;

		private FetchMessageRedirectInfoTask(CommonFragmentInteractionInterface fragmentInteractionInterface, Long messageDeliveryId)
		{
			this.restWebService = new RestWebService();
			this.authenticationModel = AuthenticationModel.getInstance();
			this.fragmentInteractionInterface = fragmentInteractionInterface;
			this.messageDeliveryId = messageDeliveryId;
		}

		@Override
		protected void onPreExecute()
		{
			restProgressDialog.dismiss();
			restProgressDialog.setMessage("Loading Recipients...");
			restProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				String url = String.format(Locale.US,"%s/MsgRedirectInfo?deliveryId=%d", Constants.API_BASE_URL, messageDeliveryId);
				String response = restWebService.makeRequest(url, "GET", authenticationModel.getAccessToken(), null);

				if(restWebService.isUnauthorized())
				{
					if(fragmentInteractionInterface != null)
					{
						boolean refreshedTokens = fragmentInteractionInterface.refreshTokens();

						if(refreshedTokens && authenticationModel.hasAccessToken())
						{
							response = restWebService.makeRequest(url, "GET", authenticationModel.getAccessToken(), null);
						}
					}
				}

				if(restWebService.isSuccessful(HttpURLConnection.HTTP_OK))
				{
					// The response is expected to be a single JSON object, which
					// MessageRedirectInfoModel parses.
					JSONObject object = new JSONObject(response);

					messageRedirectInfo = new MessageRedirectInfoModel(object);

					return true;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success)
		{
			restProgressDialog.dismiss();

			if(!isAdded() || fragmentInteractionInterface == null)
				return;

			if(restWebService.isUnauthorized())
			{
				fragmentInteractionInterface.logOutUnauthorized();
			}
			else if(!success)
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
				alertDialogBuilder.setTitle("Forward Message Error");
				alertDialogBuilder.setMessage(getString(R.string.error_message_api_failure));
				alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), null);
				alertDialogBuilder.show();
			}
			else
			{
				// With no permission granted, forwarding is disabled as in the recipients task.
				// The cached info still lets a later tap reach processMessageRedirectOptions,
				// which then does nothing.
				if(!messageRedirectInfo.canEscalate() && !messageRedirectInfo.canForwardCopy() && !messageRedirectInfo.canRedirect())
				{
					mBinding.forwardMessage.setAlpha(0.3f);
					mBinding.forwardMessage.setEnabled(false);
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
					alertDialogBuilder.setTitle("Forward Message");
					alertDialogBuilder.setMessage("This message cannot be forwarded.");
					alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), null);
					alertDialogBuilder.show();
				}
				else
				{
					// Uses the same routing as the cached path in the forward click handler, so
					// first and later taps behave alike.
					processMessageRedirectOptions(message, messageRedirectInfo);
				}
			}
		}
	}
}
