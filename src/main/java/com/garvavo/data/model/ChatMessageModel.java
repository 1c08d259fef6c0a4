/*
 * Chat message holding its sender ID, text, sent time in local and UTC form, an unopened flag and
 * its participants, built directly, from JSON or from a Parcel. The public and JSON constructors
 * sort participants by last-name-first name, and equalsParticipants compares the participant set
 * by sorted ID. Equality and hash code use only the ID. Parcel reading and writing share one fixed
 * field order, with timestamps carried as their ISO-8601 text.
 */
package com.garvavo.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZonedDateTime;

public class ChatMessageModel implements Parcelable {
   public static final Parcelable.Creator<ChatMessageModel> CREATOR = new Parcelable.Creator<ChatMessageModel>() {
      public ChatMessageModel createFromParcel(Parcel source) {
         return new ChatMessageModel(source);
      }

      public ChatMessageModel[] newArray(int size) {
         return new ChatMessageModel[size];
      }
   };
   /**
    * The annotation maps the JSON key Participants to this field for Gson. The initializer gives
    * the Parcel and JSON constructors an empty list to fill.
    */
   @SerializedName("Participants")
   private List<ChatParticipantModel> chatParticipants = new ArrayList<>();
   private long ID;
   private long senderID;
   private String text;
   private LocalDateTime timeSent_LCL;
   private ZonedDateTime timeSent_UTC;
   private boolean unopened;

   private ChatMessageModel() {
   }

   /**
    * Sorts the list passed in, in place, by the last-name-first formatted name. A participant with
    * a null formattedNameLNF sorts first.
    */
   public ChatMessageModel(long ID, List<ChatParticipantModel> chatParticipants, long senderID, String text, LocalDateTime timeSent_LCL, ZonedDateTime timeSent_UTC, boolean unopened) {
      this.ID = ID;
      this.chatParticipants = chatParticipants;
      this.senderID = senderID;
      this.text = text;
      this.timeSent_LCL = timeSent_LCL;
      this.timeSent_UTC = timeSent_UTC;
      this.unopened = unopened;
      // Participants with equal names keep their given order, since Collections.sort is stable.
      Collections.sort(chatParticipants, (p1, p2) -> {
         return Objects.toString(p1.getFormattedNameLNF(), "").compareTo(Objects.toString(p2.getFormattedNameLNF(), ""));
      });
   }

   /**
    * Reads fields in the exact order writeToParcel writes them; changing one side without the
    * other shifts every later field.
    */
   private ChatMessageModel(Parcel in) {
      this.ID = in.readLong();
      // Fills the list created by the field initializer, which runs before this body.
      in.readTypedList(this.chatParticipants, ChatParticipantModel.CREATOR);
      this.senderID = in.readLong();
      this.text = in.readString();
      String timeSent_LCLString = in.readString();
      String timeSent_UTCString = in.readString();
      // 1 means unopened; any other value reads as false.
      this.unopened = in.readInt() == 1;
      if (timeSent_LCLString != null) {
         this.timeSent_LCL = LocalDateTime.parse(timeSent_LCLString);
      }

      if (timeSent_UTCString != null) {
         this.timeSent_UTC = ZonedDateTime.parse(timeSent_UTCString);
      }

   }

   @Deprecated
   public ChatMessageModel(final JSONObject chatMessageJSON) {
      // A missing ID or SenderID gives 0, and a missing Unopened gives false.
      this.ID = chatMessageJSON.optLong("ID");
      this.senderID = chatMessageJSON.optLong("SenderID");
      this.text = chatMessageJSON.isNull("Text") ? null : chatMessageJSON.optString("Text");
      this.unopened = chatMessageJSON.optBoolean("Unopened");

      // A parse failure is printed and skipped; each timestamp and the participants are read in
      // their own try, so one failure leaves only that field unset.
      try {
         if (chatMessageJSON.has("TimeSent_LCL")) {
            this.timeSent_LCL = LocalDateTime.parse(chatMessageJSON.getString("TimeSent_LCL"));
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      try {
         if (chatMessageJSON.has("TimeSent_UTC")) {
            this.timeSent_UTC = ZonedDateTime.parse(chatMessageJSON.getString("TimeSent_UTC"));
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // If one participant fails to parse, those added before it stay and the sort below is
      // skipped, leaving them in JSON order.
      try {
         if (chatMessageJSON.has("Participants")) {
            JSONArray chatParticipantsJSON = chatMessageJSON.getJSONArray("Participants");

            for(int i = 0; i < chatParticipantsJSON.length(); ++i) {
               this.chatParticipants.add(new ChatParticipantModel(chatParticipantsJSON.getJSONObject(i)));
            }

            Collections.sort(this.chatParticipants, (p1, p2) -> {
               return Objects.toString(p1.getFormattedNameLNF(), "").compareTo(Objects.toString(p2.getFormattedNameLNF(), ""));
            });
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public boolean equals(Object chatMessage) {
      if (this == chatMessage) {
         return true;
      } else {
         return chatMessage instanceof ChatMessageModel ? this.ID == ((ChatMessageModel)chatMessage).ID : false;
      }
   }

   /**
    * Sorts this message's IDs ascending and compares them element by element with the given array,
    * so the caller must pass its IDs sorted ascending too; for participants 7 and 3 the local
    * array is [3, 7], which matches [3, 7] but not [7, 3].
    */
   public boolean equalsParticipants(long[] otherChatParticipantIds) {
      long[] chatParticipantIds = this.getChatParticipantIds();
      Arrays.sort(chatParticipantIds);
      return Arrays.equals(otherChatParticipantIds, chatParticipantIds);
   }

   public long getId() {
      return this.ID;
   }

   /**
    * IDs come out in the list's name order, not in ID order.
    */
   private long[] getChatParticipantIds() {
      long[] chatParticipantIds = new long[this.chatParticipants.size()];

      for(int i = 0; i < this.chatParticipants.size(); ++i) {
         chatParticipantIds[i] = this.chatParticipants.get(i).getId();
      }

      return chatParticipantIds;
   }

   public List<ChatParticipantModel> getChatParticipants() {
      // A null list gives a fresh empty list on each call, so adding to it changes nothing in the
      // message.
      return this.chatParticipants == null ? new ArrayList<>() : this.chatParticipants;
   }

   public long getSenderId() {
      return this.senderID;
   }

   public String getText() {
      return this.text;
   }

   public LocalDateTime getTimeSent_LCL() {
      return this.timeSent_LCL;
   }

   public int hashCode() {
      return Long.valueOf(this.ID).hashCode();
   }

   public boolean isUnopened() {
      return this.unopened;
   }

   public void writeToParcel(Parcel destination, int flags) {
      destination.writeLong(this.ID);
      // Each participant is written by its own writeToParcel and read back through
      // ChatParticipantModel.CREATOR.
      destination.writeTypedList(this.chatParticipants);
      destination.writeLong(this.senderID);
      destination.writeString(this.text);
      // Missing timestamps are written as null; the Parcel constructor skips them.
      destination.writeString(this.timeSent_LCL == null ? null : this.timeSent_LCL.toString());
      destination.writeString(this.timeSent_UTC == null ? null : this.timeSent_UTC.toString());
      // Stored as 1 or 0 for the Parcel constructor to read back.
      destination.writeInt(this.unopened ? 1 : 0);
   }

   public int describeContents() {
      return 0;
   }

   public void testParcelable() {
   }
}
