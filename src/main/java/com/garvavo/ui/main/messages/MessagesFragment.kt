/*
 * Shows the user's messages as a paged list, lets them pick messages to archive, and opens the
 * detail and create screens. MessagesViewModel holds the data and the paging state. This fragment
 * observes its LiveData in onViewCreated and forwards user actions back to it.
 * RecyclerViewPaginator asks the view model for more pages while scrolling, and each SUCCESS page
 * is appended to MessageAdapter. A SelectionTracker and the archive action mode share state: while
 * actionModeArchive is set, a message click extends the selection instead of opening the message.
 * A refresh can come from a swipe, the refresh menu item, a local broadcast, the app resuming, or
 * the fragment being shown again.
 */
package com.garvavo.ui.main.messages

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
import com.garvavo.data.model.AccountInterface
import com.garvavo.data.model.MessageModel
import com.garvavo.data.model.MessageStatusModel
import com.garvavo.data.remote.response.ApiData.ApiStatus
import com.garvavo.ui.BackPressInterface
import com.garvavo.ui.dialog.accounts.AccountSelectionDialogFragment
import com.garvavo.ui.dialog.accounts.AccountSelectionViewModel
import com.garvavo.ui.dialog.register_device.RegisterDeviceDialogFragment
import com.garvavo.ui.dialog.register_device.RegisterDeviceViewModel
import com.garvavo.ui.main.MainFragmentInteractionInterface
import com.garvavo.ui.main.messages.create.MessageCreateFragment
import com.garvavo.ui.main.messages.detail.MessageDetailFragment
import com.garvavo.util.RecyclerViewPaginator

/**
 * Receives app-level resume and pause callbacks through ApplicationHandler while registered with
 * ApplicationLifecycleObserver, which lasts from onCreate to onDestroy. It also gets the first
 * chance to handle the back key through BackPressInterface.
 */
class MessagesFragment : Fragment(), ApplicationHandler, BackPressInterface {
    /**
     * Scoped to this fragment; its onAccountSelection event leads to goToMessageCreate.
     */
    private val accountSelectionViewModel: AccountSelectionViewModel by viewModels()

    internal val messagesViewModel: MessagesViewModel by viewModels()

    private val registerDeviceViewModel: RegisterDeviceViewModel by viewModels()

    /**
     * Set in onAttach, which throws if the host does not implement the interface, so later uses
     * can rely on it being set.
     */
    private lateinit var mainFragmentInteractionInterface: MainFragmentInteractionInterface

    /**
     * Created in onCreate rather than onCreateView, so the same adapter and its items survive the
     * view being destroyed and rebuilt.
     */
    private lateinit var messageAdapter: MessageAdapter

    /**
     * Not null only while the archive action mode is open. It is set by startActionMode and
     * cleared in onDestroyActionMode. It decides whether a click selects or opens a message, and
     * it blocks the refresh menu item.
     */
    var actionModeArchive: ActionMode? = null

    /**
     * One dialog shared by the accounts and archive observers. Each emission dismisses it first,
     * and only a LOADING status shows it again.
     */
    private lateinit var restProgressDialog: ProgressDialog

    private lateinit var trackerMessages: SelectionTracker<MessageModel>

    /**
     * Mirrors the last onHiddenChanged value, so hidden instances neither report a screen view nor
     * refresh on app resume.
     */
    private var isFragmentHidden = false

    /**
     * Registered in onStart and unregistered in onStop, so a "MessageFirebaseNotification"
     * broadcast only triggers a refresh while the fragment is started.
     */
    private val firebaseNotificationReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("MyGarvaVo", "*** Message Fragment Received Firebase Notification ***")

            refreshMessages()
        }
    }

    /**
     * Scrolls back to the top when rows are inserted at position 0, for example the first page
     * after a refresh clears the list. Appended pages are left alone: a page added after 20 rows
     * arrives with positionStart 20 and does not move the scroll.
     */
    private val messageAdapterDataObserver: RecyclerView.AdapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)

            if (positionStart == 0) {
                val layoutManager = requireView().findViewById<RecyclerView>(GarvavoR.id.recyclerViewMessages).layoutManager

                layoutManager?.scrollToPosition(positionStart)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        Log.d("MyGarvaVo", "*** Messages Fragment Attached ***")

        if (context is MainFragmentInteractionInterface) {
            mainFragmentInteractionInterface = context
        }
        else {
            throw RuntimeException("$context must implement MainFragmentInteractionInterface")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d("MyGarvaVo", "*** Messages Fragment Created ***")

        setHasOptionsMenu(true)
        // A click only goes to the view model. The fragment reacts later through onMessageChanged,
        // either selecting the message or opening it.
        messageAdapter = MessageAdapter(
            MessageListener {
                messagesViewModel.handleMessageClick(it)
            }
        )
        restProgressDialog = ProgressDialog(activity)
        // Listens for results published under "onMessageArchive". A bundle without a "message"
        // parcelable is ignored.
        setFragmentResultListener("onMessageArchive") { _, bundle ->
            val messageModel = bundle.getParcelable<MessageModel>("message")

            when {
                messageModel != null -> {
                    messagesViewModel.handleMessageArchive(messageModel)
                }
            }
        }
        // The key must match the one passed to unregisterObserver in onDestroy.
        ApplicationLifecycleObserver.registerObserver("MessagesFragment", this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_messages, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.d("MyGarvaVo", "*** Messages Fragment View Created ***")

        // The RecyclerView needs its adapter and layout manager before the selection tracker is
        // built on top of it.
        initializeMessagesRecyclerView(messageAdapter)

        trackerMessages = initializeSelectionTracker(requireView().findViewById(GarvavoR.id.recyclerViewMessages), messageAdapter)
        // Restores the selection saved in onSaveInstanceState. This happens before the adapter
        // receives the tracker, so the rows bind with the restored state.
        savedInstanceState?.let { trackerMessages.onRestoreInstanceState(savedInstanceState) }
        messageAdapter.tracker = trackerMessages
        messageAdapter.registerAdapterDataObserver(messageAdapterDataObserver)

        if (messagesViewModel.isInteractionHintEnabled) {
            requireView().findViewById<LinearLayout>(GarvavoR.id.layoutInteractionHints).visibility = View.VISIBLE
        }

        // Fetches the accounts first. The accountData observer then decides between opening the
        // create screen directly and showing the account selection dialog.
        requireView().findViewById<FloatingActionButton>(GarvavoR.id.buttonCreateMessage).setOnClickListener {
            messagesViewModel.fetchAccounts()
        }

        requireView().findViewById<FloatingActionButton>(GarvavoR.id.buttonRegisterApp).setOnClickListener {
            goToRegisterDevice()
        }

        requireView().findViewById<SwipeRefreshLayout>(GarvavoR.id.swipeRefreshLayout).setOnRefreshListener {
            refreshMessages()
            messagesViewModel.disableInteractionHint("isInteractionHintSwipeDownEnabled")
        }

        accountSelectionViewModel.onAccountSelection.observe(viewLifecycleOwner, {
            goToMessageCreate(it)
        })

        // Each emission dismisses the shared progress dialog; only LOADING shows it again, with
        // the loading text.
        messagesViewModel.accountData.observe(viewLifecycleOwner, {
            restProgressDialog.dismiss()

            when(it.status) {
                ApiStatus.SUCCESS -> {
                    val accounts = it.data ?: arrayListOf()

                    when {
                        // Exactly one account skips the dialog. Zero or several accounts,
                        // including null data turned into an empty list, open the selection
                        // dialog.
                        accounts.size == 1 -> goToMessageCreate(accounts.first())
                        else -> goToAccountSelection(accounts)
                    }
                }
                ApiStatus.ERROR -> {
                    val alertDialogBuilderAccount = AlertDialog.Builder(activity)

                    alertDialogBuilderAccount.setTitle(getString(R.string.messages_error_accounts))
                    alertDialogBuilderAccount.setMessage(getString(R.string.error_message_api_failure))
                    alertDialogBuilderAccount.setPositiveButton(getString(R.string.button_ok), null)
                    alertDialogBuilderAccount.show()
                }
                ApiStatus.UNAUTHORIZED -> {
                    mainFragmentInteractionInterface.logOutUnauthorized()
                }
                ApiStatus.LOADING -> {
                    restProgressDialog.setMessage(getString(R.string.loading))
                    restProgressDialog.show()
                }
            }
        })

        // Handles the archive request: ERROR shows an alert, UNAUTHORIZED logs out, LOADING shows
        // the progress dialog.
        messagesViewModel.archiveMessageData.observe(viewLifecycleOwner, {
            restProgressDialog.dismiss()

            when(it.status) {
                ApiStatus.SUCCESS -> {
                }
                ApiStatus.ERROR -> {
                    val alertDialogBuilderMessages = AlertDialog.Builder(activity)

                    alertDialogBuilderMessages.setTitle(getString(R.string.messages_error_archive_messages))
                    alertDialogBuilderMessages.setMessage(getString(R.string.messages_error_message_archive_messages))
                    alertDialogBuilderMessages.setPositiveButton(getString(R.string.button_ok), null)
                    alertDialogBuilderMessages.show()
                }
                ApiStatus.UNAUTHORIZED -> {
                    mainFragmentInteractionInterface.logOutUnauthorized()
                }
                ApiStatus.LOADING -> {
                    restProgressDialog.setMessage(getString(R.string.messages_loading_archiving_messages))
                    restProgressDialog.show()
                }
            }

            // Whatever the status, a non-empty result clears the list, resets the view model's
            // paging and shows the full-screen progress bar. The list then reloads from the start,
            // and the progress bar is hidden again when messageDataLoadingStatus turns false.
            val archivedMessages = it.data ?: listOf()

            if (archivedMessages.isNotEmpty()) {
                messageAdapter.clearList()
                messagesViewModel.resetMessages()
                requireView().findViewById<ProgressBar>(GarvavoR.id.progressBar).visibility = View.VISIBLE
            }
        })

        messagesViewModel.messageData.observe(viewLifecycleOwner, {
            when(it.status) {
                ApiStatus.SUCCESS -> {
                    // Each SUCCESS page is appended. Its item count, or null when data is null,
                    // goes to isLastPageLoaded so the view model can stop further page requests.
                    messageAdapter.appendList(it.data)
                    messagesViewModel.isLastPageLoaded(it.data?.count())
                }
                ApiStatus.ERROR -> {
                    val alertDialogBuilderMessages = AlertDialog.Builder(activity)

                    alertDialogBuilderMessages.setTitle(getString(R.string.messages_error_messages))
                    alertDialogBuilderMessages.setMessage(getString(R.string.error_message_api_failure))
                    alertDialogBuilderMessages.setPositiveButton(getString(R.string.button_ok), null)
                    alertDialogBuilderMessages.show()
                }
                ApiStatus.UNAUTHORIZED -> {
                    mainFragmentInteractionInterface.logOutUnauthorized()
                }
                ApiStatus.LOADING -> {
                }
            }
        })

        // When loading ends, hides the initial progress bar and stops the swipe spinner. This also
        // stops the spinner the refresh menu item turned on.
        messagesViewModel.messageDataLoadingStatus.observe(viewLifecycleOwner, {
            messageAdapter.setLoading(it)

            if (!it) {
                requireView().findViewById<ProgressBar>(GarvavoR.id.progressBar).visibility = View.GONE
                view?.findViewById<SwipeRefreshLayout>(GarvavoR.id.swipeRefreshLayout)?.isRefreshing = false
            }
        })

        // The emitted pair holds the messages to archive and the text to show. Archiving only runs
        // if the user taps Continue; Cancel does nothing.
        messagesViewModel.onConfirmArchiveMessages.observe(viewLifecycleOwner, {
            val (messages, archiveConfirmationText) = it

            val alertDialogBuilderArchive = AlertDialog.Builder(activity)

            alertDialogBuilderArchive.setTitle(getString(R.string.messages_title_archive_messages))
            alertDialogBuilderArchive.setMessage(archiveConfirmationText)
            alertDialogBuilderArchive.setPositiveButton(getString(R.string.button_continue)) { _, _ ->
                messagesViewModel.archiveMessages(messages)
            }
            alertDialogBuilderArchive.setNegativeButton(getString(R.string.button_cancel), null)
            alertDialogBuilderArchive.show()
        })

        // Removes a single archived message from the adapter without reloading the list.
        messagesViewModel.onMessageArchived.observe(viewLifecycleOwner, {
            messageAdapter.removeItem(it)
        })

        // In selection mode, a tapped message is added to the selection. Otherwise the detail
        // screen opens, and the row is rebound with the LISTED payload so only its status display
        // changes.
        messagesViewModel.onMessageChanged.observe(viewLifecycleOwner, {
            if (actionModeArchive != null) {
                trackerMessages.select(it)
            }
            else {
                goToMessageDetail(it)
                messageAdapter.notifyItemChanged(messageAdapter.getPosition(it), MessageStatusModel.LISTED)
            }
        })

        messagesViewModel.createMessageButtonVisibility.observe(viewLifecycleOwner, {
            view?.findViewById<View>(GarvavoR.id.buttonCreateMessage)?.visibility = it
        })

        messagesViewModel.noMessagesVisibility.observe(viewLifecycleOwner, {
            view?.findViewById<TextView>(GarvavoR.id.textViewNoMessages)?.visibility = it
        })

        messagesViewModel.registerAppButtonVisibility.observe(viewLifecycleOwner, {
            view?.findViewById<View>(GarvavoR.id.buttonRegisterApp)?.visibility = it
        })

        // Passes the device registration result to the messages view model, which owns the
        // register button's visibility.
        registerDeviceViewModel.onComplete.observe(viewLifecycleOwner, {
            messagesViewModel.setIsRegistered(it)
        })
    }

    override fun onStart() {
        super.onStart()

        Log.d("MyGarvaVo", "*** Messages Fragment Started ***")

        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(firebaseNotificationReceiver, IntentFilter("MessageFirebaseNotification"))
    }

    override fun onResume() {
        super.onResume()

        Log.d("MyGarvaVo", "*** Messages Fragment Resumed ***")

        if (!isFragmentHidden) {
            mainFragmentInteractionInterface.trackScreenView("MessagesFragment")
        }
    }

    override fun onPause() {
        super.onPause()

        Log.d("MyGarvaVo", "*** Messages Fragment Paused ***")

        // Cancelled here and again in onStop, so no progress dialog stays on screen after the
        // fragment leaves the foreground.
        restProgressDialog.cancel()
    }

    override fun onStop() {
        super.onStop()

        Log.d("MyGarvaVo", "*** Messages Fragment Stopped ***")

        restProgressDialog.cancel()

        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(firebaseNotificationReceiver)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The tracker uses parcelable storage, so the selected MessageModel keys can be written to
        // the bundle and restored in onViewCreated.
        trackerMessages.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        Log.d("MyGarvaVo", "*** Messages Fragment View Destroyed ***")
    }

    override fun onDestroy() {
        super.onDestroy()

        Log.d("MyGarvaVo", "*** Messages Fragment Destroyed ***")

        ApplicationLifecycleObserver.unregisterObserver("MessagesFragment")
    }

    override fun onDetach() {
        super.onDetach()

        Log.d("MyGarvaVo", "*** Messages Fragment Detached ***")
    }

    /**
     * Only a visible fragment refreshes when the app returns to the foreground; a hidden one
     * refreshes later, when onHiddenChanged shows it.
     */
    override fun onApplicationResume() {
        if (!isFragmentHidden) {
            refreshMessages()
        }
    }

    override fun onApplicationPause() {

    }

    /**
     * With a selection, clearing it consumes the back press. The selection observer then finishes
     * the action mode. Without a selection it returns false, so the host handles back as usual.
     */
    override fun onBackPressed(): Boolean {
        if (trackerMessages.hasSelection()) {
            trackerMessages.clearSelection()

            return true
        }

        return false
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.edit, menu)
        inflater.inflate(R.menu.refresh, menu)

        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Fragments switched by show and hide do not go through onResume again, so becoming visible
     * triggers the refresh here.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        Log.d("MyGarvaVo", "*** Messages Fragment ${if (hidden) "Hidden" else "Shown"} ***")

        isFragmentHidden = hidden

        if (!hidden) {
            refreshMessages()
        }
    }

    /**
     * Any fragment with an options menu can receive this call. Only the fragment currently in
     * R.id.frame_layout handles it; others return false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (this != parentFragmentManager.findFragmentById(R.id.frame_layout)) {
            return false
        }

        // The edit item opens the action mode with an empty selection, so the user can then tap
        // messages to select them.
        if (item.itemId == R.id.action_edit) {
            startActionMode()

            return true
        }

        // Refresh is ignored while the action mode is open. Even when it runs, the method falls
        // through to super's result instead of returning true.
        if ((item.itemId == R.id.action_refresh) && actionModeArchive == null) {
            view?.findViewById<SwipeRefreshLayout>(GarvavoR.id.swipeRefreshLayout)?.isRefreshing = true

            refreshMessages()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Passes the account list to the dialog under "accounts" and shows it in the child fragment
     * manager, tagged "AccountSelection".
     */
    private fun goToAccountSelection(accounts: List<AccountInterface>) {
        val args = Bundle()
        val dialog = AccountSelectionDialogFragment()

        if (accounts.isNotEmpty()) accounts[0].testParcelable()
        args.putParcelableArrayList("accounts", accounts as ArrayList<AccountInterface>)

        dialog.arguments = args
        dialog.show(childFragmentManager, "AccountSelection")
    }

    /**
     * Passes the message under "message" and asks the host to add the detail fragment with its
     * toolbar title.
     */
    private fun goToMessageDetail(message: MessageModel) {
        val args = Bundle()
        val fragment = MessageDetailFragment()

        message.testParcelable()
        args.putParcelable("message", message)

        fragment.arguments = args
        mainFragmentInteractionInterface.addFragment(fragment, getString(R.string.toolbar_title_message_detail))
    }

    /**
     * Passes the chosen account under "account" and asks the host to add the create fragment.
     */
    private fun goToMessageCreate(account: AccountInterface) {
        val args = Bundle()
        val fragment = MessageCreateFragment()

        account.testParcelable()
        args.putParcelable("account", account)

        fragment.arguments = args
        mainFragmentInteractionInterface.addFragment(fragment, getString(R.string.toolbar_title_message_create))
    }

    private fun goToRegisterDevice() {
        RegisterDeviceDialogFragment().show(childFragmentManager, "RegisterDevice")
    }

    /**
     * The paginator shares the list's layout manager and reads scroll positions from it to decide
     * when to call loadMore.
     */
    private fun initializeMessagesRecyclerView(adapter: MessageAdapter) {
        val layoutManager = LinearLayoutManager(activity)

        with(requireView().findViewById<RecyclerView>(GarvavoR.id.recyclerViewMessages)) {
            this.adapter = adapter
            setHasFixedSize(true)
            this.layoutManager = layoutManager
            addOnScrollListener(
                object : RecyclerViewPaginator(layoutManager) {
                    // A null loading status counts as not loading, so the first scroll can already
                    // request a page.
                    override fun isLoading(): Boolean =
                        messagesViewModel.messageDataLoadingStatus.value ?: false

                    // Once the view model reports the last page, scrolling stops requesting more.
                    override fun isLastPageLoaded(): Boolean =
                        messagesViewModel.isLastPageLoaded

                    override fun loadMore() {
                        messagesViewModel.fetchMessages()
                    }
                }
            )
        }
    }

    private fun initializeSelectionTracker(recyclerViewMessages: RecyclerView,
                                           messageAdapter: MessageAdapter): SelectionTracker<MessageModel> {
        // The key provider maps rows to MessageModel keys through the adapter. The details lookup
        // finds the row under a touch. Any message can be selected.
        val tracker = SelectionTracker.Builder(
            "trackerMessages",
            recyclerViewMessages,
            MessageAdapter.MessageKeyProvider(messageAdapter),
            MessageDetailsLookup(recyclerViewMessages),
            StorageStrategy.createParcelableStorage(MessageModel::class.java)
        ).withSelectionPredicate(SelectionPredicates.createSelectAnything()).build()

        tracker.addObserver(
            object : SelectionTracker.SelectionObserver<MessageModel>() {
                // On every selection change, a non-empty selection makes sure the action mode is
                // open and shows the count as its title (three selected shows "3"). An empty
                // selection finishes the mode. Either way the long-click hint is turned off.
                override fun onSelectionChanged() {
                    super.onSelectionChanged()
                    if (tracker.hasSelection()) {
                        startActionMode()
                        actionModeArchive?.title = tracker.selection.size().toString()
                    }
                    else {
                        actionModeArchive?.finish()
                    }
                    messagesViewModel.disableInteractionHint("isInteractionHintLongClickEnabled")
                }
            }
        )

        return tracker
    }

    private fun refreshMessages() {
        messagesViewModel.refreshMessages()
    }

    /**
     * Opens at most one action mode. If the activity is null, actionModeArchive stays null.
     */
    internal fun startActionMode() {
        if (actionModeArchive == null) {
            actionModeArchive = (activity as AppCompatActivity?)?.startSupportActionMode(ArchiveActionModeCallback())
        }
    }

    private inner class ArchiveActionModeCallback : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.archive, menu)
            // Tells the view model that selection mode started and disables swipe-to-refresh, so
            // the list cannot reload under an open selection.
            messagesViewModel.toggleActionMode(true)
            view?.findViewById<SwipeRefreshLayout>(GarvavoR.id.swipeRefreshLayout)?.isEnabled = false

            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Returning false means the menu was not changed.
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.action_archive -> {
                    // confirmArchiveMessages receives an iterator over the current selection
                    // before mode.finish() runs. Finishing calls onDestroyActionMode, which clears
                    // the selection. The view model replies through onConfirmArchiveMessages.
                    if (trackerMessages.hasSelection()) {
                        val iterator = trackerMessages.selection.iterator()

                        messagesViewModel.confirmArchiveMessages(iterator)
                    }
                    mode.finish()

                    return true
                }
            }
            return false
        }

        /**
         * Undoes what onCreateActionMode set up: clears the selection, drops the stored mode so a
         * click opens messages again, and turns swipe-to-refresh back on.
         */
        override fun onDestroyActionMode(mode: ActionMode) {
            trackerMessages.clearSelection()
            actionModeArchive = null
            messagesViewModel.toggleActionMode(false)
            view?.findViewById<SwipeRefreshLayout>(GarvavoR.id.swipeRefreshLayout)?.isEnabled = true
        }
    }

    companion object
}
