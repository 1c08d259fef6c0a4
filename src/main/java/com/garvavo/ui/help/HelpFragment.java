/*
 * Concrete help screen that adds its own log line after each of the base class's lifecycle steps,
 * reports a screen view on every resume, and opens the user guide by sending a view intent for a
 * PDF web address chosen by the device's Android version.
 */
package com.garvavo.ui.help;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class HelpFragment extends AbstractHelpFragment
{
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.d("MyGarvaVo", "*** Help Fragment Attached ***");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("MyGarvaVo", "*** Help Fragment Created ***");
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.d("MyGarvaVo", "*** Help Fragment Started ***");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d("MyGarvaVo", "*** Help Fragment Resumed ***");

        // Runs on every resume, so coming back to this screen is reported again; relies on the
        // host reference set in the base onAttach.
        commonFragmentInteractionInterface.trackScreenView("HelpFragment");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d("MyGarvaVo", "*** Help Fragment Paused ***");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.d("MyGarvaVo", "*** Help Fragment Stopped ***");
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        Log.d("MyGarvaVo", "*** Help Fragment View Destroyed ***");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d("MyGarvaVo", "*** Help Fragment Destroyed ***");
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        Log.d("MyGarvaVo", "*** Help Fragment Detached ***");
    }

    @Override
    protected void onOpenUserGuide()
    {
        // Different user guide for older and newer Android devices
        String userGuidePathName = "https://help.vendor.example/docs/mobilehelp/PDF/Android.pdf";
        // API level 26 and later get the second document; older devices keep the default one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            userGuidePathName = "https://help.vendor.example/docs/mobilehelp/PDF/Android8.pdf";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(userGuidePathName));
        // Make sure there's an app on the device that can open the document, if so open it
        if (intent.resolveActivity(requireActivity().getPackageManager()) != null)
        {
            startActivity(intent);
        }
    }
}
