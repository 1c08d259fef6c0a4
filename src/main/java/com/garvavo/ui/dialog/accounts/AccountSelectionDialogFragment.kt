/*
 * Shows a dialog where the user picks one account from a list passed in the fragment arguments,
 * with a search field that narrows the spinner's choices. onCreate reads the list and wraps it in
 * an adapter. onCreateDialog inflates the layout and captures the two views. onActivityCreated
 * connects the search field and the adapter to them, and onStart attaches the confirm handler.
 * Confirming hands the spinner's current item to a view model shared with the parent fragment,
 * then closes the dialog.
 */
package com.garvavo.ui.dialog.accounts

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
import com.mytelemed.android.R
import com.garvavo.data.model.AccountInterface

class AccountSelectionDialogFragment : DialogFragment() {

    /**
     * Assigned in onCreateDialog; reading it before that throws.
     */
    private lateinit var editTextSearchAccounts: EditText
    private lateinit var spinnerAccounts: Spinner
    private lateinit var accountAdapter: ArrayAdapter<AccountInterface>

    // Shared with the parent fragment so it can observe the selected account
    private val accountSelectionViewModel by viewModels<AccountSelectionViewModel>(
        { requireParentFragment() }
    )

    /**
     * Replaced by the argument list in onCreate; if the argument is missing it stays empty, so the
     * spinner shows no items.
     */
    private var accounts: List<AccountInterface> = ArrayList()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.d("MyGarvaVo", "*** Account Selection Dialog Fragment Attached ***")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("MyGarvaVo", "*** Account Selection Dialog Fragment Created ***")

        // If the "accounts" list is absent, dismiss() is requested but onCreate keeps going, so
        // the adapter below is still built over the empty list.
        arguments?.getParcelableArrayList<AccountInterface>("accounts")?.let {
            this.accounts = it
        } ?: run {
            Log.d("MyGarvaVo", "*** Accounts Not Found ***")
            dismiss()
        }

        this.accountAdapter = ArrayAdapter<AccountInterface>(requireActivity(), android.R.layout.simple_spinner_dropdown_item, this.accounts)
        this.accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        Log.d("MyGarvaVo", "*** Account Selection Dialog Fragment Dialog Created ***")

        val view = View.inflate(activity, R.layout.dialog_fragment_account_selection, null)
        // The positive button gets a null listener here and its handler is set in onStart; the
        // negative button's null listener just closes the dialog.
        val builder = AlertDialog.Builder(activity)
            .setTitle(getString(R.string.account_selection_title))
            .setPositiveButton(getString(R.string.account_selection_button_next), null)
            .setNegativeButton(getString(R.string.button_cancel), null)
        builder.setView(view)

        // Both views must be set here because onActivityCreated uses them right after.
        this.editTextSearchAccounts = view.findViewById(R.id.editTextSearchAccounts)
        this.spinnerAccounts = view.findViewById(R.id.spinnerAccounts)

        // Create the AlertDialog object and return it
        return builder.create()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d("MyGarvaVo", "*** Account Selection Dialog Fragment Activity Created ***")

        this.editTextSearchAccounts.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(searchQuery: CharSequence, start: Int, before: Int, count: Int) {
                // ArrayAdapter filters asynchronously against each item's toString() text and
                // refreshes the spinner with the matches.
                accountAdapter.filter.filter(searchQuery)
            }
            override fun afterTextChanged(s: Editable) {}
        })

        this.spinnerAccounts.adapter = this.accountAdapter
        // Selects the first account; with an empty list nothing is selected and selectedItem stays
        // null.
        this.spinnerAccounts.setSelection(0)
    }

    override fun onStart() {
        // super.onStart() shows the dialog, and getButton returns a button only after that, so the
        // handler must be wired after this call.
        super.onStart()
        Log.d("MyGarvaVo", "*** Account Selection Dialog Fragment Started ***")

        (dialog as AlertDialog?)?.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
            // If the filter left no items, selectedItem is null; setAccount then publishes
            // nothing, but the dialog still closes.
            accountSelectionViewModel.setAccount(this.spinnerAccounts.selectedItem as AccountInterface?)
            this.dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d("MyGarvaVo", "*** Account Selection Dialog Fragment Resumed ***")
    }

    override fun onPause() {
        super.onPause()
        Log.d("MyGarvaVo", "*** Account Selection Dialog Fragment Paused ***")
    }

    override fun onStop() {
        super.onStop()
        Log.d("MyGarvaVo", "*** Account Selection Dialog Fragment Stopped ***")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d("MyGarvaVo", "*** Account Selection Dialog Fragment View Destroyed ***")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("MyGarvaVo", "*** Account Selection Dialog Fragment Destroyed ***")
    }

    override fun onDetach() {
        super.onDetach()
        Log.d("MyGarvaVo", "*** Account Selection Dialog Fragment Detached ***")
    }
}
