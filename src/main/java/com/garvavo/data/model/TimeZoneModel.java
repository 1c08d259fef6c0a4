/*
 * Holds a time zone description and an integer offset read from JSON, and passes both through a
 * parcel, description first and offset second.
 */
package com.garvavo.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import org.json.JSONObject;

public class TimeZoneModel implements Parcelable
{
	private String description;
	private int offset;
	
	public TimeZoneModel()
	{
		super();
	}
	
	public TimeZoneModel( JSONObject timeZoneJSON )
	{
		super();
		
		description = ( timeZoneJSON.isNull( "Description" ) ) ? null : timeZoneJSON.optString( "Description" );
		// A null or missing Offset becomes 0, and optInt also gives 0 for a non-numeric value.
		offset = ( timeZoneJSON.isNull( "Offset" ) ) ? 0 : timeZoneJSON.optInt( "Offset" );
	}
	
	/**
	 * Reads in the same order writeToParcel writes: the description string, then the offset int.
	 */
	private TimeZoneModel( final Parcel source )
	{
		description = source.readString();
		offset = source.readInt();
	}
	
	public int getOffset()
	{
		return offset;
	}
	
	@Override
	public String toString()
	{
		// Builds text shaped like the source JSON, e.g. {"Description":"X", "Offset":60}, with the
		// description inserted as is.
		return String.format( Locale.getDefault(), "{\"Description\":\"%s\", \"Offset\":%d}", description, offset );
	}
	
	public static final Parcelable.Creator<TimeZoneModel> CREATOR = new Parcelable.Creator<TimeZoneModel>()
	{
		@Override
		public TimeZoneModel createFromParcel( final Parcel source )
		{
			return new TimeZoneModel( source );
		}
		
		@Override
		public TimeZoneModel[] newArray( final int size )
		{
			return new TimeZoneModel[size];
		}
	};
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		dest.writeString( description );
		dest.writeInt( offset );
	}
	
}
