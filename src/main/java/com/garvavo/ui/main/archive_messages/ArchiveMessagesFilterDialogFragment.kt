/*
 * Shows a dialog where the user picks an account, narrowed by a search box, and a look-back period
 * in days, then writes both into the view model it shares with its parent fragment. onCreate
 * builds empty adapters, onCreateDialog inflates the layout and finds the views, and
 * onActivityCreated connects adapters to views, fills the day options and observes the account
 * list and the current filters. onStart attaches the positive button's handler, which saves the
 * selection and closes the dialog. The views must be found in onCreateDialog before
 * onActivityCreated uses them.
 */
package com.garvavo.ui.main.archive_messages

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer

import com.mytelemed.android.R
import com.garvavo.data.model.AccountInterface
import com.garvavo.data.model.AccountModel
import com.garvavo.data.remote.response.ApiData
import com.garvavo.ui.CommonFragmentInteractionInterface

class ArchiveMessagesFilterDialogFragment : DialogFragment() {

    /**
     * Set in onAttach from the host activity; used only to trigger logout when the account request
     * comes back unauthorized.
     */
    private lateinit var commonFragmentInteractionInterface: CommonFragmentInteractionInterface

    /*
    * VIEW MODEL SHARED WITH THE PARENT FRAGMENT
    */
    private val archiveMessagesViewModel: ArchiveMessagesViewModel by viewModels({ requireParentFragment() })

    /**
     * Created empty in onCreate and refilled by the account observer; its first item is always a
     * placeholder AccountModel, either a loading label or an "all accounts" entry.
     */
    private lateinit var accountAdapter: ArrayAdapter<AccountInterface>
    private lateinit var numberOfDaysAdapter: ArrayAdapter<NumberOfDay>

    private lateinit var editTextSearchAccounts: EditText
    private lateinit var spinnerAccounts: Spinner
    private lateinit var spinnerNumberOfDays: Spinner

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.d("MyGarvaVo", "*** Archive Messages Filter Dialog Fragment Attached ***")
        // Fails fast at attach time so that the later logout call can never reach an uninitialised
        // lateinit field.
        if(!(context is CommonFragmentInteractionInterface)) {
            throw RuntimeException("$context must implement CommonFragmentInteractionInterface")
        } else {
            commonFragmentInteractionInterface = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("MyGarvaVo", "*** Archive Messages Filter Dialog Fragment Created ***")
        // Adapters are built here, before any view exists, so the observers and the text watcher
        // can use them as soon as onActivityCreated runs.
        accountAdapter = ArrayAdapter(requireActivity(), R.layout.spinner, ArrayList<AccountInterface>())
        accountAdapter.setDropDownViewResource(R.layout.spinner)
        numberOfDaysAdapter = ArrayAdapter(requireActivity(), R.layout.spinner, ArrayList<NumberOfDay>())
        numberOfDaysAdapter.setDropDownViewResource(R.layout.spinner)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        Log.d("MyGarvaVo", "*** Archive Messages Filter Dialog Fragment Dialog Created ***")

        val dialogLayout = View.inflate(activity, R.layout.dialog_fragment_archive_messages_filter, null)

        // The positive button gets a null listener here; its real handler is set in onStart, where
        // getButton returns the shown button, and that handler calls dismiss() itself.
        val builder = AlertDialog.Builder(activity)
            .setPositiveButton(getString(R.string.archive_messages_filter_button_filter), null)
            .setNegativeButton(getString(R.string.button_cancel), null)
        builder.setView(dialogLayout)

        // The views are looked up on the inflated dialog layout, because the dialog, not a
        // fragment view, owns them.
        editTextSearchAccounts = dialogLayout.findViewById(R.id.editTextSearchAccounts)
        spinnerAccounts = dialogLayout.findViewById(R.id.spinnerAccounts)
        spinnerNumberOfDays = dialogLayout.findViewById(R.id.spinnerNumberOfDays)

        return builder.create()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d("MyGarvaVo", "*** Archive Messages Filter Dialog Fragment Activity Created ***")

        editTextSearchAccounts.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(searchQuery: Editable) {}
            override fun beforeTextChanged(searchQuery: CharSequence, start: Int, before: Int, count: Int) {}
            // Each keystroke runs the ArrayAdapter's built-in filter, which matches items by their
            // string form and updates the spinner asynchronously.
            override fun onTextChanged(searchQuery: CharSequence, start: Int, before: Int, count: Int) { accountAdapter.filter.filter(searchQuery) }
        })

        spinnerAccounts.adapter = accountAdapter

        // Five fixed options of 7, 15, 30, 60 and 90 days, with labels from a plural resource; the
        // count is passed both as the quantity and as the format argument.
        val numberOfDaysList = arrayListOf(NumberOfDay(7, resources.getQuantityString(R.plurals.archive_messages_filter_text_number_of_days_option, 7, 7)), NumberOfDay(15, resources.getQuantityString(R.plurals.archive_messages_filter_text_number_of_days_option, 15, 15)), NumberOfDay(30, resources.getQuantityString(R.plurals.archive_messages_filter_text_number_of_days_option, 30, 30)), NumberOfDay(60, resources.getQuantityString(R.plurals.archive_messages_filter_text_number_of_days_option, 60, 60)), NumberOfDay(90, resources.getQuantityString(R.plurals.archive_messages_filter_text_number_of_days_option, 90, 90)))
        numberOfDaysAdapter.addAll(numberOfDaysList)
        numberOfDaysAdapter.notifyDataSetChanged()
        spinnerNumberOfDays.adapter = numberOfDaysAdapter

        // Both observers are tied to this dialog's lifecycle, so they are removed when the dialog
        // is destroyed.
        archiveMessagesViewModel.accountData.observe(this, Observer {
            when(it.status) {
                ApiData.ApiStatus.LOADING -> {
                    // While loading, the spinner shows a single placeholder item instead of stale
                    // accounts.
                    accountAdapter.clear()
                    accountAdapter.add(AccountModel(getString(R.string.loading)))
                    accountAdapter.notifyDataSetChanged()
                }
                ApiData.ApiStatus.UNAUTHORIZED -> {
                    commonFragmentInteractionInterface.logOutUnauthorized()
                }
                ApiData.ApiStatus.ERROR -> {
                    // On error, a separate alert is shown and the account spinner keeps whatever
                    // it held before.
                    val accountsErrorDialogBuilder = AlertDialog.Builder(activity)
                    accountsErrorDialogBuilder.setTitle(getString(R.string.archive_messages_filter_error_accounts))
                    accountsErrorDialogBuilder.setMessage(getString(R.string.error_message_api_failure))
                    accountsErrorDialogBuilder.setPositiveButton(getString(R.string.button_ok), null)
                    accountsErrorDialogBuilder.show()
                }
                else -> {
                    // For any other status the list is rebuilt with "all accounts" at position 0
                    // followed by the loaded accounts; null data leaves only the placeholder.
                    accountAdapter.clear()
                    accountAdapter.add(AccountModel(getString(R.string.archive_messages_filter_text_all_accounts)))
                    it.data?.let { accountList ->
                        accountAdapter.addAll(accountList)
                    }
                    accountAdapter.notifyDataSetChanged()
                    // Returns early from the observer when there are no filters yet or no account
                    // was chosen; otherwise the saved account is found by equality and selected
                    // again after the rebuild.
                    val currentAccount = archiveMessagesViewModel.archiveMessageFilters.value?.account ?: return@Observer
                    spinnerAccounts.setSelection(accountAdapter.getPosition(currentAccount))
                }
            }
        })

        archiveMessagesViewModel.archiveMessageFilters.observe(this, Observer {
            // Finds the option whose key equals the saved day count, for example 30, and selects
            // it; getPosition relies on NumberOfDay.equals, so both key and label must match.
            numberOfDaysList.forEach { numberOfDay -> if(it.numberOfDays == numberOfDay.key) spinnerNumberOfDays.setSelection(numberOfDaysAdapter.getPosition(numberOfDay)) }
            // Runs on every filter change, possibly before the accounts arrive; the account
            // observer selects the account again once the list is filled.
            spinnerAccounts.setSelection(accountAdapter.getPosition(it.account))
        })
    }

    override fun onStart() {
        super.onStart()
        Log.d("MyGarvaVo", "*** Archive Messages Filter Dialog Fragment Started ***")
        val d = dialog as AlertDialog?
        if (d != null) {
            val positiveButton = d.getButton(Dialog.BUTTON_POSITIVE)
            positiveButton.setOnClickListener {
                // Falls back to 7 days when the spinner has no selected item.
                val numberOfDays = (spinnerNumberOfDays.selectedItem as NumberOfDay?)?.key ?: 7
                // The selected account may be the "all accounts" placeholder; it is passed to the
                // view model unchanged.
                archiveMessagesViewModel.setFilters(account = spinnerAccounts.selectedItem as AccountInterface?, numberOfDays = numberOfDays)
                dismiss()
            }
        }
    }

    /**
     * This and the remaining lifecycle overrides only call through to the superclass and log.
     */
    override fun onResume() {
        super.onResume()
        Log.d("MyGarvaVo", "*** Archive Messages Filter Dialog Fragment Resumed ***")
    }

    override fun onPause() {
        super.onPause()
        Log.d("MyGarvaVo", "*** Archive Messages Filter Dialog Fragment Paused ***")
    }

    override fun onStop() {
        super.onStop()
        Log.d("MyGarvaVo", "*** Archive Messages Filter Dialog Fragment Stopped ***")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d("MyGarvaVo", "*** Archive Messages Filter Dialog Fragment View Destroyed ***")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("MyGarvaVo", "*** Archive Messages Filter Dialog Fragment Destroyed ***")
    }

    override fun onDetach() {
        super.onDetach()
        Log.d("MyGarvaVo", "*** Archive Messages Filter Dialog Fragment Detached ***")
    }

    /**
     * Holds a day count and its display label; ArrayAdapter shows each item's toString, so the
     * label is what appears in the spinner.
     */
    class NumberOfDay(val key: Int, private val name: String) {
        override fun toString(): String {
            return name
        }

        /**
         * Compares both key and label, so two options with the same count but different labels are
         * not equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other !is NumberOfDay) {
                return false
            }

            if (key != other.key) {
                return false
            }

            if (name != other.name) {
                return false
            }

            return true
        }

        override fun hashCode(): Int {
            // Combines the same two fields that equals compares, keeping hashing consistent with
            // equality.
            return 31 * key + name.hashCode()
        }
    }
}
