/*
 * Caches the single-sign-on provider's email address and name, read once from the "MyGarvaVoData"
 * preferences by a lazily created singleton. isThirdPartyProvider compares the cached name with
 * the built-in default name.
 */
package com.garvavo.data.model;

import android.content.Context;
import android.content.SharedPreferences;

public class SSOProviderModel {
    private static volatile SSOProviderModel instance;
    private String emailAddress;
    private String name;

    /**
     * Only the first getInstance call's context is used. The email defaults to null and the name
     * to "GarvaVoSSO", and later preference changes are not read again by this instance.
     */
    private SSOProviderModel(Context context) {
        final SharedPreferences preferences = context.getSharedPreferences("MyGarvaVoData", Context.MODE_PRIVATE);
        this.emailAddress = preferences.getString("ssoProviderEmailAddress", null);
        this.name = preferences.getString("ssoProviderName", "GarvaVoSSO");
    }

    public static SSOProviderModel getInstance(Context context) {
        if (instance == null) {
            synchronized (SSOProviderModel.class) {
                if (instance == null) {
                    instance = new SSOProviderModel(context);
                }
            }
        }

        return (instance);
    }

    public String getName() {
        return (this.name);
    }

    public Boolean isThirdPartyProvider() {
        // Any provider name other than the "GarvaVoSSO" default, ignoring case, counts as a third
        // party.
        return (!this.getName().equalsIgnoreCase("GarvaVoSSO"));
    }
}
