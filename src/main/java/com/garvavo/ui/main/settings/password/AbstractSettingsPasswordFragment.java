/*
 * Adapts the password-change screen from the login flow for use inside the main settings area. On
 * attach, it requires the host activity to implement MainFragmentInteractionInterface and keeps
 * that reference until detach. On create, it points the inherited fragmentLayout at the settings
 * password layout. When the base class reports a successful change, it shows a confirmation dialog
 * whose OK button pops this fragment through the host interface. The other lifecycle overrides
 * only log and defer to the base class.
 */
package com.garvavo.ui.main.settings.password;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.mytelemed.android.R;
import com.garvavo.ui.login.password.AbstractPasswordFragment;
import com.garvavo.ui.main.MainFragmentInteractionInterface;

public abstract class AbstractSettingsPasswordFragment extends AbstractPasswordFragment
{
    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is not
     * attached, and code that can run outside that window must check it.
     */
    protected MainFragmentInteractionInterface mainFragmentInteractionInterface;

    // Lifecycle management events --------------------------------------------------------------------------------

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Log.d("MyGarvaVo", "*** Abstract Settings Password Fragment Attached ***");

        // Make sure the parent activity implements the needed interface.
        if (!(context instanceof MainFragmentInteractionInterface))
        {
            // Throwing here stops attachment with a clear message, instead of a ClassCastException
            // from the cast below.
            throw new RuntimeException(context.toString() + " must implement MainFragmentInteractionInterface");
        }

        this.mainFragmentInteractionInterface = (MainFragmentInteractionInterface) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d("MyGarvaVo","*** Abstract Settings Password Fragment Created ***");

        // Assigned after super.onCreate, so this value replaces whatever the base class may have
        // set during its own creation.
        this.fragmentLayout = R.layout.fragment_settings_password;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.d("MyGarvaVo","*** Abstract Settings Password Fragment Started ***");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d("MyGarvaVo","*** Abstract Settings Password Fragment Resumed ***");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d("MyGarvaVo","*** Abstract Settings Password Fragment Paused ***");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.d("MyGarvaVo","*** Abstract Settings Password Fragment Stopped ***");
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        Log.d("MyGarvaVo","*** Abstract Settings Password Fragment View Destroyed ***");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d("MyGarvaVo","*** Abstract Settings Password Fragment Destroyed ***");
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        Log.d("MyGarvaVo","*** Abstract Settings Password Fragment Detached ***");

        // Releasing the activity reference here is why the dialog callback below checks for null.
        this.mainFragmentInteractionInterface = null;
    }

    /**
     * Handles performing actions when a change password request was successful.
     */
    @Override
    protected void handleChangePasswordSuccess()
    {
        // The success callback can arrive after the fragment has left its activity, when
        // getActivity() would be null and the dialog would have no context.
        if (!this.isAdded())
        {
            return;
        }

        // Return to the previous view.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle("Change Password");
        builder.setMessage("Password changed successfully.");
        builder.setPositiveButton(getString(R.string.button_ok), (dialog, which) ->
        {
            // The user may tap OK after the fragment has detached, by which point onDetach has
            // cleared the interface.
            if (null != this.mainFragmentInteractionInterface)
            {
                this.mainFragmentInteractionInterface.popFragment();
            }
        });
        builder.show();
    }
}
