/*
 * Shows two buttons. One places a phone call to the number held by MyProfileModel, asking for the
 * CALL_PHONE permission first if it has not been granted. The other opens ContactMessageFragment
 * through the host activity. The pending call intent lives in a field and in the saved instance
 * state, so onRequestPermissionsResult can start it once the user grants the permission. The host
 * must implement MainFragmentInteractionInterface: onAttach enforces this, onResume reports the
 * screen view through it, and onDetach clears it.
 */
package com.garvavo.ui.main.contact;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.mytelemed.android.R;
import com.garvavo.data.model.MyProfileModel;
import com.garvavo.ui.main.MainFragmentInteractionInterface;
import com.garvavo.ui.main.contact.message.ContactMessageFragment;

/**
 * <p>A <code>Fragment</code> subclass.
 */

public class ContactFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; the message button checks it for null, while
     * onResume relies on attach having come first.
     */
    private MainFragmentInteractionInterface mainFragmentInteractionInterface;
    /**
     * Rebuilt on every call tap, so a later tap replaces a pending one; the permission callback
     * starts whichever intent is stored here.
     */
    private Intent callIntent;

    public ContactFragment() {

        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {

        super.onAttach(context);

        Log.d("MyGarvaVo", "*** Contact Fragment Attached ***");

        // Throwing here surfaces a host without the interface at attach time instead of at the
        // first tap.
        if (context instanceof MainFragmentInteractionInterface) {

            mainFragmentInteractionInterface = (MainFragmentInteractionInterface) context;
        }
        else {

            throw new RuntimeException(context.toString() + " must implement MainFragmentInteractionInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d("MyGarvaVo", "*** Contact Fragment Created ***");

        // A call waiting on the permission prompt is kept across a recreation, such as a rotation.
        if (savedInstanceState != null) {

            callIntent = savedInstanceState.getParcelable("callIntent");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        super.onSaveInstanceState(outState);

        // Intent is Parcelable, so the pending call survives recreation; if no tap has happened
        // yet, null is stored.
        outState.putParcelable("callIntent", callIntent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout buttonCallGarvaVo;
        LinearLayout buttonMessageGarvaVo;

        Log.d("MyGarvaVo", "*** Contact Fragment View Created ***");

        View view = inflater.inflate(R.layout.fragment_contact, container, false);

        buttonCallGarvaVo = view.findViewById(R.id.buttonCallGarvaVo);
        buttonMessageGarvaVo = view.findViewById(R.id.buttonMessageGarvaVo);

        buttonCallGarvaVo.setOnClickListener(v -> {

            // The profile's number is appended to tel: as it stands, and ACTION_CALL dials at once
            // rather than opening the dialer.
            callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + MyProfileModel.getInstance().getCallGarvavoNumber()));

            if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                // Request code 0 is the one onRequestPermissionsResult matches; asking through the
                // fragment routes the result back to this fragment.
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 0);
            }
            else {

                // resolveActivity returns null when no app can handle the call, and the tap then
                // does nothing.
                if (callIntent.resolveActivity(requireActivity().getPackageManager()) != null) {

                    startActivity(callIntent);
                }
            }

        });

        buttonMessageGarvaVo.setOnClickListener(v -> {

            if (mainFragmentInteractionInterface != null) {

                // The new fragment gets no arguments, so its delivery id stays 0 and is left out
                // of the message request.
                mainFragmentInteractionInterface.addFragment(new ContactMessageFragment(), getString(R.string.toolbar_title_contact_message));
            }
        });

        return view;
    }

    @Override
    public void onStart() {

        super.onStart();

        Log.d("MyGarvaVo", "*** Contact Fragment Started ***");
    }

    @Override
    public void onResume() {

        super.onResume();

        Log.d("MyGarvaVo", "*** Contact Fragment Resumed ***");

        mainFragmentInteractionInterface.trackScreenView("ContactFragment");
    }

    @Override
    public void onPause() {

        super.onPause();

        Log.d("MyGarvaVo", "*** Contact Fragment Paused ***");
    }

    @Override
    public void onStop() {

        super.onStop();

        Log.d("MyGarvaVo", "*** Contact Fragment Stopped ***");
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        Log.d("MyGarvaVo", "*** Contact Fragment View Destroyed ***");
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        Log.d("MyGarvaVo", "*** Contact Fragment Destroyed ***");
    }

    @Override
    public void onDetach() {

        super.onDetach();

        Log.d("MyGarvaVo", "*** Contact Fragment Detached ***");

        // The activity reference is dropped so that a detached fragment does not keep it.
        mainFragmentInteractionInterface = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        Log.d("MyGarvaVo", "*** Request Permission Results ***");

        switch (requestCode) {

            case 0: {

                // isAdded covers a result that arrives after detach; a denied or dismissed prompt
                // gives no granted entry, so no call is made.
                if (isAdded() && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // This is the intent set by the last tap, or the one restored in onCreate
                    // after a recreation.
                    if (callIntent.resolveActivity(requireActivity().getPackageManager()) != null) {

                        startActivity(callIntent);
                    }
                }

                break;
            }
        }
    }

}
