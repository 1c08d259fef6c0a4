/*
 * Contract for a message recipient that can be sent as a Parcel, turned into JSON and identified
 * by id.
 */
package com.garvavo.data.model;

import android.os.Parcelable;

import org.json.JSONObject;

public interface RecipientInterface extends Parcelable
{
    String getName();
    String getLastName();
    long getId();
    JSONObject toJSON();
    void testParcelable();

}
