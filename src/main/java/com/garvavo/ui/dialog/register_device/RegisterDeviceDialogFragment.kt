/*
 * Shows a dialog that takes a telephone number, registers the device through
 * RegisterDeviceViewModel and reports the outcome back through that view model. The view model is
 * shared with the parent fragment, or with the activity when there is no parent, so the host
 * observes the same onComplete, onRetry and onSkip events. The Save button is wired in onStart and
 * starts the request. The observer set in onActivityCreated shows progress while loading, and on
 * error or success it records the registration flag in RegisteredDeviceModel and dismisses the
 * dialog. When the host is LoginActivity, the dialog has no Cancel button and its error dialog
 * offers Retry and Skip instead of OK.
 */
package com.garvavo.ui.dialog.register_device

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.mytelemed.android.R
import com.garvavo.data.model.RegisteredDeviceModel
import com.garvavo.data.remote.response.ApiData
import com.garvavo.ui.CommonFragmentInteractionInterface
import com.garvavo.ui.login.LoginActivity

class RegisterDeviceDialogFragment : DialogFragment() {
    private lateinit var registerDeviceViewModel: RegisterDeviceViewModel

    private lateinit var commonFragmentInteractionInterface: CommonFragmentInteractionInterface
    private lateinit var registeredDeviceModel: RegisteredDeviceModel
    /**
     * Set in onAttach when the host is LoginActivity; it removes the Cancel button and changes
     * which buttons the error dialog shows.
     */
    private var isLoginActivity = false
    /**
     * Number passed in the arguments under "telephoneNumber"; when it is absent, onActivityCreated
     * fills the field with the number stored in RegisteredDeviceModel instead.
     */
    private var telephoneNumber: String? = null

    private lateinit var editTextTelephoneNumber: EditText
    private lateinit var layoutProgress: LinearLayout
    private lateinit var textViewDescription: TextView

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.d(TAG, "*** Register Device Dialog Fragment Attached ***")
        // Throws a RuntimeException at once if the host does not implement the interface, because
        // an UNAUTHORIZED result calls logOutUnauthorized on it.
        commonFragmentInteractionInterface = context as? CommonFragmentInteractionInterface ?: throw
            RuntimeException("$context must implement CommonFragmentInteractionInterface")
        if (context is LoginActivity) {
            isLoginActivity = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "*** Register Device Dialog Fragment Created ***")
        arguments?.let {
            it.getString("telephoneNumber")?.let { telephoneNumber ->
                this.telephoneNumber = telephoneNumber
            }
        }
        registeredDeviceModel = RegisteredDeviceModel.getInstance()
        // Scoping the view model to the parent fragment, or to the activity when there is no
        // parent, lets the host get the same instance and observe its events.
        when (parentFragment) {
            null -> registerDeviceViewModel = ViewModelProvider(requireActivity()).get(
                RegisterDeviceViewModel::class.java)
            else -> registerDeviceViewModel = ViewModelProvider(parentFragment!!).get(
                RegisterDeviceViewModel::class.java)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        Log.d(TAG, "*** Register Device Dialog Fragment Dialog Created ***")
        val view = View.inflate(activity, R.layout.dialog_fragment_register_device, null)
        val builder = AlertDialog.Builder(activity)
                .setTitle(getString(R.string.register_device_title))
                .setPositiveButton(getString(R.string.button_save), null)
        if (!isLoginActivity) {
            builder.setNegativeButton(getString(R.string.button_cancel), null)
        }
        builder.setView(view)
        // The view fields are assigned here because onActivityCreated and onStart read them after
        // the dialog is built.
        editTextTelephoneNumber = view.findViewById(R.id.editTextTelephoneNumber)
        layoutProgress = view.findViewById(R.id.layoutProgress)
        textViewDescription = view.findViewById(R.id.textViewDescription)
        return builder.create()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d(TAG, "*** Register Device Dialog Fragment Activity Created ***")

        editTextTelephoneNumber.setText(telephoneNumber ?: registeredDeviceModel.phoneNumber)

        val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        // Opens the keyboard for the number field as soon as the dialog appears.
        inputMethodManager?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)

        // Each ApiData from a registration request drives the dialog. LOADING shows progress,
        // UNAUTHORIZED logs out and ERROR opens a second dialog. Any other status counts as
        // success.
        registerDeviceViewModel.registeredDeviceData.observe(this) { apiData ->
            when (apiData.status) {
                ApiData.ApiStatus.LOADING -> {
                    textViewDescription.visibility = View.GONE
                    editTextTelephoneNumber.visibility = View.GONE
                    layoutProgress.visibility = View.VISIBLE
                    // Hiding both buttons and turning off cancel stops a second request and stops
                    // the user closing the dialog while the request runs.
                    val alertDialog = (dialog as? AlertDialog)
                    alertDialog?.getButton(DialogInterface.BUTTON_NEGATIVE)?.visibility = View.GONE
                    alertDialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.visibility = View.GONE
                    alertDialog?.setCancelable(false)
                }
                ApiData.ApiStatus.UNAUTHORIZED -> commonFragmentInteractionInterface.logOutUnauthorized()
                ApiData.ApiStatus.ERROR -> {
                    // The flag is cleared before the error dialog appears, so the stored state is
                    // false whatever the user picks next.
                    registeredDeviceModel.setIsRegistered(false)
                    val errorBuilder = AlertDialog.Builder(activity)
                    errorBuilder.setTitle(getString(R.string.register_device_error_registration))
                    errorBuilder.setMessage(getString(apiData.errorResource
                            ?: R.string.error_message_api_failure))
                    // From LoginActivity the user can retry or skip; those buttons raise onRetry
                    // or onSkip for the host and do not report onComplete.
                    if (isLoginActivity) {
                        errorBuilder.setNegativeButton(getString(R.string.register_device_button_retry))
                        { _, _ ->
                            registerDeviceViewModel.retryRegistration()
                        }
                        errorBuilder.setPositiveButton(getString(R.string.register_device_button_skip))
                        { _, _ ->
                            registerDeviceViewModel.skipRegistration()
                        }
                    } else {
                        errorBuilder.setPositiveButton(getString(R.string.button_ok))
                        { _, _ ->
                            registerDeviceViewModel.finishRegistration(false)
                        }
                    }
                    // Dismissing the error dialog with Back counts as a failed registration, the
                    // same as pressing OK.
                    errorBuilder.setOnCancelListener {
                        registeredDeviceModel.setIsRegistered(false)
                        registerDeviceViewModel.finishRegistration(false)
                    }
                    errorBuilder.show()
                    // This dialog closes right after the error dialog is shown, so the error
                    // dialog stays on screen alone and its callbacks use the captured view model.
                    dialog?.dismiss()
                }
                else -> {
                    // Any status other than LOADING, UNAUTHORIZED and ERROR marks the device as
                    // registered and reports success.
                    registeredDeviceModel.setIsRegistered(true)
                    registerDeviceViewModel.finishRegistration(true)
                    dialog?.dismiss()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "*** Register Device Dialog Fragment Started ***")
        val positiveButton = (dialog as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)
        // The buttons exist only once super.onStart has shown the dialog. Setting the listener
        // here keeps the dialog open after a click so the progress state can show, and only the
        // observer closes it.
        positiveButton?.setOnClickListener {
            // The text is sent exactly as typed, including an empty string; this fragment does no
            // validation.
            registerDeviceViewModel.registerDevice(registeredDeviceModel, editTextTelephoneNumber.text.toString())
            val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            // This dialog has no fragment view; the token is the dialog window's, through its field.
            inputMethodManager?.hideSoftInputFromWindow(editTextTelephoneNumber.windowToken, 0)
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "*** Register Device Dialog Fragment Resumed ***")
    }

    /**
     * Back or an outside touch before loading starts counts as a failed registration; LOADING
     * turns off cancel, so this cannot run while a request is in progress.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        Log.d(TAG, "*** Register Device Dialog Fragment Cancelled ***")
        registeredDeviceModel.setIsRegistered(false)
        registerDeviceViewModel.finishRegistration(false)
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "*** Register Device Dialog Fragment Paused ***")
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "*** Register Device Dialog Fragment Stopped ***")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d(TAG, "*** Register Device Dialog Fragment View Destroyed ***")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "*** Register Device Dialog Fragment Destroyed ***")
    }

    override fun onDetach() {
        super.onDetach()
        Log.d(TAG, "*** Register Device Dialog Fragment Detached ***")
    }

    companion object {
        private const val TAG = "MyGarvaVo"
    }
}
