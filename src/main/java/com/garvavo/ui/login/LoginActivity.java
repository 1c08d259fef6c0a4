/*
 * Decides which screen follows by checking four things in order: authentication, a known phone
 * number, device registration and a required password change. When no phone number is known, it
 * asks for phone-state permission and then notification permission, one request at a time, and
 * then shows the device registration dialog. The dialog's outcome arrives through observers on a
 * view model scoped to this activity. When the phone number is known but the device is
 * unregistered, it gets a Firebase messaging token and posts it with the device details on a
 * background task, which retries once after a token refresh on a 401. The flags hasPhoneNumber and
 * skipDeviceRegistration, with the profile and device models from getInstance, carry state between
 * these callbacks, and most callbacks end by calling goToNextScreen again.
 */
package com.garvavo.ui.login;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.messaging.FirebaseMessaging;
import com.garvavo.config.Constants;
import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.data.model.MyProfileModel;
import com.garvavo.data.model.ProfileInterface;
import com.garvavo.data.model.RegisteredDeviceModel;
import com.garvavo.data.remote.RestWebService;
import com.garvavo.ui.CommonFragmentInteractionInterface;
import com.garvavo.ui.dialog.register_device.RegisterDeviceDialogFragment;
import com.garvavo.ui.dialog.register_device.RegisterDeviceViewModel;
import com.garvavo.util.NotificationUtils;
import com.garvavo.util.URLUtil;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Fields such as profile and the navigation helpers (goToLoginScreen, popFragment, logOut and the
 * like) come from AbstractLoginActivity. This activity passes itself wherever a
 * CommonFragmentInteractionInterface is expected.
 */
public class LoginActivity extends AbstractLoginActivity
{
    // *********************************************************************************************
    // * EVENTS
    // *********************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d("MyGarvaVo", "*** Login Activity Created ***");
        // Both models come from getInstance and are assigned before super.onCreate, so they are
        // already set if the superclass's onCreate reaches an overridden method of this class such
        // as goToNextScreen.
        profile = MyProfileModel.getInstance();
        registeredDevice = RegisteredDeviceModel.getInstance();
        // This is a copy taken once at creation. From here on the dialog outcomes change only this
        // field, not the model's own answer.
        hasPhoneNumber = registeredDevice.hasPhoneNumber();
        Log.d("MyGarvaVo", "*** HAS PHONE NUMBER: " + hasPhoneNumber.toString() + " ***");
        super.onCreate(savedInstanceState);

        // ViewModelProvider(this) keeps one view model per activity scope across configuration
        // changes, and each observer is registered with this activity as its lifecycle owner.
        RegisterDeviceViewModel viewModel = new ViewModelProvider(this).get(RegisterDeviceViewModel.class);
        viewModel.getOnComplete().observe(this, result ->
        {
            // Successful Registration
            if(result)
            {
                Log.d("MyGarvaVo", "*** Device Registration Success ***");
                // With the phone step marked done, the next pass reaches the device-registration
                // branch unless the device is already registered.
                hasPhoneNumber = true;
                goToNextScreen();
            }
            // Cancelled Registration
            else
            {
                Log.d("MyGarvaVo", "*** Device Registration Cancelled ***");
                logOut();
            }
        });
        viewModel.getOnRetry().observe(this, result ->
        {
            Log.d("MyGarvaVo", "*** Device Registration Retried ***");
            // Clearing the flag sends goToNextScreen back through popFragment and checkPermission,
            // which ends in a fresh registration dialog.
            hasPhoneNumber = false;
            goToNextScreen();
        });
        viewModel.getOnSkip().observe(this, result ->
        {
            Log.d("MyGarvaVo", "*** Device Registration Skipped ***");
            // Setting both flags and nulling the stored number makes goToNextScreen pass over the
            // phone and registration branches. An authenticated profile then goes to the password
            // change screen or the main screen.
            hasPhoneNumber = true;
            skipDeviceRegistration = true;
            registeredDevice.setPhoneNumber(null);
            goToNextScreen();
        });

        new NotificationUtils(this);
    }
    @Override
    protected void onRestart()
    {
        super.onRestart();
        Log.d("MyGarvaVo", "*** Login Activity Restarted ***");
    }
    @Override
    protected void onStart()
    {
        super.onStart();
        Log.d("MyGarvaVo", "*** Login Activity Started ***");
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d("MyGarvaVo", "*** Login Activity Resumed ***");
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d("MyGarvaVo", "*** Login Activity Paused ***");
    }
    @Override
    protected void onStop()
    {
        super.onStop();
        Log.d("MyGarvaVo", "*** Login Activity Stopped ***");
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.d("MyGarvaVo", "*** Login Activity Destroyed ***");
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // The superclass sees the result first, and the chain below runs for every request code.
        // On SDK 33 and above only code 1 opens the dialog. Below 33, any result that passes the
        // phone branch opens it.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Check Permission Results
        Log.d("MyGarvaVo", "*** Request Permission Results ***");
        // A permission the user has just answered, even denied, is not requested again and the
        // chain moves on; only a request interrupted without an answer starts the chain over.
        String answered = (permissions.length > 0) ? permissions[0] : "";

        // Phone Number
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED && answered.isEmpty())
            checkPermission();
        // Notifications
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            // Trace on SDK 33: the user denies phone state, so answered is READ_PHONE_STATE, the
            // first branch is skipped, and notifications are requested here. Denying those makes
            // answered equal POST_NOTIFICATIONS, so the requestCode 1 branch opens the
            // registration dialog.
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED && !answered.equals(Manifest.permission.POST_NOTIFICATIONS))
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1);
            else if(requestCode == 1)
                goToRegisterDeviceScreen();
        }
        else
            goToRegisterDeviceScreen();
    }

    // *********************************************************************************************
    // * GARVAVO API TASKS
    // *********************************************************************************************
    @Override
    protected void fetchProfile()
    {
        // The task gets the application context and this activity as its interaction interface.
        // The subclass below supplies the profile instance and endpoint through its overrides.
        AbstractLoginActivity.FetchProfileTask task = new LoginActivity.FetchProfileTask(getApplicationContext(), this);
        // The next screen is chosen whichever way the fetch ends. On failure, an unauthenticated
        // profile leads back to the login screen. An activity destroyed meanwhile, e.g. recreated
        // on rotation, leaves it to its new instance, which fetches the profile itself.
        task.setOnFetchProfileListener((success) ->
        {
            if(!isDestroyed())
                goToNextScreen();
        });
        // An AsyncTask instance can run only once, so each call to fetchProfile builds a new task.
        task.execute();
    }

    // *********************************************************************************************
    // * HELPER METHODS
    // *********************************************************************************************
    @Override
    public void goToNextScreen()
    {
        // Login Screen
        if(!profile.isAuthenticated())
            goToLoginScreen();
        // Register Device Screen
        else if(!hasPhoneNumber)
        {
            popFragment();
            // This branch is reached by an authenticated profile without a phone number, on first
            // entry or after a Retry. checkPermission leads to goToRegisterDeviceScreen either at
            // once or through onRequestPermissionsResult.
            checkPermission();
        }
        // Register Device Dialog
        else if(!registeredDevice.isRegistered() && !skipDeviceRegistration)
            //noinspection deprecation
            registerDevice();
        // Password Change Screen
        else if(profile.isPasswordChangeRequired())
            goToPasswordChangeScreen();
        // Main Screen
        else
            goToMainScreen();
    }

    /**
     * Permissions are requested one at a time, with phone state first and notifications after.
     * Request code 1 is used for both, and each result re-enters this chain through
     * onRequestPermissionsResult, which asks no denied permission again. Notification permission is
     * only requested on SDK 33 and above.
     */
    private void checkPermission()
    {
        // Phone Number
        //noinspection ConstantConditions
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_PHONE_STATE }, 1);
        // Notifications
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1);
        else
            goToRegisterDeviceScreen();
    }
    /**
     * Each call shows a new dialog fragment under the tag RegisterDevice. The stored phone number
     * is passed as its telephoneNumber argument and may be null after a Skip.
     */
    private void goToRegisterDeviceScreen()
    {
        Bundle bundle = new Bundle();
        RegisterDeviceDialogFragment fragment = new RegisterDeviceDialogFragment();
        bundle.putString("telephoneNumber", registeredDevice.getPhoneNumber());
        fragment.setArguments(bundle);
        fragment.show(getSupportFragmentManager(), "RegisterDevice");
    }
    /**
     * Called from goToNextScreen only when the profile is authenticated, a phone number is known
     * and registration is neither done nor skipped. The token request and the task both finish
     * later, so this returns before any result.
     */
    @Deprecated
    private void registerDevice()
    {
        // The flag is cleared first, so the device reads as unregistered until the server
        // confirms.
        registeredDevice.setIsRegistered(false);

        // Firebase Token
        //noinspection AnonymousInnerClassMayBeStatic
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task ->
        {
            // Valid Token
            if(task.isSuccessful() && task.getResult() != null)
            {
                Log.d("MyGarvaVo", "*** Retrieved Firebase Token: " + task.getResult() + " ***");

                // Register Device
                RegisterDeviceTask deviceTask = new RegisterDeviceTask(this, registeredDevice);
                // The task holds this activity as its interaction interface. A 401 that remains
                // after the refresh attempt ends in logOutUnauthorized, and this listener is then
                // not called.
                deviceTask.setOnDeviceRegisteredListener((success) ->
                {
                    // The callback can arrive after the activity is finishing or destroyed. Showing a
                    // dialog or navigating from such an activity is avoided.
                    if(isFinishing() || isDestroyed())
                        return;

                    // Success
                    if(success)
                    {
                        Log.d("MyGarvaVo", "*** Registration Saved Successfully ***");
                        // onPostExecute has already set isRegistered to true, so this pass skips
                        // the registration branch.
                        goToNextScreen();
                    }
                    // Error
                    else
                    {
                        Log.d("MyGarvaVo", "*** Error Saving Registration ***");
                        // The dialog has three ways out. Retry clears hasPhoneNumber, so the flow
                        // returns to the permission chain and the registration dialog. Skip marks
                        // registration skipped and nulls the phone number, so the flow moves past
                        // registration. Cancelling the dialog logs the user out.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Registration Error");
                        builder.setMessage("Please verify that your phone number is correct for this device and already exists in your account.");
                        //noinspection AnonymousInnerClassMayBeStatic
                        builder.setNegativeButton("Retry", (dialog, which) ->
                        {
                            hasPhoneNumber = false;
                            goToNextScreen();
                        });
                        //noinspection AnonymousInnerClassMayBeStatic
                        builder.setPositiveButton("Skip", (dialog, which) ->
                        {
                            skipDeviceRegistration = true;
                            registeredDevice.setPhoneNumber(null);
                            goToNextScreen();
                        });
                        //noinspection AnonymousInnerClassMayBeStatic
                        builder.setOnCancelListener((dialog) ->
                        {
                            logOut();
                        });
                        builder.show();
                    }
                });
                // The token becomes the single argument that doInBackground reads as params[0].
                deviceTask.execute(task.getResult());
            }
            // Error Getting Firebase Token
            else
            {
                Log.d("MyGarvaVo", "*** Error Retrieving Firebase Token ***");
                // With no token, registration is not attempted from here: it is skipped for the
                // rest of this activity's life, and the flow moves on to goToNextScreen.
                skipDeviceRegistration = true;
                goToNextScreen();
            }
        });
    }

    // *********************************************************************************************
    // * MEMBER VARIABLES
    // *********************************************************************************************
    private RegisteredDeviceModel registeredDevice;
    /**
     * Decides whether goToNextScreen runs the permission and registration-dialog step. It is true
     * after the dialog completes or is skipped and false after a Retry.
     */
    private Boolean hasPhoneNumber = false;
    /**
     * This flag lives only in this activity instance, so a new instance starts with registration
     * not skipped. Skip and a failed token request set it.
     */
    private Boolean skipDeviceRegistration = false;

    // *********************************************************************************************
    // * TASKS
    // *********************************************************************************************
    public static class FetchProfileTask extends AbstractLoginActivity.FetchProfileTask
    {
        public FetchProfileTask(Context context, CommonFragmentInteractionInterface fragmentInteractionListener)
        {
            super(context, fragmentInteractionListener);
        }
        @Override
        protected ProfileInterface getProfile()
        {
            // Returns the same instance that onCreate assigns to profile, so the fetched data is
            // what goToNextScreen checks.
            return MyProfileModel.getInstance();
        }
        @Override
        protected String getUrl()
        {
            // The path is appended after a single slash, so an API_BASE_URL ending in a slash
            // would give a doubled one.
            return String.format("%s/MyProfile", Constants.API_BASE_URL);
        }
    }
    /**
     * Posts the device details and token on a background thread, and onPostExecute reports the
     * result on the main thread. Each instance has its own RestWebService, whose state
     * onPostExecute reads after the request.
     */
    private static class RegisterDeviceTask extends AsyncTask<String, Void, Boolean>
    {
        // Private
        private final RestWebService restWebService = new RestWebService();
        /**
         * The access token is read from this model when each request is made, so a retry after
         * refreshTokens carries the new token.
         */
        private final AuthenticationModel authenticationModel = AuthenticationModel.getInstance();
        /**
         * This may be null. Every use checks it, and without it a 401 brings neither a refresh, a
         * logout nor a listener call.
         */
        private final CommonFragmentInteractionInterface fragmentInteractionInterface;
        private final RegisteredDeviceModel registeredDevice;
        private RegisterDeviceTask(CommonFragmentInteractionInterface fragmentInteractionListener, RegisteredDeviceModel registeredDevice)
        {
            this.fragmentInteractionInterface = fragmentInteractionListener;
            this.registeredDevice = registeredDevice;
        }
        // Listeners
        private OnDeviceRegisteredListener onDeviceRegisteredListener;
        private interface OnDeviceRegisteredListener
        {
            void onDeviceRegistered(Boolean success);
        }
        private void setOnDeviceRegisteredListener(OnDeviceRegisteredListener listener)
        {
            this.onDeviceRegisteredListener = listener;
        }

        // Background
        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            // execute must pass the token as its one argument. params[0] is read before the try,
            // so a call without an argument throws instead of returning false.
            String token = params[0];

            // Any exception while building the JSON or sending the request gives false. Otherwise
            // the result is whether the service reports success for HTTP 204 No Content.
            try
            {
                // Setup Request
                String url = String.format("%s/RegisteredDevices", Constants.API_BASE_URL);
                JSONObject json = new JSONObject();
                // Only the ID goes through URLUtil.encode, and the other four values go into the
                // body as they are.
                json.put("ID", URLUtil.encode(this.registeredDevice.getId()));
                json.put("PhoneNumber", this.registeredDevice.getPhoneNumber());
                json.put("Token", token);
                json.put("PlatformID", this.registeredDevice.getPlatformId());
                json.put("AppVersionInfo", this.registeredDevice.getAppVersionInfo());
                Log.d("MyGarvaVo", "*** Registered Device JSON: " + json.toString() + " ***");

                // Send Request
                this.restWebService.makeRequest(url, "POST", this.authenticationModel.getAccessToken(), json);

                //
                // Handle 401 Unauthorized
                // ------------------------------------------------------------
                if(this.restWebService.isUnauthorized())
                {
                    // There is only one retry. It runs when the interface exists, refreshTokens
                    // returns true and an access token is then present. A second 401 is not
                    // retried.
                    if(this.fragmentInteractionInterface != null && this.fragmentInteractionInterface.refreshTokens() && this.authenticationModel.hasAccessToken())
                        this.restWebService.makeRequest(url, "POST", this.authenticationModel.getAccessToken(), json);
                }
                // ------------------------------------------------------------


                return this.restWebService.isSuccessful(HttpURLConnection.HTTP_NO_CONTENT);
            }
            catch(Exception e)
            {
                Log.d("MyGarvaVo", "*** Error Registering Device with GarvaVo ***");
                e.printStackTrace();
                return false;
            }
        }

        /**
         * The registered flag is stored before either branch, so it is false after a 401, and a
         * listener that calls goToNextScreen sees the new value.
         */
        @Override
        protected void onPostExecute(final Boolean success)
        {
            // Is Registered?
            this.registeredDevice.setIsRegistered(success);

            //
            // Handle 401 Unauthorized
            // ------------------------------------------------------------
            if(this.restWebService.isUnauthorized())
            {
                // A 401 still reported here logs out through the interface instead of calling the
                // listener, so the activity's error dialog is not shown.
                if(this.fragmentInteractionInterface != null)
                    this.fragmentInteractionInterface.logOutUnauthorized();
            }
            else if(this.onDeviceRegisteredListener != null)
                this.onDeviceRegisteredListener.onDeviceRegistered(success);
            // ------------------------------------------------------------
        }
    }
}
