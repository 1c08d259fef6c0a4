/*
 * Password screen for the login flow: it reuses the shared change-password form and, once the
 * server accepts the new password, asks the host activity to move to the next screen. The host
 * must implement both the shared and the login callback interfaces, and the profile comes from the
 * MyProfileModel singleton.
 */
package com.garvavo.ui.login.password;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.garvavo.data.model.MyProfileModel;
import com.garvavo.ui.login.LoginFragmentInteractionInterface;

public class PasswordFragment extends AbstractPasswordFragment {

    private LoginFragmentInteractionInterface loginFragmentInteractionInterface;

    public PasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log.d("MyGarvaVo", "*** Password Fragment Attached ***");
        // Checked after super.onAttach, which already requires the shared interface, so the host
        // must implement both.
        if (context instanceof LoginFragmentInteractionInterface) {
            loginFragmentInteractionInterface = (LoginFragmentInteractionInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement LoginFragmentInteractionInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MyGarvaVo", "*** Password Fragment Created ***");
        // Supplies the profile that the base class resets after a successful change.
        profile = MyProfileModel.getInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("MyGarvaVo", "*** Password Fragment Started ***");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MyGarvaVo", "*** Password Fragment Resumed ***");
        // Reports a screen view on every resume, including a return from the background.
        commonFragmentInteractionInterface.trackScreenView("PasswordFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("MyGarvaVo", "*** Password Fragment Paused ***");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("MyGarvaVo", "*** Password Fragment Stopped ***");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("MyGarvaVo", "*** Password Fragment View Destroyed ***");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("MyGarvaVo", "*** Password Fragment Destroyed ***");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("MyGarvaVo", "*** Password Fragment Detached ***");
        // Cleared on detach, so a success reported after that point leads nowhere.
        loginFragmentInteractionInterface = null;
    }

    @Override
    protected void handleChangePasswordSuccess() {
        // Null when the fragment was detached before the task finished.
        if (loginFragmentInteractionInterface != null) {
            loginFragmentInteractionInterface.goToNextScreen();
        }
    }
}
