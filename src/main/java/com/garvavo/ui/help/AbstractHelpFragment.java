/*
 * Base help screen that binds to its host activity through CommonFragmentInteractionInterface,
 * inflates the help layout, sends taps on the user guide row to the subclass's onOpenUserGuide,
 * and shows the app's version name. Each lifecycle callback calls super and then logs. The host
 * reference is set in onAttach and cleared in onDetach, so subclasses may use it only between
 * those two callbacks.
 */
package com.garvavo.ui.help;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mytelemed.android.R;
import com.garvavo.ui.CommonFragmentInteractionInterface;

public abstract class AbstractHelpFragment extends Fragment
{
    /**
     * Host activity seen through the shared interface; non-null only from onAttach until onDetach.
     */
    protected CommonFragmentInteractionInterface commonFragmentInteractionInterface;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.d("MyGarvaVo", "*** Abstract Help Fragment Attached ***");

        // Fails at attach time with a clear message when the host lacks the interface, rather than
        // with a ClassCastException from the cast below.
        if (!(context instanceof CommonFragmentInteractionInterface))
        {
            throw new RuntimeException(context.toString() + " must implement CommonFragmentInteractionInterface");
        }
        commonFragmentInteractionInterface = (CommonFragmentInteractionInterface) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("MyGarvaVo", "*** Abstract Help Fragment Created ***");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d("MyGarvaVo", "*** Abstract Help Fragment View Created ***");
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_help, container, false);
        LinearLayout userGuide = rootView.findViewById(R.id.user_guide);
        // The base class only wires the click; which document opens, and how, is left to the
        // subclass.
        userGuide.setOnClickListener(v -> onOpenUserGuide());

        TextView textViewVersionSummary = rootView.findViewById(R.id.textViewVersionSummary);
        try
        {
            // The version name of this app's own package, formatted into the summary string
            // resource; getPackageInfo declares a checked exception, hence the try block.
            String version = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0).versionName;
            textViewVersionSummary.setText(getString(R.string.settings_preference_version_release_summary, version));
        }
        catch (Exception e)
        {
            // A failed lookup is only printed; the summary keeps the layout's default text and the
            // view is still returned.
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.d("MyGarvaVo", "*** Abstract Help Fragment Started ***");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d("MyGarvaVo", "*** Abstract Help Fragment Resumed ***");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d("MyGarvaVo", "*** Abstract Help Fragment Paused ***");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.d("MyGarvaVo", "*** Abstract Help Fragment Stopped ***");
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        Log.d("MyGarvaVo", "*** Abstract Help Fragment View Destroyed ***");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d("MyGarvaVo", "*** Abstract Help Fragment Destroyed ***");
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        Log.d("MyGarvaVo", "*** Abstract Help Fragment Detached ***");
        // Dropped so the fragment holds no reference to an activity it is no longer attached to.
        commonFragmentInteractionInterface = null;
    }

    /**
     * Launches the User Guide PDF document in the devices PDF viewer, if it exists
     */
    protected abstract void onOpenUserGuide();
}
