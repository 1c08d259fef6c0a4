/*
 * Concrete settings password screen that binds the MyProfileModel singleton to the inherited
 * profile field and reports a screen view each time it resumes. The host-interface check, layout
 * choice and success dialog all come from AbstractSettingsPasswordFragment. The remaining
 * overrides only call super and log.
 */
package com.garvavo.ui.main.settings.password;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.garvavo.data.model.MyProfileModel;

public class SettingsPasswordFragment extends AbstractSettingsPasswordFragment
{
    // Lifecycle management events --------------------------------------------------------------------------------

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.d("MyGarvaVo","*** Settings Password Fragment Attached ***");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("MyGarvaVo","*** Settings Password Fragment Created ***");

        // Runs after super.onCreate, so profile is assigned only once the parent classes have
        // finished their own creation steps.
        this.profile = MyProfileModel.getInstance();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.d("MyGarvaVo","*** Settings Password Fragment Started ***");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d("MyGarvaVo","*** Settings Password Fragment Resumed ***");
        // No null check is needed because onResume only runs between onAttach, which sets the
        // interface or throws, and onDetach, which clears it. This runs on every resume, so
        // returning from the background counts as a new view.
        this.mainFragmentInteractionInterface.trackScreenView("SettingsPasswordFragment");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d("MyGarvaVo","*** Settings Password Fragment Paused ***");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.d("MyGarvaVo","*** Settings Password Fragment Stopped ***");
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        Log.d("MyGarvaVo","*** Settings Password Fragment View Destroyed ***");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d("MyGarvaVo","*** Settings Password Fragment Destroyed ***");
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        Log.d("MyGarvaVo","*** Settings Password Fragment Detached ***");
    }
}
