/*
 * Shows a paged list of archived messages and reacts to the LiveData streams of
 * ArchiveMessagesViewModel. A change of filters clears the list and shows a spinner. Each page
 * that loads is appended to the adapter, and its size goes back to the view model so it can judge
 * whether the last page is in. A scroll paginator then asks the view model for more while it is
 * neither loading nor at the last page. Tapping a message goes through the view model, which emits
 * onMessageChanged, and this fragment opens the detail screen through the host. The host must
 * implement MainFragmentInteractionInterface, and the hidden flag decides whether screen tracking
 * and resume refreshes run.
 */
package com.garvavo.ui.main.archive_messages

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvavo.ApplicationHandler
import com.garvavo.ApplicationLifecycleObserver
import com.garvavo.R
import com.garvavo.data.model.MessageModel
import com.garvavo.data.remote.response.ApiData
import com.garvavo.databinding.FragmentArchiveMessagesBinding
import com.garvavo.ui.main.MainFragmentInteractionInterface
import com.garvavo.ui.main.messages.MessageAdapter
import com.garvavo.ui.main.messages.MessageListener
import com.garvavo.ui.main.messages.detail.MessageDetailFragment
import com.garvavo.util.RecyclerViewPaginator

class ArchiveMessagesFragment : Fragment(), ApplicationHandler {
    private val archiveMessagesViewModel: ArchiveMessagesViewModel by viewModels()
    private lateinit var messageAdapter: MessageAdapter
    private lateinit var mainFragmentInteractionInterface: MainFragmentInteractionInterface
    /**
     * Set only in onHiddenChanged. While it is true, onResume skips screen-view tracking and
     * onApplicationResume skips the refresh.
     */
    private var isFragmentHidden = false

    private lateinit var mBinding: FragmentArchiveMessagesBinding

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.d("MyGarvaVo", "*** Archive Messages Fragment Attached ***")

        // Checking on attach lets logOutUnauthorized, addFragment and trackScreenView be called
        // later through the lateinit field without a check.
        if (context is MainFragmentInteractionInterface) {
            mainFragmentInteractionInterface = context
        } else {
            throw RuntimeException("$context must implement MainFragmentInteractionInterface")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("MyGarvaVo", "*** Archive Messages Fragment Created ***")

        setHasOptionsMenu(true)

        // The adapter is built in onCreate rather than in onCreateView, so it survives view
        // recreation. Clicks go to the view model, and the navigation comes back through
        // onMessageChanged.
        messageAdapter = MessageAdapter(MessageListener { message ->
            archiveMessagesViewModel.handleMessageClick(message)
        })

        // The same key is passed to unregisterObserver in onDestroy, so the registration spans
        // onCreate to onDestroy, not the view's lifetime.
        ApplicationLifecycleObserver.registerObserver("ArchiveMessagesFragment", this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The single-argument inflate attaches no parent, so the container's layout params are not
        // applied at inflation.
        mBinding = FragmentArchiveMessagesBinding.inflate(layoutInflater)
        return mBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("MyGarvaVo", "*** Archive Messages Fragment View Created ***")

        // This has to run after the view exists, because it looks up the RecyclerView through
        // requireView().
        initializeMessagesRecyclerView()

        if (archiveMessagesViewModel.isInteractionHintEnabled) {
            requireView().findViewById<LinearLayout>(R.id.layoutInteractionHints).visibility = View.VISIBLE
        }

        archiveMessagesViewModel.archiveMessageFilters.observe(viewLifecycleOwner,
            Observer {
                // Each filter value starts a fresh result set. The list is emptied and the spinner
                // stays until messageDataLoadingStatus reports false.
                messageAdapter.clearList()
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

                // A null account means all accounts. numberOfDays is passed twice: once to pick
                // the plural form and once as a format argument, so 1 picks the singular text and
                // 30 the plural one.
                val accountName = it.account?.name ?: getString(com.mytelemed.android.R.string.archive_messages_text_all_accounts)

                requireView().findViewById<TextView>(R.id.textViewResultsSummary).text =
                    resources.getQuantityString(
                        com.mytelemed.android.R.plurals.archive_messages_text_results_summary,
                        it.numberOfDays,
                        it.numberOfDays,
                        accountName)
            })

        archiveMessagesViewModel.messageData.observe(viewLifecycleOwner, Observer { apiData ->
            when (apiData.status) {
                // Nothing happens here because the spinner is driven by messageDataLoadingStatus.
                ApiData.ApiStatus.LOADING -> { }

                ApiData.ApiStatus.UNAUTHORIZED -> {
                    mainFragmentInteractionInterface.logOutUnauthorized()
                }

                ApiData.ApiStatus.ERROR -> {
                    activity?.let {
                        AlertDialog.Builder(it)
                            .setTitle(getString(com.mytelemed.android.R.string.archive_messages_error_messages))
                            .setMessage(getString(com.mytelemed.android.R.string.error_message_api_failure))
                            .setPositiveButton(getString(com.mytelemed.android.R.string.button_ok), null)
                            .show()
                    }
                }

                else -> {
                    // This branch handles every status not matched above. data may be null, and
                    // the adapter receives it as given.
                    val messages = apiData.data
                    messageAdapter.appendList(messages)
                    // The page size, which may be null, goes to the argument form of
                    // isLastPageLoaded. The paginator later calls the no-argument form to decide
                    // whether to stop.
                    archiveMessagesViewModel.isLastPageLoaded(messages?.size)
                }
            }
        })

        archiveMessagesViewModel.messageDataLoadingStatus.observe(viewLifecycleOwner,
            Observer { isLoading ->
                messageAdapter.setLoading(isLoading)

                // This observer only hides the spinner. Showing it again is left to the filter
                // observer.
                if (!isLoading)
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        )

        archiveMessagesViewModel.onMessageChanged.observe(viewLifecycleOwner, Observer {
            goToMessageDetail(it)
        })

        archiveMessagesViewModel.noMessagesVisibility.observe(viewLifecycleOwner, Observer {
            // The value is one of the View visibility constants and is applied directly. The safe
            // calls skip the update if the view is gone.
            view?.findViewById<TextView>(R.id.textViewNoMessages)?.visibility = it
        })

        mBinding.search.setOnClickListener {
            goToArchiveMessagesFilter()
        }
    }

    override fun onStart() {
        super.onStart()
        Log.d("MyGarvaVo", "*** Archive Messages Fragment Started ***")
    }

    override fun onResume() {
        super.onResume()
        Log.d("MyGarvaVo", "*** Archive Messages Fragment Resumed ***")

        if (!isFragmentHidden) {
            mainFragmentInteractionInterface.trackScreenView("ArchiveMessagesFragment")
        }
    }

    override fun onPause() {
        super.onPause()
        Log.d("MyGarvaVo", "*** Archive Messages Fragment Paused ***")
    }

    override fun onStop() {
        super.onStop()
        Log.d("MyGarvaVo", "*** Archive Messages Fragment Stopped ***")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d("MyGarvaVo", "*** Archive Messages Fragment View Destroyed ***")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("MyGarvaVo", "*** Archive Messages Fragment Destroyed ***")
        ApplicationLifecycleObserver.unregisterObserver("ArchiveMessagesFragment")
    }

    override fun onDetach() {
        super.onDetach()
        Log.d("MyGarvaVo", "*** Archive Messages Fragment Detached ***")
    }

    override fun onApplicationResume() {
        if(!isFragmentHidden) {
            // Setting the same filters again restarts paging at page 1 and clears the list.
            archiveMessagesViewModel.archiveMessageFilters.value?.let {
                // If no filters have ever been set, the value is null and nothing reloads.
                archiveMessagesViewModel.setFilters(it.account, it.numberOfDays)
            }
        }
    }

    override fun onApplicationPause() {
        // not implemented
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        Log.d("MyGarvaVo", "*** Archive Messages Fragment " +
                    "${if(hidden) "Hidden" else "Shown"} ***")

        isFragmentHidden = hidden
    }

    private fun goToArchiveMessagesFilter() {
        // The dialog is shown with childFragmentManager, so it belongs to this fragment rather
        // than to the activity.
        ArchiveMessagesFilterDialogFragment().show(childFragmentManager, "ArchiveMessagesFilter")
    }

    private fun goToMessageDetail(message: MessageModel) {
        val bundle = Bundle()
        val messageDetailFragment = MessageDetailFragment()

        message.testParcelable()

        // The detail fragment receives the message in its arguments under the key "message".
        bundle.putParcelable("message", message)
        messageDetailFragment.arguments = bundle

        mainFragmentInteractionInterface.addFragment(messageDetailFragment,
            getString(com.mytelemed.android.R.string.toolbar_title_message_detail))
    }

    private fun initializeMessagesRecyclerView() {
        val layoutManager = LinearLayoutManager(activity)

        val messageList = requireView().findViewById<RecyclerView>(R.id.recyclerViewMessages)
        messageList.adapter = messageAdapter
        // Appending or clearing items does not change the RecyclerView's own size, so it can skip
        // a full relayout.
        messageList.setHasFixedSize(true)
        messageList.layoutManager = layoutManager
        messageList.addOnScrollListener(object :
            RecyclerViewPaginator(layoutManager) {

            override fun isLastPageLoaded() = archiveMessagesViewModel.isLastPageLoaded()

            // Before the view model has posted any loading value, this is treated as not loading,
            // so a scroll can trigger the first extra page.
            override fun isLoading() = archiveMessagesViewModel.messageDataLoadingStatus.value
                ?: false

            override fun loadMore() {
                // Paging state lives in the view model, so this fetch continues from whatever page
                // it last reached for the current filters.
                archiveMessagesViewModel.fetchMessages()
            }
        })
    }

    companion object
}
