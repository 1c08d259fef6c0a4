/*
 * Represents one message recipient, built from a JSON object or rebuilt from a Parcel, and turned
 * back into JSON by toJSON. The JSON constructor splits the display name into last and first
 * names; those two parts travel in the Parcel but not in the toJSON output. Equality and hashing
 * use only the ID.
 */
package com.garvavo.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

// Model for Message-Recipient, built from JSON
public class MessageRecipientModel implements RecipientInterface, Parcelable {

    private final long ID;
    private final String firstName;
    private final String lastName;
    private final String name;
    private final String type;

    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    private MessageRecipientModel(Parcel in) {
        ID = in.readLong();
        firstName = in.readString();
        lastName = in.readString();
        name = in.readString();
        type = in.readString();
    }

    public static final Parcelable.Creator<MessageRecipientModel> CREATOR = new Parcelable.Creator<MessageRecipientModel>() {
        @Override
        public MessageRecipientModel createFromParcel(Parcel in) {
            return new MessageRecipientModel(in);
        }

        @Override
        public MessageRecipientModel[] newArray(int size) {
            return new MessageRecipientModel[size];
        }
    };

    // Ctors
    public MessageRecipientModel(final JSONObject messageRecipientJSON) {
        // optLong yields 0 when ID is missing or not numeric.
        ID = messageRecipientJSON.optLong("ID");
        // isNull is true for both a missing key and JSON null, so either case leaves the field
        // null instead of an empty or literal string.
        name = messageRecipientJSON.isNull("Name") ? null : messageRecipientJSON.optString("Name");
        type = messageRecipientJSON.isNull("Type") ? null : messageRecipientJSON.optString("Type");

        // Names arrive as "Last, First"
        if (name != null && name.contains(", ")) {

            // Text after a second ", " is dropped, so "A, B, C" yields first name "B"; "A, " yields
            // an empty first name.
            String[] names = name.split(", ", -1);
            firstName = names[1];
            lastName = names[0];

        } else {

            // No ", " separator: "Smith" gives last name Smith and an empty first name, and a null
            // name gives a null last name.
            firstName = "";
            lastName = name;
        }
    }

    @Override
    public boolean equals(Object messageRecipient) {
        return
                this == messageRecipient ||
                messageRecipient instanceof MessageRecipientModel &&
                ID == ((MessageRecipientModel) messageRecipient).ID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public long getId() {
        return ID;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(ID).hashCode();
    }

    /**
     * Writes only ID, Name and Type; the split name parts are left out, and a null name or type
     * leaves its key out of the object.
     */
    @Override
    public JSONObject toJSON() {

        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("ID", ID);

            jsonObject.put("Name", name);
            jsonObject.put("Type", type);

        } catch (JSONException jsone) {

            jsone.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Returns the raw name, which may be null.
     */
    @Override
    public String toString() { return name; }

    @Override
    public void testParcelable() {
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        destination.writeLong(ID);
        destination.writeString(firstName);
        destination.writeString(lastName);
        destination.writeString(name);
        destination.writeString(type);
    }
}
