/*
 * Holds this device's registration data as a process-wide singleton, loaded from the application's
 * shared preferences when getInstance is first called. Loading makes sure a 32-character device id
 * exists, and generates and saves one when the stored value has another length. A blank phone
 * number, or one starting with "000", is cleared. The registered flag and the phone number are
 * written back to preferences when set, while the token is kept only in memory. The fields not
 * marked transient are the ones Gson serializes, with the platform id under "PlatformID".
 */
package com.garvavo.data.model;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.garvavo.GarvaVoApplication;
import com.garvavo.util.PhoneNumberHelper;

import java.util.UUID;

public class RegisteredDeviceModel {
    //region Fields
    private static volatile RegisteredDeviceModel instance = null;
    @NonNull
    private final String appVersionInfo;
    @SerializedName("PlatformID")
    private final int platformId;
    @NonNull
    private final transient SharedPreferences preferences;
    @Nullable
    private String ID;

    private String token;
    @Nullable
    private String phoneNumber;
    private transient Boolean isRegistered = false;
    //endregion

    //region Constructors
    private RegisteredDeviceModel() {
        this.preferences = GarvaVoApplication.getSharedPreferences();
        this.appVersionInfo = GarvaVoApplication.getVersionInfo();
        this.isRegistered = this.preferences.getBoolean("Registered", false);
        // The empty default has length 0, so on first run the length check fails and a new id is
        // created and saved.
        this.ID = this.preferences.getString("DeviceId", "");

        if (this.ID != null) {
            if (!(this.ID.length() == 32)) {
                this.ID = this.setId(this.preferences);
            }
        }
        this.phoneNumber = this.preferences.getString("Telephone", "");

        if (this.phoneNumber != null) {
            // A number starting with "000" counts as no number; setPhoneNumber(null) also removes
            // the stored key.
            if (this.phoneNumber.equals("") || this.phoneNumber.startsWith("000")) {
                this.setPhoneNumber(null);
            }
        }
        this.platformId = 3;
    }

    public static RegisteredDeviceModel getInstance() {
        // Checks first without the lock, then again under it, so only one instance is built even
        // when threads race.
        if (instance == null) {
            synchronized (RegisteredDeviceModel.class) {
                if (instance == null) {
                    instance = new RegisteredDeviceModel();
                }
            }
        }

        return (instance);
    }
    //endregion

    //region Getters and Setters
    @NonNull
    public String getAppVersionInfo() {
        return this.appVersionInfo;
    }

    @Nullable
    public String getId() {
        return (this.ID);
    }

    @Nullable
    private String setId(@NonNull final SharedPreferences preferences) {
        String value = UUID.randomUUID().toString();

        // UUID.toString gives 36 characters with four hyphens, so stripping them leaves 32 hex
        // digits. The pad and cut below keep the result at exactly 32 characters either way.
        value = value.replace("-", "");

        if (value.length() < 32) {
            value = String.format("%1$-32s", value).replace(" ", "0");
        } else if (value.length() > 32) {
            value = value.substring(0, 32);
        }

        @NonNull final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("DeviceId", value);
        editor.apply();

        return (value);
    }

    public Boolean isRegistered() {
        return this.isRegistered;
    }

    public void setIsRegistered(@NonNull final Boolean isRegistered) {
        this.isRegistered = isRegistered;
        if (this.preferences != null) {
            @NonNull final SharedPreferences.Editor editor = this.preferences.edit();
            editor.putBoolean("Registered", isRegistered);
            editor.apply();
        }
    }

    @Nullable
    public String getPhoneNumber() {
        return (this.phoneNumber);
    }

    @NonNull
    public Boolean hasPhoneNumber() {
        @Nullable
        String value = this.getPhoneNumber();
        // Both null and "" count as no phone number.
        return (value != null && !value.equals(""));
    }

    public void setPhoneNumber(@Nullable String phoneNumber) {
        // Memory holds the PhoneNumberHelper.format result, while preferences keep the argument
        // exactly as given.
        this.phoneNumber = PhoneNumberHelper.format(phoneNumber);
        if (this.preferences != null) {
            @NonNull final SharedPreferences.Editor editor = this.preferences.edit();
            // An empty or null number removes the key, so the constructor's "" default reads it
            // back as no number.
            if (phoneNumber == null || phoneNumber.equals("")) {
                editor.remove("Telephone");
            } else {
                editor.putString("Telephone", phoneNumber);
            }

            editor.apply();
        }
    }

    public void setToken(@NonNull final String token) {
        // The token is only kept in memory and is not written to preferences.
        this.token = token;
    }

    public int getPlatformId() {
        return (this.platformId);
    }
    //endregion
}
