package com.garvavo.ui;

/**
 * Provides an interface to define common methods for Login and Main Activities
 */
public interface CommonFragmentInteractionInterface
{
    /**
     * Called when a forced logout is triggered by unauthorized access
     */
    void logOutUnauthorized();

    /**
     * Refreshes the access and refresh token using the refresh token
     *
     * @return - 'true' if tokens were successfully refreshed; otherwise 'false'
     */
    boolean refreshTokens();

    /**
     * Called when screen views are reported to Firebase Analytics
     *
     * @param name - screen name to report
     */
    void trackScreenView(String name);
}
