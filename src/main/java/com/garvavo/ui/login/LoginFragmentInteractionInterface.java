package com.garvavo.ui.login;

import com.garvavo.ui.CommonFragmentInteractionInterface;

/**
 * This interface must be implemented by activities that wish to listen for events from this fragment
 */
public interface LoginFragmentInteractionInterface extends CommonFragmentInteractionInterface {

    /**
     * Called once the profile fetch finishes after a successful login.
     */
    void goToNextScreen();
}
