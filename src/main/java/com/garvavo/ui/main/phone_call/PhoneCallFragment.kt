/*
 * Shows a call-in-progress screen. It spins an icon, watches the view model's call and message
 * data, and pops itself when the call ends, fails or the app is paused. The host activity must
 * implement both interaction interfaces, because onAttach throws otherwise. When the call state is
 * LOADING, the fragment hands the host a ReturnCallTimeoutRunnable to run on timeout.
 * UNAUTHORIZED, ERROR and an app-level pause reported through ApplicationLifecycleObserver all
 * cancel the host's listener.
 */
package com.garvavo.ui.main.phone_call

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.viewModels

import com.mytelemed.android.R
import com.garvavo.ApplicationHandler
import com.garvavo.ApplicationLifecycleObserver
import com.garvavo.data.model.MessageInterface
import com.garvavo.data.remote.response.ApiData
import com.garvavo.ui.main.MainFragmentInteractionInterface
import com.garvavo.util.ViewModelFactory

import java.lang.ref.WeakReference

class PhoneCallFragment : Fragment(), ApplicationHandler {

    /**
     * Built lazily from the fragment's arguments through ViewModelFactory, so it is first created
     * when setupListeners reads it during onViewCreated.
     */
    private val phoneCallViewModel by viewModels<PhoneCallViewModel> {
        ViewModelFactory {
            PhoneCallViewModel(
                    arguments
            )
        }
    }

    /**
     * Set only by onApplicationPause and read in onStart; once true, each later onStart pops this
     * fragment.
     */
    private var didApplicationPause = false

    /**
     * Assigned in onViewCreated and cancelled in onDestroyView, so it must be initialised before
     * the view is destroyed.
     */
    private lateinit var animator: ObjectAnimator

    // region Fragment Interaction Interface

    private lateinit var mainFragmentInteractionInterface: MainFragmentInteractionInterface

    /**
     * Implemented by the host activity. The fragment starts it with a timeout runnable on LOADING,
     * and cancels it on UNAUTHORIZED, ERROR and app pause.
     */
    interface PhoneCallFragmentInteractionInterface {
        fun startPhoneCallListener(timeoutRunnable: Runnable)

        fun cancelPhoneCallListener()
    }

    private lateinit var phoneCallFragmentInteractionInterface: PhoneCallFragmentInteractionInterface

    // endregion

    // region Fragment Lifecycle

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.d("MyGarvaVo", "*** Phone Call Fragment Attached ***")

        // Both casts run on every attach; a host missing either interface fails here rather than
        // at first use.
        phoneCallFragmentInteractionInterface = if (context is PhoneCallFragmentInteractionInterface)
            context
        else
            throw RuntimeException("$context must implement PhoneCallFragmentInteractionInterface")

        mainFragmentInteractionInterface = if (context is MainFragmentInteractionInterface)
            context
        else
            throw RuntimeException("$context must implement MainFragmentInteractionInterface")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("MyGarvaVo", "*** Phone Call Fragment Created ***")
        // Registered under a fixed key that onDestroy must reuse to unregister, so the two strings
        // have to match.
        ApplicationLifecycleObserver.registerObserver("PhoneCallFragment", this)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        Log.d("MyGarvaVo", "*** Phone Call Fragment View Created ***")
        return inflater.inflate(R.layout.fragment_phone_call, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("MyGarvaVo", "*** Phone Call Fragment View Created ***")

        // Turns the icon around its vertical axis from 0 to 360 degrees every 2000 ms, repeating
        // forever. The accelerate-decelerate interpolator makes each turn ease in and out.
        animator = ObjectAnimator.ofFloat(
                view?.findViewById<View>(com.garvavo.R.id.iconGarvaVo),
                "rotationY",
                0.0f,
                360f
        )
        animator.duration = 2000
        animator.repeatCount = ValueAnimator.INFINITE
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.start()

        // The Continue button simply leaves the screen; it does not cancel the host's call
        // listener itself.
        view?.findViewById<Button>(com.garvavo.R.id.buttonContinue)?.setOnClickListener {
            mainFragmentInteractionInterface.popFragment()
        }

        setupListeners()
    }

    /**
     * Hides the action bar for this screen; onStop shows it again, so the two calls stay paired.
     */
    override fun onStart() {
        super.onStart()
        Log.d("MyGarvaVo", "*** Phone Call Fragment Started ***")

        // If the app was paused while this screen was up, returning to it closes the screen
        // instead of showing a stale call.
        if (didApplicationPause) {
            mainFragmentInteractionInterface.popFragment()
        }

        (activity as AppCompatActivity).supportActionBar?.hide()
    }

    override fun onResume() {
        super.onResume()
        Log.d("MyGarvaVo", "*** Phone Call Fragment Resumed ***")
    }

    override fun onPause() {
        super.onPause()
        Log.d("MyGarvaVo", "*** Phone Call Fragment Paused ***")
    }

    override fun onStop() {
        super.onStop()
        Log.d("MyGarvaVo", "*** Phone Call Fragment Stopped ***")

        (activity as AppCompatActivity).supportActionBar?.show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d("MyGarvaVo", "*** Phone Call Fragment View Destroyed ***")
        // The animation repeats indefinitely, so it has to be stopped explicitly when the view
        // goes away.
        animator.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("MyGarvaVo", "*** Phone Call Fragment Destroyed ***")
        ApplicationLifecycleObserver.unregisterObserver("PhoneCallFragment")
    }

    override fun onDetach() {
        super.onDetach()
        Log.d("MyGarvaVo", "*** Phone Call Fragment Detached ***")
    }

    // endregion

    // region Setup

    private fun setupListeners() {
        // Observers are tied to viewLifecycleOwner, so they are removed with the view and re-added
        // by the next onViewCreated.
        phoneCallViewModel.callData.observe(
                viewLifecycleOwner,
                { result: ApiData<Void?> ->
                    when (result.status) {
                        ApiData.ApiStatus.LOADING -> {
                            // Each LOADING value hands the host a new runnable holding weak
                            // references to this fragment and its activity.
                            phoneCallFragmentInteractionInterface.startPhoneCallListener(ReturnCallTimeoutRunnable(this, requireActivity()))
                        }
                        ApiData.ApiStatus.UNAUTHORIZED -> {
                            // Logs out first, then stops the call listener so its timeout cannot
                            // fire after logout.
                            mainFragmentInteractionInterface.logOutUnauthorized()
                            phoneCallFragmentInteractionInterface.cancelPhoneCallListener()
                        }
                        ApiData.ApiStatus.ERROR -> {
                            phoneCallFragmentInteractionInterface.cancelPhoneCallListener()

                            // The error dialog's OK button is the only way back from this branch;
                            // it pops the fragment.
                            val alertDialogBuilder = AlertDialog.Builder(this.activity)
                            alertDialogBuilder.setTitle(getString(R.string.phone_call_error_call))
                            alertDialogBuilder.setMessage(
                                    getString(R.string.phone_call_error_message_call)
                            )
                            alertDialogBuilder.setPositiveButton(
                                    getString(R.string.button_ok)
                            ) { dialog: DialogInterface?, which: Int ->
                                mainFragmentInteractionInterface.popFragment()
                            }
                            alertDialogBuilder.show()
                        }
                        else -> { }
                    }
                }
        )

        phoneCallViewModel.messageData.observe(
                viewLifecycleOwner,
                { message: MessageInterface? ->
                    if (message != null && message.senderName != "GarvaVo") {
                        view?.findViewById<TextView>(com.garvavo.R.id.textViewNameIntro)?.text =
                                getString(R.string.phone_call_text_name_intro)

                        view?.findViewById<TextView>(com.garvavo.R.id.textViewName)?.text =
                                message.senderName
                    }
                }
        )

        phoneCallViewModel.onMessageUnavailable.observe(
                viewLifecycleOwner,
                {
                    // The emitted value is ignored; any emission closes the screen.
                    mainFragmentInteractionInterface.popFragment()
                }
        )
    }

    // endregion

    // region Application Handler

    override fun onApplicationPause() {
        // Only flags the pause here; the pop itself waits for onStart, when the fragment is
        // visible again.
        didApplicationPause = true

        phoneCallFragmentInteractionInterface.cancelPhoneCallListener()
    }

    override fun onApplicationResume() { }

    // endregion

    // region Runnables

    /**
     * Timeout runnable for call events.
     */
  class ReturnCallTimeoutRunnable(fragmentContext: Fragment, activityContext: FragmentActivity) :
            Runnable {
        /**
         * Weak references let the host keep this runnable without holding the activity or fragment
         * alive past their lifetimes.
         */
        private val weakActivity: WeakReference<Activity> = WeakReference(activityContext)
        private val weakSelf: WeakReference<Fragment> = WeakReference(fragmentContext)

        override fun run() {
            val activity = weakActivity.get()

            // No dialog is shown once the activity is gone or finishing.
            if (activity == null || activity.isFinishing) {
                return
            }

            val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(activity)

            alertDialogBuilder.setTitle(activity.getString(R.string.phone_call_error_timed_out))

            alertDialogBuilder.setPositiveButton(
                    activity.getString(R.string.button_ok)
            ) { _, _ -> popSelf() }

            // On API 23 and above, the message is formatted with two extra strings, and a neutral
            // button opens the dialer. Below API 23, the dialog shows a fixed message and only the
            // OK button.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alertDialogBuilder.setMessage(
                    String.format(
                        activity.getString(R.string.phone_call_error_message_timed_out),
                        activity.getString(R.string.phone_call_button_settings),
                        activity.getString(R.string.phone_call_text_phone_number)
                    )
                )
                alertDialogBuilder.setNeutralButton(activity.getString(R.string.phone_call_button_settings)) { _, _ ->
                    val intent = Intent(Intent.ACTION_DIAL)

                    // resolveActivity returns null when no app handles ACTION_DIAL, which avoids a
                    // failing startActivity. The fragment is popped either way.
                    if (intent.resolveActivity(activity.packageManager) != null) {
                        activity.startActivity(intent)
                    }

                    popSelf()
                }
            } else {
                alertDialogBuilder.setMessage(
                    activity.getString(R.string.phone_call_error_message_timed_out_lollipop)
                )
            }

            alertDialogBuilder.show()

        }

        private fun popSelf() {
            val self = weakSelf.get()
            val activity = weakActivity.get()

            // Pops only while the fragment is still added and the activity still exists. An
            // activity that does not implement MainFragmentInteractionInterface results in no pop.
            if (self == null || !self.isAdded || activity == null)
                return

            if (activity is MainFragmentInteractionInterface) {
                activity.popFragment()
            }
        }
    }

    // endregion

    companion object
}
