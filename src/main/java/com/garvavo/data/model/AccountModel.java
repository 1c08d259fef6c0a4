/*
 * Account record built from a name, from a JSON object or from a Parcel, and written back to a
 * Parcel. Equality and hash code both use only the ID, so two accounts with the same ID but
 * different names compare equal and hash alike.
 */
package com.garvavo.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class AccountModel implements AccountInterface, Parcelable {
   public static final Parcelable.Creator<AccountModel> CREATOR = new Parcelable.Creator<AccountModel>() {
      public AccountModel createFromParcel(Parcel source) {
         return new AccountModel(source);
      }

      public AccountModel[] newArray(int size) {
         return new AccountModel[size];
      }
   };
   private long ID;
   private String name;
   private String publicKey;
   /**
    * Stays null unless the JSON holds a TimeZone object; a null value goes into and comes out of
    * the Parcel as null.
    */
   private TimeZoneModel timeZone = null;

   public AccountModel() {
   }

   /**
    * Builds an account that carries only a name, with ID 0 and public key "0".
    */
   public AccountModel(String name) {
      this.ID = 0L;
      this.name = name;
      this.publicKey = "0";
      this.timeZone = null;
   }

   @Deprecated
   public AccountModel(final JSONObject accountJSON) {
      // optLong gives 0 when ID is absent or cannot be read as a number.
      this.ID = accountJSON.optLong("ID");
      // isNull is true both for a missing key and for JSON null, so either case leaves the field
      // null rather than holding the text "null".
      this.name = accountJSON.isNull("Name") ? null : accountJSON.optString("Name");
      this.publicKey = accountJSON.isNull("PublicKey") ? null : accountJSON.optString("PublicKey");
      if (accountJSON.has("TimeZone")) {
         JSONObject timeZoneJSON = accountJSON.optJSONObject("TimeZone");
         if (timeZoneJSON != null) {
            this.timeZone = new TimeZoneModel(timeZoneJSON);
         }
      }
   }

   /**
    * Must read in the order writeToParcel writes: ID, name, public key, time zone.
    */
   private AccountModel(Parcel in) {
      this.ID = in.readLong();
      this.name = in.readString();
      this.publicKey = in.readString();
      this.timeZone = in.readParcelable(TimeZoneModel.class.getClassLoader());
   }

   public boolean equals(Object account) {
      if (this == account) {
         return true;
      } else {
         return account instanceof AccountModel ? this.ID == ((AccountModel)account).ID : false;
      }
   }

   public long getId() {
      return this.ID;
   }

   public String getName() {
      return this.name;
   }

   public String getPublicKey() {
      return this.publicKey;
   }

   public int hashCode() {
      return Long.valueOf(this.ID).hashCode();
   }

   /**
    * Always false for this class.
    */
   public Boolean isPending() {
      return false;
   }

   public String toString() {
      return this.name;
   }

   public void writeToParcel(Parcel destination, int flags) {
      destination.writeLong(this.ID);
      destination.writeString(this.name);
      destination.writeString(this.publicKey);
      destination.writeParcelable(this.timeZone, flags);
   }

   public int describeContents() {
      return 0;
   }

   public void testParcelable() {
   }
}
