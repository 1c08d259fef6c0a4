package com.garvavo.ui.main.chat_messages

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import androidx.fragment.app.viewModels
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mytelemed.android.R
import com.garvavo.ApplicationHandler
import com.garvavo.ApplicationLifecycleObserver
import com.garvavo.R as GarvavoR
import com.garvavo.data.model.ChatMessageModel
import com.garvavo.data.model.ChatParticipantModel
import com.garvavo.data.remote.response.ApiData
import com.garvavo.ui.BackPressInterface
import com.garvavo.ui.main.MainFragmentInteractionInterface
import com.garvavo.ui.main.chat_messages.detail.ChatMessageDetailFragment

class ChatConversationsFragment : Fragment(), ApplicationHandler, BackPressInterface {

    companion object {
        private const val CHAT_CONVERSATION_INSTANCE_STATE = "trackerChatConversations"
    }

    /* Fragments View Model */
    private val chatConversationsViewModel by viewModels<ChatConversationsViewModel>()
    
    /* Activity Interaction */
    private lateinit var mainFragmentInteractionInterface: MainFragmentInteractionInterface
    
    /* Fragment Variables */
    private lateinit var chatConversationAdapter : ChatConversationAdapter // Recycler View Adapter
    private lateinit var restProgressDialog : ProgressDialog
    private var isFragmentHidden = false

    /* Multi-Select Variables */
    private var actionModeDelete : ActionMode? = null
    private lateinit var trackerChatConversations : SelectionTracker<ChatMessageModel>

    /* Observe Firebase Notifications */
    private val firebaseNotificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("MyGarvaVo", "*** Chat Conversations Fragment Received Firebase Notification ***")

            // Refresh Chat Conversations
            chatConversationsViewModel.fetchChatConversations()
        }
    }

    // New Conversations should always be shown in visible area
    private val chatConversationAdapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)

            // Scroll to Inserted Conversation
            requireView().findViewById<RecyclerView>(GarvavoR.id.recyclerViewChatConversations).layoutManager?.scrollToPosition(positionStart)
        }
    }

    /**
     ***********************************************************************************************
     *      FRAGMENT INITIALIZATION
     ***********************************************************************************************
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.d("MyGarvaVo", "*** Chat Conversations Fragment Attached ***")

        // Fails fast at attach time if the host activity cannot provide navigation, logout and
        // screen tracking.
        mainFragmentInteractionInterface =
            context as? MainFragmentInteractionInterface ?:
            throw RuntimeException("$context must implement MainFragmentInteractionInterface")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("MyGarvaVo", "*** Chat Conversations Fragment Created ***")

        // Menu Options
        setHasOptionsMenu(true)

        // Fragment Variables
        chatConversationAdapter = ChatConversationAdapter(ChatConversationListener { chatConversationModel ->
            chatConversationsViewModel.handleConversationClick(chatConversationModel)
        })
        restProgressDialog = ProgressDialog(activity)

        // Create New Chat Results
        setFragmentResultListener("onChatMessageCreation") {_, _ ->
            // Refresh List of Chat Conversations after New Conversation is Created
            chatConversationsViewModel.fetchChatConversations()
        }

        // Fragment is an Observer of the Application Lifecycle
        ApplicationLifecycleObserver.registerObserver("ChatConversationsFragment", this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_chat_conversations, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("MyGarvaVo", "*** Chat Conversations Fragment View Created ***")

        // Initialize Recycler View
        initializeChatConversationsRecyclerView(chatConversationAdapter)

        // Initialize Selection Tracker
        trackerChatConversations = initializeSelectionTracker(
            requireView().findViewById(GarvavoR.id.recyclerViewChatConversations), chatConversationAdapter)
        // Restore must happen after the tracker is built and before it is given to the adapter, so
        // rows bind with the restored selection already in place.
        if(savedInstanceState != null) trackerChatConversations.onRestoreInstanceState(savedInstanceState)
        chatConversationAdapter.tracker = trackerChatConversations

        // Register Adapter Observer
        chatConversationAdapter.registerAdapterDataObserver(chatConversationAdapterDataObserver)

        // Interaction Hints
        if (chatConversationsViewModel.isInteractionHintEnabled) {
            requireView().findViewById<LinearLayout>(GarvavoR.id.layoutInteractionHints).visibility = View.VISIBLE
        }

        // Create a New Chat Message Conversation
        requireView().findViewById<FloatingActionButton>(GarvavoR.id.buttonCreateChatConversation).setOnClickListener {
            // Send Chat Message Adapter Data to Detail Fragment
            goToChatMessageDetail(chatConversationAdapter.currentList)
        }

        // Swipe-Down-To-Refresh
        val swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(GarvavoR.id.swipeRefreshLayout)
        swipeRefreshLayout.setOnRefreshListener {
            chatConversationsViewModel.fetchChatConversations()

            // Disable Hint to Manually Swipe-Down-To-Refresh
            chatConversationsViewModel.disableInteractionHint("isInteractionHintSwipeDownEnabled")
        }

        // Observer Adapter Data Status
        chatConversationsViewModel.chatConversationData.observe(viewLifecycleOwner, { data ->
            // Handle Status Code
            when(data.status) {
                // LOADING returns before submitList, so the current list stays visible until real
                // data arrives.
                ApiData.ApiStatus.LOADING -> return@observe
                ApiData.ApiStatus.UNAUTHORIZED -> {
                    mainFragmentInteractionInterface.logOutUnauthorized()
                    return@observe
                }
                ApiData.ApiStatus.ERROR -> {
                    // Show Error Dialog
                    val alertBuilder = AlertDialog.Builder(activity)
                    alertBuilder.setTitle(getString(R.string.chat_conversations_error_chat_conversations))
                    alertBuilder.setMessage(getString(R.string.error_message_api_failure))
                    alertBuilder.setPositiveButton(getString(R.string.button_ok), null)
                    alertBuilder.show()
                    return@observe
                }
                else -> {}
            }

            // Update Recycler View
            chatConversationAdapter.submitList(data.data)
        })

        // Stop Loading Progress Bar After Observing State Change
        chatConversationsViewModel.chatConversationsLoadingStatus.observe(viewLifecycleOwner, { loading ->
            // Refresh Was Completed Or Loading of Chat Conversations was Completed
            if(!loading) {
                requireView().findViewById<ProgressBar>(GarvavoR.id.progressBar).visibility = View.GONE
                requireView().findViewById<SwipeRefreshLayout>(GarvavoR.id.swipeRefreshLayout).isRefreshing = false
            }
        })

        chatConversationsViewModel.deleteChatConversationData.observe(viewLifecycleOwner, { data ->
            // Dismiss Progress Dialog
            restProgressDialog.dismiss()

            // Handle Status Code
            when(data.status) {
                ApiData.ApiStatus.LOADING -> {
                    // Loading Message & Show Progress Dialog
                    restProgressDialog.setMessage(getString(R.string.chat_conversations_loading_deleting_chat_conversations))
                    restProgressDialog.show()
                }
                ApiData.ApiStatus.UNAUTHORIZED -> {
                    mainFragmentInteractionInterface.logOutUnauthorized()
                    return@observe
                }
                ApiData.ApiStatus.ERROR -> {
                    // Show Error Dialog
                    val alertBuilder = AlertDialog.Builder(activity)
                    alertBuilder.setTitle(getString(R.string.chat_conversations_error_delete_chat_conversations))
                    alertBuilder.setMessage(getString(R.string.chat_conversations_error_message_delete_chat_conversations))
                    alertBuilder.setPositiveButton(getString(R.string.button_ok), null)
                    alertBuilder.show()
                }
                else -> {}
            }

            // Chat Conversations Were Deleted
            if(data.data != null && data.data.isNotEmpty()) {
                // Refresh Chat Conversations
                chatConversationsViewModel.fetchChatConversations()
            }
        })

        // Observer Multi-Select Delete Action
        chatConversationsViewModel.onConfirmDeleteChatConversations.observe(viewLifecycleOwner, { (chatConversationsForDelete, notificationMessage) ->
            val alertBuilder = AlertDialog.Builder(activity)
            alertBuilder.setTitle(getString(R.string.chat_conversations_text_delete_chat_conversations))
            alertBuilder.setMessage(notificationMessage)
            alertBuilder.setPositiveButton(getString(R.string.button_continue)) { _, _ ->
                chatConversationsViewModel.deleteChatConversations(chatConversationsForDelete)
            }
            alertBuilder.setNegativeButton(getString(R.string.button_cancel), null)
            alertBuilder.show()
        })

        // Observe Any Chat Conversation Updates After User Clicks on Individual Conversation
        chatConversationsViewModel.onChatConversationChanged.observe(viewLifecycleOwner, { chatConversationModel ->
            // Chat Conversation Was Clicked During Active ActionMode
            if(actionModeDelete != null) {
                // While the action mode is open a click adds the row to the selection instead of
                // opening the detail screen.
                trackerChatConversations.select(chatConversationModel)
            }
            // Normal Adapter Item Click
            else {
                // Show Chat Conversation in a Detail Fragment
                goToChatMessageDetail(chatConversationModel)

                // Refresh Changed Chat Conversation Item
                chatConversationAdapter.notifyItemChanged(chatConversationAdapter.getPosition(chatConversationModel), false)
            }
        })

        chatConversationsViewModel.createChatConversationButtonVisibility.observe(viewLifecycleOwner, { visibility ->
            // Show/Hide Create Chat Conversation Button
            view?.findViewById<View>(GarvavoR.id.buttonCreateChatConversation)?.visibility = visibility
        })

        chatConversationsViewModel.noChatConversationsVisibility.observe(viewLifecycleOwner, { visibility ->
            // Show/Hide No Chat Conversations Text
            view?.findViewById<TextView>(GarvavoR.id.textViewNoChatConversations)?.visibility = visibility
        })
    }

    /**
     ***********************************************************************************************
     *      FRAGMENT LIFECYCLE METHODS (Recreation)
     ***********************************************************************************************
     */
    override fun onStart() {
        super.onStart()
        Log.d("MyGarvaVo", "*** Chat Conversations Fragment Started ***")

        // Watch for New Notifications
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(firebaseNotificationReceiver,
            IntentFilter("ChatMessageFirebaseNotification")
        )
    }

    override fun onResume() {
        super.onResume()
        Log.d("MyGarvaVo", "*** Chat Conversations Fragment Resumed ***")

        // Do not Track Screen View if Another Fragment in the Back Stack is Showing
        if (!isFragmentHidden) {
            // Record Screen View
            mainFragmentInteractionInterface.trackScreenView("ChatConversationsFragment")
        }
    }

    override fun onPause() {
        super.onPause()
        Log.d("MyGarvaVo", "*** Chat Conversations Fragment Paused ***")
        // Also cancelled in onStop; cancelling an already dismissed dialog does nothing, so both
        // calls are harmless.
        restProgressDialog.cancel()
    }

    override fun onStop() {
        super.onStop()
        Log.d("MyGarvaVo", "*** Chat Conversations Fragment Stopped ***")
        restProgressDialog.cancel()

        // Remove Notification Broadcast Listener
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(firebaseNotificationReceiver)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Called only after onViewCreated has run, since trackerChatConversations is lateinit and
        // is created there.
        trackerChatConversations.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d("MyGarvaVo", "*** Chat Conversations Fragment View Destroyed ***")

        // Unregister Adapter Observer (Registered Again When the View is Created)
        chatConversationAdapter.unregisterAdapterDataObserver(chatConversationAdapterDataObserver)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("MyGarvaVo", "*** Chat Conversations Fragment Destroyed ***")

        // Fragment is No Longer an Observer of the Application Lifecycle
        ApplicationLifecycleObserver.unregisterObserver("ChatConversationsFragment")
    }

    override fun onDetach() {
        super.onDetach()
        Log.d("MyGarvaVo", "*** Chat Conversations Fragment Detached ***")
    }

    /**
     ***********************************************************************************************
     *      FRAGMENT LIFECYCLE METHODS (Background / Foreground)
     ***********************************************************************************************
     */
    override fun onApplicationPause() { }

    override fun onApplicationResume() {
        // Refresh Chat Conversations if Fragment is Visible
        if (!isFragmentHidden) {
            chatConversationsViewModel.fetchChatConversations()
        }
    }

    /**
     ***********************************************************************************************
     *      BACK NAVIGATION
     ***********************************************************************************************
     * - Clears Selection if Individual Chat Conversations Were Selected
     */
    override fun onBackPressed(): Boolean {
        // Back first leaves multi-select by clearing the selection, which also ends the action
        // mode through the selection observer; true stops further back handling.
        if(trackerChatConversations.hasSelection()) {
            // Turn Off Selection Tracker
            trackerChatConversations.clearSelection()

            // Disable Event Propagation
            return true
        }

        // Default Behavior
        return false
    }

    /**
     ***********************************************************************************************
     *      MENU OPTIONS (TOOLBAR)
     ***********************************************************************************************
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.edit, menu) // Multi-Select Delete
        inflater.inflate(R.menu.refresh, menu) // Refresh Chat Conversations
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onHiddenChanged(hidden: Boolean){
        super.onHiddenChanged(hidden)
        Log.d("MyGarvaVo", "*** Chat Conversations Fragment ${if(hidden) "Hidden" else "Shown"} ***")

        // Fragment Shown (OnBackPressed() / Fragment Pushed On To Stack)
        isFragmentHidden = hidden
        // Being shown again means a detail screen was popped or replaced, so the list is reloaded
        // to pick up changes made there.
        if(!hidden) { // Refresh Chat Conversations When Shown
            chatConversationsViewModel.fetchChatConversations()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Current Main Fragment Menu Options
        return when {
            // Only Handle Menu Options When This Fragment is Showing
            parentFragmentManager.findFragmentById(R.id.frame_layout) != this -> false
            // Call Action Mode Only if Not Already Active
            item.itemId == R.id.action_edit -> {
                startActionMode()
                return true
            }
            // Refresh Chat Conversations
            item.itemId == R.id.action_refresh -> {
                // Do Not Refresh Over Multi-Select Action Mode (Disabled)
                if(actionModeDelete == null) {
                    // Show Swipe Refresh
                    val swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(GarvavoR.id.swipeRefreshLayout)
                    swipeRefreshLayout.isRefreshing = true

                    // Refresh Chat Conversations
                    chatConversationsViewModel.fetchChatConversations()
                }
                super.onOptionsItemSelected(item) // Default Result
            }
            else -> super.onOptionsItemSelected(item) // Default Result
        }
    }

    /**
     ***********************************************************************************************
     *      SELECTION ACTION MODE LISTENER
     ***********************************************************************************************
     * - Return Value to Inform You that Your Callback has Consumed/Handled the Event
     */
    private inner class DeleteActionModeCallback : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Toolbar Menu Inflated with Delete Option
            mode.menuInflater.inflate(R.menu.delete, menu)

            // Notify View Model that Action Mode is Active
            chatConversationsViewModel.toggleActionMode(true)

            // Disable Swipe Refresh Layout
            requireView().findViewById<SwipeRefreshLayout>(GarvavoR.id.swipeRefreshLayout).isEnabled = false

            // Invoke onPrepareActionMode() Once Before It Shows in UI (Invalidate Possible)
            return true
        }

        // Invoked Once Every Invalidation (Subsequent)
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false // Nothing Done
        }

        // onOptionsItemSelected()
        override fun onActionItemClicked(mode: ActionMode, item : MenuItem): Boolean {
            return if (item.itemId == R.id.action_delete) {
                // Chat Conversations Are Selected For Deletion
                if (trackerChatConversations.hasSelection()) {
                    // The iterator is handed over before mode.finish() below clears the selection,
                    // so the view model must read what it needs from it before this callback
                    // returns.
                    chatConversationsViewModel.confirmDeleteChatConversations(trackerChatConversations.selection.iterator())
                }
                // Finished even when nothing is selected, so pressing delete with no selection
                // simply leaves multi-select mode.
                mode.finish() // Turn Off Action Mode
                true // Event Consumed
            }
            else false // Event Unhandled
        }

        /**
         * Runs both after the delete button and after the user dismisses the mode; clearing the
         * selection first and nulling actionModeDelete before re-enabling refresh keeps
         * onChatConversationChanged from treating later clicks as selections.
         */
        override fun onDestroyActionMode(mode: ActionMode) {
            // Turn Off Selection Tracker
            trackerChatConversations.clearSelection()
            actionModeDelete = null
            chatConversationsViewModel.toggleActionMode(false)

            // Enable Swipe Refresh Layout
            requireView().findViewById<SwipeRefreshLayout>(GarvavoR.id.swipeRefreshLayout).isEnabled = true
        }
    }

    /**
     ***********************************************************************************************
     *      ACTIVITY INTERACTIONS
     ***********************************************************************************************
     */
    private fun goToChatMessageDetail(conversation : ChatMessageModel) {
        // Show Chat Message Information of Selected Chat Conversation
        val detailFragment : Fragment = ChatMessageDetailFragment()
        val argsDetailFragment = Bundle()

        // Single Existing Chat Message Conversation Model
        conversation.testParcelable()
        argsDetailFragment.putLong("conversationID", conversation.id)
        // Send Participants to Chat Message Detail View Selected Fragment
        if(conversation.chatParticipants.size > 0) {
            conversation.chatParticipants[0].testParcelable()
            argsDetailFragment.putParcelableArrayList(
                "selectedChatParticipants",
                conversation.chatParticipants as ArrayList<ChatParticipantModel>
            )
        }

        detailFragment.arguments = argsDetailFragment
        mainFragmentInteractionInterface.addFragment(detailFragment, getString(R.string.toolbar_title_chat_message_detail))
    }

    private fun goToChatMessageDetail(sentMessages : List<ChatMessageModel>) {
        // Create New Chat Message Conversation
        val createFragment : Fragment = ChatMessageDetailFragment()
        val argsCreateFragment = Bundle()

        // Send Existing Chat Conversations to Create Message Fragment
        if(sentMessages.isNotEmpty()) {
            sentMessages[0].testParcelable()
            argsCreateFragment.putParcelableArrayList("conversations",
                ArrayList(sentMessages)
            )
        }
        argsCreateFragment.putBoolean("isCreateChat", true)

        createFragment.arguments = argsCreateFragment
        mainFragmentInteractionInterface.addFragment(createFragment, getString(R.string.toolbar_title_chat_message_create))
    }

    /**
     ***********************************************************************************************
     *      CHAT MESSAGE CONVERSATIONS RECYCLER VIEW
     ***********************************************************************************************
     * - Linear Layout Manager for Chat Message Conversations
     */
    private fun initializeChatConversationsRecyclerView(recyclerViewAdapter : RecyclerView.Adapter<*>) {
        val recyclerViewChatConversations = requireView().findViewById<RecyclerView>(GarvavoR.id.recyclerViewChatConversations)

        // Recycler View Setup
        recyclerViewChatConversations.adapter = recyclerViewAdapter
        // Fixed size tells RecyclerView that item changes never alter its own dimensions, avoiding
        // full relayouts on list updates.
        recyclerViewChatConversations.setHasFixedSize(true)
        recyclerViewChatConversations.layoutManager = LinearLayoutManager(activity)
    }

    /**
     ***********************************************************************************************
     *      SELECTION TRACKER (MULTI-SELECT)
     ***********************************************************************************************
     * - Track touch events to multi-select items in recycler view and coordinate their behavior
     */
    private fun initializeSelectionTracker(
        recyclerViewChatConversations : RecyclerView,
        recyclerViewAdapter : ChatConversationAdapter
    ) : SelectionTracker<ChatMessageModel> {

        val tracker = SelectionTracker.Builder<ChatMessageModel>(
            CHAT_CONVERSATION_INSTANCE_STATE,
            recyclerViewChatConversations,
            ChatConversationAdapter.ChatConversationKeyProvider(recyclerViewAdapter),
            ChatConversationDetailsLookup(recyclerViewChatConversations),
            StorageStrategy.createParcelableStorage(ChatMessageModel::class.java)
        ).withSelectionPredicate(
            SelectionPredicates.createSelectAnything() // Allow Any Item to be Selected
        ).build()

        // Each selection change either opens the delete action mode or closes it, so the action
        // mode is driven by the selection and not the other way round.
        tracker.addObserver(object: SelectionTracker.SelectionObserver<ChatMessageModel>() {
            override fun onSelectionChanged() {
                super.onSelectionChanged()

                if(tracker.hasSelection()) {
                    // Safe to call on every change, because startActionMode returns early while
                    // actionModeDelete is non-null; the title below then shows the count, e.g. "3"
                    // for three selected rows.
                    startActionMode() // Initiate ActionMode Multi-Select

                    // Update Number of Chat Conversations Selected
                    actionModeDelete?.title = tracker.selection.size().toString()
                }
                else actionModeDelete?.finish() // Kill ActionMode Multi-Select

                // Disable Hint to Perform Long Click Event
                chatConversationsViewModel.disableInteractionHint("isInteractionHintLongClickEnabled")
            }
        })

        return tracker
    }

    fun startActionMode() {
        // Do Not Instantiate/Activate If Already Active
        if (actionModeDelete == null) {
            // Start Action Mode on the Activity Toolbar
            val appCompatActivity = activity as AppCompatActivity?
            actionModeDelete = appCompatActivity?.startSupportActionMode(DeleteActionModeCallback())
        }
    }
}
