/*
 * Shows a dialog offering escalate, forward-copy and redirect actions for one message. onCreate
 * reads the message and its redirect info from the fragment arguments and dismisses the dialog if
 * either is absent. onCreateDialog inflates the layout and binds the three buttons.
 * onActivityCreated then makes visible each button the redirect info allows and wires it to the
 * matching call on a view model shared with the parent fragment. The button fields must be bound
 * in onCreateDialog before onActivityCreated uses them; the other lifecycle overrides only call
 * super and log.
 */
package com.garvavo.ui.main.messages.detail

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import com.mytelemed.android.R
import com.garvavo.data.model.MessageInterface
import com.garvavo.data.model.MessageRedirectInfoModel

class MessageForwardOptionsDialogFragment : DialogFragment() {

    /**
     * Assigned in onCreateDialog; reading one of these before that point throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var buttonEscalate: Button
    private lateinit var buttonForwardCopy: Button
    private lateinit var buttonRedirect: Button

    // Shared with the parent fragment
    private val messageDetailViewModel: MessageDetailViewModel by viewModels(
        ownerProducer = { requireParentFragment() }
    )

    /**
     * Both stay null when the matching argument key is missing, which the check at the end of
     * onCreate handles.
     */
    private var message: MessageInterface? = null
    private var messageRedirectInfo: MessageRedirectInfoModel? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        Log.d("MyGarvaVo", "*** Message Forward Options Dialog Fragment Attached ***")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d("MyGarvaVo", "*** Message Forward Options Dialog Fragment Created ***")

        arguments?.getParcelable<MessageInterface>("message")?.let {
            message = it
        }

        arguments?.getParcelable<MessageRedirectInfoModel>("messageRedirectInfo")?.let {
            messageRedirectInfo = it
        }

        // Either missing value ends the dialog here; onActivityCreated also guards on
        // messageRedirectInfo, so no buttons are wired when it is null.
        if (message == null || messageRedirectInfo == null) {
            Log.d("MyGarvaVo", "*** Message Data Or Redirect Info Not Found ***")
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        Log.d("MyGarvaVo", "*** Message Forward Options Dialog Fragment Dialog Created ***")

        val view = View.inflate(
            activity,
            R.layout.dialog_fragment_message_forward_options,
            null
        )
        // The Cancel button has a null listener, so pressing it just closes the dialog without
        // calling the view model.
        val builder = AlertDialog.Builder(activity)
            .setTitle(getString(R.string.message_forward_options_title))
            .setNegativeButton(getString(R.string.button_cancel), null)

        builder.setView(view)

        // The IDs are looked up in the inflated view rather than the dialog, because the dialog is
        // not created until builder.create() below.
        buttonEscalate = view.findViewById(R.id.buttonEscalate)
        buttonForwardCopy = view.findViewById(R.id.buttonForwardCopy)
        buttonRedirect = view.findViewById(R.id.buttonRedirect)

        return builder.create()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        Log.d("MyGarvaVo", "*** Message Forward Options Dialog Fragment Activity Created ***")

        // The let gives the click listeners a non-null copy of the redirect info to pass to the
        // view model.
        messageRedirectInfo?.let { messageRedirectInfo ->

            if (messageRedirectInfo.canEscalate()) {
                buttonEscalate.visibility = View.VISIBLE
            }

            if (messageRedirectInfo.canForwardCopy()) {
                buttonForwardCopy.visibility = View.VISIBLE
            }

            if (messageRedirectInfo.canRedirect()) {
                buttonRedirect.visibility = View.VISIBLE
            }

            // Listeners are attached whether or not the button was made visible; each passes the
            // same redirect info and then closes the dialog.
            buttonEscalate.setOnClickListener {
                messageDetailViewModel.escalateMessage(messageRedirectInfo)
                dismiss()
            }

            buttonForwardCopy.setOnClickListener {
                messageDetailViewModel.forwardMessage(messageRedirectInfo)
                dismiss()
            }

            buttonRedirect.setOnClickListener {
                messageDetailViewModel.redirectMessage(messageRedirectInfo)
                dismiss()
            }
        }
    }

    override fun onStart() {
        super.onStart()

        Log.d("MyGarvaVo", "*** Message Forward Options Dialog Fragment Started ***")
    }

    override fun onResume() {
        super.onResume()

        Log.d("MyGarvaVo", "*** Message Forward Options Dialog Fragment Resumed ***")
    }

    override fun onPause() {
        super.onPause()

        Log.d("MyGarvaVo", "*** Message Forward Options Dialog Fragment Paused ***")
    }

    override fun onStop() {
        super.onStop()

        Log.d("MyGarvaVo", "*** Message Forward Options Dialog Fragment Stopped ***")
    }

    override fun onDestroyView() {
        super.onDestroyView()

        Log.d("MyGarvaVo", "*** Message Forward Options Dialog Fragment View Destroyed ***")
    }

    override fun onDestroy() {
        super.onDestroy()

        Log.d("MyGarvaVo", "*** Message Forward Options Dialog Fragment Destroyed ***")
    }

    override fun onDetach() {
        super.onDetach()

        Log.d("MyGarvaVo", "*** Message Forward Options Dialog Fragment Detached ***")
    }
}
