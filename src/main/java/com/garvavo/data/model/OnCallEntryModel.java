/*
 * Builds one on-call entry from a JSON object: account key and name, slot description and id, and
 * the started, will-end and will-start dates. Values are read once in the constructor, and only
 * getters follow.
 */
package com.garvavo.data.model;

import androidx.annotation.NonNull;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class OnCallEntryModel
{
    private final long accountID;

    private final long accountKey;
    private final String accountName;
    private final String slotDesc;
    private final long slotID;
    private Date started = null;
    private Date willEnd = null;

    private Date willStart = null;

    public OnCallEntryModel(final JSONObject onCallEntryJSON)
    {

        // The pattern is parsed with the device's default locale. parse with a ParsePosition
        // returns null on a mismatch instead of throwing ParseException, and it ignores any text
        // after the part that matched.
        @NonNull final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sss", Locale.getDefault());

        // optLong gives 0 when the key is missing or its value is not a number.
        this.accountID = onCallEntryJSON.optLong("AccountID");
        this.accountKey = onCallEntryJSON.optLong("AccountKey");
        // isNull is true both for an absent key and for a JSON null, so either case stores null
        // here instead of the text "null".
        this.accountName = (onCallEntryJSON.isNull("AccountName") ? null : onCallEntryJSON.optString("AccountName"));
        this.slotDesc = (onCallEntryJSON.isNull("SlotDesc") ? null : onCallEntryJSON.optString("SlotDesc"));
        this.slotID = onCallEntryJSON.optLong("SlotID");
        // An unparsable or null date is left null on its own; the other dates are still read.
        try
        {
            if (onCallEntryJSON.has("Started"))
                this.started = dateFormat.parse(onCallEntryJSON.getString("Started"), new ParsePosition(0));
            if (onCallEntryJSON.has("WillEnd"))
                this.willEnd = dateFormat.parse(onCallEntryJSON.optString("WillEnd"), new ParsePosition(0));
            if (onCallEntryJSON.has("WillStart"))
                this.willStart = dateFormat.parse(onCallEntryJSON.optString("WillStart"), new ParsePosition(0));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public long getAccountKey()
    {
        return this.accountKey;
    }

    public String getAccountName()
    {
        return this.accountName;
    }

    public String getSlotDesc()
    {
        return this.slotDesc;
    }

    public Date getStarted()
    {
        return this.started;
    }

    public Date getWillEnd()
    {
        return this.willEnd;
    }

    public Date getWillStart()
    {
        return this.willStart;
    }

}
