/*
 * Keeps the signed-in user's profile as one shared in-memory instance and mirrors the login state
 * in the MyGarvaVoData shared preferences. getInstance creates the instance with defaults. parse
 * fills it from the server's JSON, marks it authenticated, and stores loggedOut false along with
 * the timeout. logOut clears the in-memory flag and stores loggedOut true. isForciblyLoggedOut
 * reads only the stored flag, not the in-memory state.
 */
package com.garvavo.data.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

// Model class for MyProfile object received from server, held as a singleton
public class MyProfileModel implements ProfileInterface {

    /**
     * volatile so a thread that sees a non-null instance in getInstance also sees its constructed
     * fields.
     */
    private static volatile MyProfileModel instance = null;

    // Attrs
    private long ID;
    private String callGarvavoNumber;
    private Boolean blockCallerID;
    private transient Boolean isAuthenticated;
    private Boolean isAuthorized;
    private Boolean mayDisableTimeout;
    private AccountInterface myPreferredAccount;
    private TimeZoneModel myTimeZone;
    private Boolean passwordChangeRequired;
    private String email;
    private Integer timeoutPeriodMinutes;

    // Ctors
    private MyProfileModel() {
        // NOTE Declared private to prevent instantiation from external code
        blockCallerID = false;
        // Defaults until parse runs: not authenticated, authorized, timeout 30 minutes.
        isAuthenticated = false;
        isAuthorized = true;
        mayDisableTimeout = false;
        passwordChangeRequired = false;
        timeoutPeriodMinutes = 30;
    }

    public static MyProfileModel getInstance() {

        // Double-checked locking: the inner check stops two threads that both passed the outer one
        // from each creating an instance.
        if (instance == null) {

            synchronized (MyProfileModel.class) {

                if (instance == null) {

                    instance = new MyProfileModel();
                }
            }
        }

        return instance;
    }

    // Methods
    @Override
    public void parse(Context context, final JSONObject myProfileJSON) {

        // optBoolean yields false for a missing key, so each parse overwrites these flags even
        // when the server omits them.
        blockCallerID = myProfileJSON.optBoolean("BlockCallerID");
        callGarvavoNumber = myProfileJSON.isNull("CallGarvavoNumber") ? null : myProfileJSON.optString("CallGarvavoNumber");
        email = myProfileJSON.isNull("Email") ? null : myProfileJSON.optString("Email");
        ID = myProfileJSON.optLong("ID");
        isAuthenticated = true;
        isAuthorized = myProfileJSON.optBoolean("IsAuthorized");
        mayDisableTimeout = myProfileJSON.optBoolean("MayDisableTimeout");
        passwordChangeRequired = myProfileJSON.optBoolean("PasswordChangeRequired");

        // Preferred account, time zone and timeout are only replaced when present, so a response
        // without them keeps the earlier values.
        if (myProfileJSON.has("MyPreferredAccount")) {

            JSONObject preferredAccountJSON = myProfileJSON.optJSONObject("MyPreferredAccount");

            if (preferredAccountJSON != null) {

                myPreferredAccount = new AccountModel(preferredAccountJSON);
            }
        }

        if (myProfileJSON.has("MyTimeZone")) {

            JSONObject myTimeZoneJSON = myProfileJSON.optJSONObject("MyTimeZone");

            if (myTimeZoneJSON != null) {

                myTimeZone = new TimeZoneModel(myTimeZoneJSON);
            }
        }

        if (myProfileJSON.has("TimeoutPeriodMins")) {

            // optInt yields 0 when the value is not numeric, and that 0 is also stored in
            // preferences.
            timeoutPeriodMinutes = myProfileJSON.optInt("TimeoutPeriodMins");
        }

        try {

            // apply writes asynchronously; a failure here, such as a null context, is printed and
            // leaves the parsed fields in place.
            SharedPreferences sp = context.getSharedPreferences("MyGarvaVoData", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("loggedOut", false);
            editor.putInt("timeoutPeriod", timeoutPeriodMinutes);
            editor.apply();

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public String getCallGarvavoNumber() {
        return callGarvavoNumber;
    }

    public String getEmail() {

        return email;
    }

    @Override
    public long getId() {

        return ID;
    }

    @Override
    public Boolean isAuthenticated() {

        return isAuthenticated;
    }

    @Override
    public Boolean isForciblyLoggedOut(Context context) {

        SharedPreferences sp = context.getSharedPreferences("MyGarvaVoData", Context.MODE_PRIVATE);
        // Defaults to true, so with no stored flag, as before any parse, the user counts as logged
        // out.
        return sp.getBoolean("loggedOut", true);
    }

    @Override
    public void logOut(Context context) {

        // Only the flag changes; the other profile fields stay until the next parse.
        isAuthenticated = false;

        SharedPreferences sp = context.getSharedPreferences("MyGarvaVoData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("loggedOut", true);
        editor.apply();
    }

    @Override
    public Boolean isAuthorized() {

        return isAuthorized;
    }

    @Override
    public Boolean mayDisableTimeout() {
        return mayDisableTimeout;
    }

    public AccountInterface getMyPreferredAccount() {
        return myPreferredAccount;
    }

    public void setMyPreferredAccount(AccountInterface myPreferredAccount) {
        this.myPreferredAccount = myPreferredAccount;
    }

    public TimeZoneModel getMyTimeZone() {
        return myTimeZone;
    }

    @Override
    public Boolean isPasswordChangeRequired() {

        return passwordChangeRequired;
    }

    @Override
    public void resetPasswordChangeRequired() {

        passwordChangeRequired = false;
    }

    @Override
    public Integer getTimeoutPeriodMinutes() {

        return timeoutPeriodMinutes;
    }
}
