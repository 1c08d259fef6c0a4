/*
 * Holds the access and refresh tokens in one process-wide instance, loaded from the application's
 * shared preferences on first use and written back by each setter. Getters and the has checks read
 * the in-memory fields, so they see a new value at once, while the stored copy is saved through
 * apply.
 */
package com.garvavo.data.model;

import android.content.SharedPreferences;

import com.garvavo.GarvaVoApplication;

public class AuthenticationModel {
   /**
    * volatile so the double-checked locking in getInstance hands other threads a fully built
    * instance.
    */
   private static volatile AuthenticationModel instance;
   private String accessToken;
   private String refreshToken;

   private AuthenticationModel() {
      SharedPreferences sharedPreferences = GarvaVoApplication.getSharedPreferences();
      // A missing key loads as "", which hasAccessToken and hasRefreshToken treat as no token.
      this.accessToken = sharedPreferences.getString("accessToken", "");
      this.refreshToken = sharedPreferences.getString("refreshToken", "");
   }

   public static AuthenticationModel getInstance() {
      if (instance == null) {
         synchronized(AuthenticationModel.class) {
            if (instance == null) {
               instance = new AuthenticationModel();
            }
         }
      }

      return instance;
   }

   public String getAccessToken() {
      return this.accessToken;
   }

   public Boolean hasAccessToken() {
      String accessToken = this.getAccessToken();
      // True only for a non-null, non-empty token; both null and "" give false.
      return accessToken != null && !accessToken.equals("") ? true : false;
   }

   public void setAccessToken(String accessToken) {
      this.accessToken = accessToken;
      SharedPreferences.Editor editor = GarvaVoApplication.getSharedPreferences().edit();
      // A null or empty token removes the key instead of storing it, so the next load reads the ""
      // default.
      if (accessToken != null && !accessToken.equals("")) {
         editor.putString("accessToken", this.accessToken);
      } else {
         editor.remove("accessToken");
      }

      editor.apply();
   }

   public String getRefreshToken() {
      return this.refreshToken;
   }

   public Boolean hasRefreshToken() {
      String refreshToken = this.getRefreshToken();
      return refreshToken != null && !refreshToken.equals("") ? true : false;
   }

   public void setRefreshToken(String refreshToken) {
      this.refreshToken = refreshToken;
      SharedPreferences.Editor editor = GarvaVoApplication.getSharedPreferences().edit();
      // Same rule as setAccessToken: null or empty removes the stored key.
      if (refreshToken != null && !refreshToken.equals("")) {
         editor.putString("refreshToken", this.refreshToken);
      } else {
         editor.remove("refreshToken");
      }

      editor.apply();
   }
}
