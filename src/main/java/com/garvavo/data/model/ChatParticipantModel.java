/*
 * Immutable chat participant with an ID, first and last names and two formatted names, built from
 * JSON or from a Parcel. As a recipient its name is its formatted name. Equality and hash code use
 * only the ID, so two entries for the same ID with different names count as equal.
 */
package com.garvavo.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ChatParticipantModel implements RecipientInterface, Parcelable {
   public static final Parcelable.Creator<ChatParticipantModel> CREATOR = new Parcelable.Creator<ChatParticipantModel>() {
      public ChatParticipantModel createFromParcel(Parcel source) {
         return new ChatParticipantModel(source);
      }

      public ChatParticipantModel[] newArray(int size) {
         return new ChatParticipantModel[size];
      }
   };
   private final long ID;
   private final String firstName;
   private final String formattedName;
   private final String formattedNameLNF;
   private final String lastName;

   @Deprecated
   public ChatParticipantModel(final JSONObject chatParticipantJSON) {
      this.ID = chatParticipantJSON.optLong("ID");
      // isNull covers both a missing key and JSON null, so either case leaves the name null; other
      // values are read as text through optString.
      this.firstName = chatParticipantJSON.isNull("FirstName") ? null : chatParticipantJSON.optString("FirstName");
      this.formattedName = chatParticipantJSON.isNull("FormattedName") ? null : chatParticipantJSON.optString("FormattedName");
      this.formattedNameLNF = chatParticipantJSON.isNull("FormattedNameLNF") ? null : chatParticipantJSON.optString("FormattedNameLNF");
      this.lastName = chatParticipantJSON.isNull("LastName") ? null : chatParticipantJSON.optString("LastName");
   }

   /**
    * Reads fields in the same order writeToParcel writes them: ID, first name, formatted name,
    * last-name-first name, last name.
    */
   private ChatParticipantModel(Parcel in) {
      this.ID = in.readLong();
      this.firstName = in.readString();
      this.formattedName = in.readString();
      this.formattedNameLNF = in.readString();
      this.lastName = in.readString();
   }

   public boolean equals(Object chatParticipant) {
      if (this == chatParticipant) {
         return true;
      } else {
         return chatParticipant instanceof ChatParticipantModel ? this.ID == ((ChatParticipantModel)chatParticipant).ID : false;
      }
   }

   public long getId() {
      return this.ID;
   }

   public String getFormattedName() {
      return this.formattedName;
   }

   /**
    * ChatMessageModel sorts its participants by this value.
    */
   public String getFormattedNameLNF() {
      return this.formattedNameLNF;
   }

   public String getLastName() {
      return this.lastName;
   }

   /**
    * Returns the formatted name, not the first or last name.
    */
   public String getName() {
      return this.formattedName;
   }

   public int hashCode() {
      return Long.valueOf(this.ID).hashCode();
   }

   public JSONObject toJSON() {
      return new JSONObject();
   }

   public void writeToParcel(Parcel destination, int flags) {
      destination.writeLong(this.ID);
      destination.writeString(this.firstName);
      destination.writeString(this.formattedName);
      destination.writeString(this.formattedNameLNF);
      destination.writeString(this.lastName);
   }

   public int describeContents() {
      return 0;
   }

   public void testParcelable() {
   }
}
