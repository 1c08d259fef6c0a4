/*
 * Holds one sent message read from a JSON object and carries it between Android components as a
 * Parcelable. The JSON constructor maps keys to fields, turning JSON nulls into null strings, an
 * Account object into an AccountModel, the Priority integer into a MessagePriorityModel and four
 * timestamp strings into threeten date-times. writeToParcel and the private Parcel constructor
 * must write and read the same fields in the same order, with timestamps and priority travelling
 * as strings that are restored by parse and valueOf. Equality and hash code depend on messageID
 * alone.
 */
package com.garvavo.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZonedDateTime;

/**
 * Sent-side MessageInterface: it keeps no status, reports isSentMessage as true, and offers its
 * first send time as the received time.
 */
public class SentMessageModel implements Parcelable, MessageInterface
{
	private AccountModel account;
	/**
	 * The _LCL times are parsed without a zone and the _UTC times with one, so each send time is
	 * held in both forms.
	 */
	private LocalDateTime firstSent_LCL;
	private ZonedDateTime firstSent_UTC;
	private String formattedMessageText;
	private LocalDateTime lastSent_LCL;
	private ZonedDateTime lastSent_UTC;
	private long messageID;
	private String patientName;
	private MessagePriorityModel priority;
	private String recipients;
	private String senderContact;
	private long senderID;
	private String senderName;
	
	private SentMessageModel()
	{
		super();
	}
	
	public SentMessageModel( JSONObject sentMessageJSON )
	{
		super();
		
		// isNull is true both for a missing key and for a JSON null, so either case gives null
		// here rather than the empty string optString would return.
		formattedMessageText = ( sentMessageJSON.isNull( "FormattedMessageText" ) ) ? null : sentMessageJSON.optString( "FormattedMessageText" );
		// optLong gives 0 when MessageID is missing or not numeric, and any two such messages then
		// compare equal.
		messageID = sentMessageJSON.optLong( "MessageID" );
		patientName = ( sentMessageJSON.isNull( "PatientName" ) ) ? null : sentMessageJSON.optString( "PatientName" );
		recipients = ( sentMessageJSON.isNull( "Recipients" ) ) ? null : sentMessageJSON.optString( "Recipients" );
		senderContact = ( sentMessageJSON.isNull( "SenderContact" ) ) ? null : sentMessageJSON.optString( "SenderContact" );
		senderID = sentMessageJSON.optLong( "SenderID" );
		senderName = ( sentMessageJSON.isNull( "SenderName" ) ) ? null : sentMessageJSON.optString( "SenderName" );
		
		if( sentMessageJSON.has( "Account" ) )
		{
			JSONObject accountJSON = sentMessageJSON.optJSONObject( "Account" );
			// An Account value that is present but not an object, such as a JSON null, leaves
			// account null.
			if( accountJSON != null ) account = new AccountModel( accountJSON );
		}
		
		if( sentMessageJSON.has( "Priority" ) )
		{
			// optInt gives 0 for a null or non-numeric Priority, so 0 is what valueOf receives in
			// that case.
			int priorityValue = sentMessageJSON.optInt( "Priority" );
			// Priority stays null when the key is absent, and travels through a parcel as null.
			priority = MessagePriorityModel.valueOf( priorityValue );
		}
		
		// Each timestamp has its own try, so an unparsable value leaves only that timestamp null.
		try
		{
			// A malformed or JSON-null value makes getString or parse throw, and the catch below
			// swallows it.
			if( sentMessageJSON.has( "FirstSent_LCL" ) ) firstSent_LCL = LocalDateTime.parse( sentMessageJSON.getString( "FirstSent_LCL" ) );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		try
		{
			if( sentMessageJSON.has( "FirstSent_UTC" ) ) firstSent_UTC = ZonedDateTime.parse( sentMessageJSON.getString( "FirstSent_UTC" ) );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		try
		{
			if( sentMessageJSON.has( "LastSent_LCL" ) ) lastSent_LCL = LocalDateTime.parse( sentMessageJSON.getString( "LastSent_LCL" ) );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		try
		{
			if( sentMessageJSON.has( "LastSent_UTC" ) ) lastSent_UTC = ZonedDateTime.parse( sentMessageJSON.getString( "LastSent_UTC" ) );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes; moving one read shifts every later field.
	 * The timestamps are parsed only after all reads. Unlike the JSON constructor, a parse failure
	 * here is not caught and escapes createFromParcel.
	 */
	private SentMessageModel( final Parcel source )
	{
		super();
		
		String tmpFirstSent_LCL;
		String tmpFirstSent_UTC;
		String tmpLastSent_LCL;
		String tmpLastSent_UTC;
		
		// The AccountModel class loader lets the nested Parcelable be rebuilt; a null account
		// written out comes back as null.
		account = source.readParcelable( AccountModel.class.getClassLoader() );
		tmpFirstSent_LCL = source.readString();
		tmpFirstSent_UTC = source.readString();
		formattedMessageText = source.readString();
		tmpLastSent_LCL = source.readString();
		tmpLastSent_UTC = source.readString();
		messageID = source.readLong();
		patientName = source.readString();
		// Priority comes back from the string form that writeToParcel produced with toString.
		priority = MessagePriorityModel.valueOf( source.readString() );
		recipients = source.readString();
		senderContact = source.readString();
		senderID = source.readLong();
		senderName = source.readString();
		
		if( tmpFirstSent_LCL != null ) firstSent_LCL = LocalDateTime.parse( tmpFirstSent_LCL );
		if( tmpFirstSent_UTC != null ) firstSent_UTC = ZonedDateTime.parse( tmpFirstSent_UTC );
		if( tmpLastSent_LCL != null ) lastSent_LCL = LocalDateTime.parse( tmpLastSent_LCL );
		if( tmpLastSent_UTC != null ) lastSent_UTC = ZonedDateTime.parse( tmpLastSent_UTC );
	}
	
	/**
	 * Only messageID is compared, so two copies of a message with different text or timestamps are
	 * equal; this matches hashCode.
	 */
	@Override
	public boolean equals( Object sentMessage )
	{
		if( this == sentMessage )
		{
			return true;
		}
		else if( sentMessage instanceof SentMessageModel )
		{
			return this.messageID == ( (SentMessageModel) sentMessage ).messageID;
		}
		
		return false;
	}
	
	@Override
	public AccountModel getAccount()
	{
		return account;
	}
	
	/**
	 * Sent messages keep no status, so this always returns null and setStatus discards its
	 * argument.
	 */
	@Override
	public MessageStatusModel getStatus()
	{
		return null;
	}
	
	@Override
	public void setStatus( MessageStatusModel status )
	{
	
	}
	
	public String getFormattedMessageText()
	{
		return formattedMessageText;
	}
	
	/**
	 * Public identity of the message, taken from messageID through the private getter.
	 */
	public long getId()
	{
		return getMessageId();
	}
	
	private long getMessageId()
	{
		return messageID;
	}
	
	@Override
	public MessagePriorityModel getPriority()
	{
		return priority;
	}
	
	public String getRecipients()
	{
		return recipients;
	}
	
	public String getSenderContact()
	{
		return senderContact;
	}
	
	public String getSenderName()
	{
		return senderName;
	}
	
	/**
	 * The received time of a sent message is its first send time in local form; e.g. FirstSent_LCL
	 * "2020-01-02T03:04:05" is returned as parsed.
	 */
	public LocalDateTime getTimeReceived_LCL()
	{
		return firstSent_LCL;
	}
	
	@Override
	public int hashCode()
	{
		// Long.hashCode folds the high and low 32 bits together, so a messageID of 5 hashes to 5.
		return ( Long.valueOf( messageID ) ).hashCode();
	}
	
	@Override
	public boolean isSentMessage()
	{
		return true;
	}
	
	@Override
	public void testParcelable()
	{
	
	}
	
	/**
	 * Android calls createFromParcel to rebuild an instance through the private Parcel
	 * constructor.
	 */
	public static final Creator<SentMessageModel> CREATOR = new Creator<SentMessageModel>()
	{
		@Override
		public SentMessageModel createFromParcel( final Parcel source )
		{
			return new SentMessageModel( source );
		}
		
		@Override
		public SentMessageModel[] newArray( final int size )
		{
			return new SentMessageModel[size];
		}
	};
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	/**
	 * Null date-times and priority are written as null strings. The toString output of
	 * LocalDateTime and ZonedDateTime is a form their parse methods read back.
	 */
	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		dest.writeParcelable( account, flags );
		dest.writeString( firstSent_LCL != null ? firstSent_LCL.toString() : null );
		dest.writeString( firstSent_UTC != null ? firstSent_UTC.toString() : null );
		dest.writeString( formattedMessageText );
		dest.writeString( lastSent_LCL != null ? lastSent_LCL.toString() : null );
		dest.writeString( lastSent_UTC != null ? lastSent_UTC.toString() : null );
		dest.writeLong( messageID );
		dest.writeString( patientName );
		dest.writeString( priority != null ? priority.toString() : null );
		dest.writeString( recipients );
		dest.writeString( senderContact );
		dest.writeLong( senderID );
		dest.writeString( senderName );
	}
}
