package com.garvavo.ui;

/**
 * Provides an interface to define methods for handling back press events
 */
public interface BackPressInterface
{
    /**
     * Called when the back button is pressed
     *
     * @return 'true' if it is ok to go back one screen; otherwise 'false'
     */
    boolean onBackPressed();
}
