/*
 * Models one on-call slot parsed from the server's JSON. It can be turned back into JSON with
 * toJSON, or sent between Android components as a Parcel through writeToParcel and CREATOR.
 * Equality and hashing use only the ID, so copies rebuilt from JSON or from a Parcel match the
 * original in sets and maps.
 */
package com.garvavo.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class OnCallSlotModel implements Parcelable
{

    private final long ID;
    private final String currentOnCall;
    private final String description;
    private final String header;
    private final String name;
    /**
     * Both constructors assign these three fields, so their initial values never survive. A
     * missing JSON key gives 0 and false.
     */
    private Integer currentOnCallEntryTypeID = 5;
    private Boolean isEscalationSlot = false;
    private Boolean isSelfOnCallSlot = false;


    public OnCallSlotModel(final JSONObject onCallSlotJSON)
    {
        this.ID = onCallSlotJSON.optLong("ID");
        this.currentOnCall = (onCallSlotJSON.isNull("CurrentOncall") ? null : onCallSlotJSON.optString("CurrentOncall"));
        this.description = (onCallSlotJSON.isNull("Description") ? null : onCallSlotJSON.optString("Description"));
        this.header = (onCallSlotJSON.isNull("Header") ? null : onCallSlotJSON.optString("Header"));
        this.name = (onCallSlotJSON.isNull("Name") ? null : onCallSlotJSON.optString("Name"));
        this.currentOnCallEntryTypeID = onCallSlotJSON.optInt("CurrentOncallEntryTypeID");
        this.isEscalationSlot = onCallSlotJSON.optBoolean("IsEscalationSlot");
        // The JSON key "SelectRecipient" feeds this flag, and toJSON writes it back under the same
        // key.
        this.isSelfOnCallSlot = onCallSlotJSON.optBoolean("SelectRecipient");
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them; a change to one method
     * needs the same change to the other. Booleans travel as 1 or 0.
     */
    private OnCallSlotModel(Parcel in)
    {
        this.ID = in.readLong();
        this.currentOnCall = in.readString();
        this.description = in.readString();
        this.header = in.readString();
        this.name = in.readString();
        this.currentOnCallEntryTypeID = in.readInt();
        this.isEscalationSlot = in.readInt() == 1;
        this.isSelfOnCallSlot = in.readInt() == 1;
    }

    @Override
    public boolean equals(Object onCallSlot)
    {
        // Two slots with the same ID are equal even if their names or current on-call differ.
        return (this == onCallSlot || ((onCallSlot instanceof OnCallSlotModel) && (this.ID == ((OnCallSlotModel) onCallSlot).getId())));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public long getId()
    {
        return this.ID;
    }

    public String getCurrentOnCall()
    {
        return this.currentOnCall;
    }

    public String getName()
    {
        return this.name;
    }

    @Override
    public int hashCode()
    {
        // Hashes only the ID, matching equals.
        return (Long.valueOf(this.ID).hashCode());
    }

    public boolean isSelfOnCallSlot()
    {
        return this.isSelfOnCallSlot;
    }

    public JSONObject toJSON()
    {
        @NonNull JSONObject onCallSlot = new JSONObject();

        try
        {
            // JSONObject.put with a null value leaves the key out, so null strings are omitted.
            // Reading the result again gives null, because isNull is true for a missing key.
            onCallSlot.put("ID", this.ID);
            onCallSlot.put("Name", this.name);
            onCallSlot.put("Header", this.header);
            onCallSlot.put("Description", this.description);
            onCallSlot.put("CurrentOncallEntryTypeID", this.currentOnCallEntryTypeID);
            onCallSlot.put("SelectRecipient", this.isSelfOnCallSlot);
            onCallSlot.put("CurrentOncall", this.currentOnCall);
            onCallSlot.put("IsEscalationSlot",this.isEscalationSlot);


        } catch (JSONException ex)
        {
            // On an error the stack trace is printed and the object filled so far is returned.
            ex.printStackTrace();
        }

        return (onCallSlot);
    }
    public void testParcelable()
    {
    }
    @Override
    public void writeToParcel(@NonNull Parcel parcel, int flags)
    {
        parcel.writeLong(this.ID);
        parcel.writeString(this.currentOnCall);
        parcel.writeString(this.description);
        parcel.writeString(this.header);
        parcel.writeString(this.name);
        // Unboxing is safe because both constructors assign this field from an int.
        parcel.writeInt(this.currentOnCallEntryTypeID);
        parcel.writeInt(this.isEscalationSlot ? 1 : 0);
        parcel.writeInt(this.isSelfOnCallSlot ? 1 : 0);
    }

    /**
     * Parcelable requires this public static CREATOR so the platform can rebuild slots and arrays
     * of slots from a Parcel.
     */
    public static final Creator<OnCallSlotModel> CREATOR = new Creator<OnCallSlotModel>()
    {
        public OnCallSlotModel createFromParcel(Parcel in)
        {
            return new OnCallSlotModel(in);
        }

        public OnCallSlotModel[] newArray(int size)
        {
            return new OnCallSlotModel[size];
        }
    };
}
