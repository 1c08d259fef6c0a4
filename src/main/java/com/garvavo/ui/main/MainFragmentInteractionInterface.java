package com.garvavo.ui.main;

import androidx.fragment.app.Fragment;

import com.garvavo.ui.CommonFragmentInteractionInterface;

/**
 * This interface must be implemented by activities that contain fragments to allow the fragment
 * to interact with the application.
 */

public interface MainFragmentInteractionInterface extends CommonFragmentInteractionInterface {
    /**
     * Pushes the fragment under the given tag so popToFragment can later find it.
     */
    void addFragment(Fragment fragment, String fragmentTag);

    void setAppBarTitle(String title);

    void popFragment();

    /**
     * Pops the back stack down to the fragment added with this tag.
     */
    void popToFragment(String fragmentTag);
}
