/*
 * Contract for the signed-in profile: login, authorization, forced logout, password-change state,
 * JSON parsing, logout and session timeout rules.
 */
package com.garvavo.data.model;

import android.content.Context;

import org.json.JSONObject;

public interface ProfileInterface {

    Boolean isAuthenticated();
    Boolean isAuthorized();
    Boolean isForciblyLoggedOut(Context context);
    Boolean isPasswordChangeRequired();
    void resetPasswordChangeRequired();
    long getId();
    void parse(Context context, final JSONObject model);
    void logOut(Context context);
    Integer getTimeoutPeriodMinutes();
    Boolean mayDisableTimeout();
}
