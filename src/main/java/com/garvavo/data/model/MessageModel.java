/*
 * Carries one received message between Android components by flattening it into a Parcel and
 * rebuilding it. The Parcel constructor must read the fields in exactly the order writeToParcel
 * writes them, so a field added to one needs the same slot in the other. Priority and status cross
 * the Parcel as their name strings and come back through their valueOf(String) lookups. The two
 * timestamps cross as ISO text or null. Identity, for equals, hashCode and getId alike, rests only
 * on the delivery ID, and status is the only field with a setter.
 */
package com.garvavo.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZonedDateTime;

// Model for a received message, parcelable for passing between components
public class MessageModel implements MessageInterface, Parcelable {

    private AccountModel account;
    private String formattedMessageText;
    private long messageDeliveryID;
    private long messageID;
    private String patientName;
    private MessagePriorityModel priority;
    private String senderContact;
    private long senderID;
    private String senderName;
    /**
     * Gson annotation: the JSON key State, not status, fills this field.
     */
    @SerializedName("State")
    private MessageStatusModel status;
    private LocalDateTime timeReceived_LCL;
    private ZonedDateTime timeReceived_UTC;

    private MessageModel() {
        // NOTE Declared private to prevent instantiation from external code
    }

    /**
     * Read order here mirrors writeToParcel field for field; a mismatch would shift every later
     * value.
     */
    private MessageModel(Parcel in) {
        account = in.readParcelable(AccountModel.class.getClassLoader());
        formattedMessageText = in.readString();
        messageDeliveryID = in.readLong();
        messageID = in.readLong();
        patientName = in.readString();
        priority = MessagePriorityModel.valueOf(in.readString());
        senderContact = in.readString();
        senderID = in.readLong();
        senderName = in.readString();
        status = MessageStatusModel.valueOf(in.readString());

        // A null string marks a timestamp that was null when written; the field is then left null
        // rather than parsed.
        String localTimeReceived = in.readString();
        String utcTimeReceived = in.readString();

        if (localTimeReceived != null)
            timeReceived_LCL = LocalDateTime.parse(localTimeReceived);

        if (utcTimeReceived != null)
            timeReceived_UTC = ZonedDateTime.parse(utcTimeReceived);
    }

    public static final Parcelable.Creator<MessageModel> CREATOR = new Parcelable.Creator<MessageModel>() {
        @Override
        public MessageModel createFromParcel(Parcel in) {
            return new MessageModel(in);
        }

        @Override
        public MessageModel[] newArray(int size) {
            return new MessageModel[size];
        }
    };

    /**
     * Two messages are equal when their delivery IDs match, whatever their other fields; hashCode
     * hashes the same ID, so the pair stays consistent in hash-based collections.
     */
    @Override
    public boolean equals (Object message) {
        return
                this == message ||
                message instanceof MessageModel &&
                messageDeliveryID == ((MessageModel) message).messageDeliveryID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public AccountModel getAccount() {
        return account;
    }

    @Override
    public String getFormattedMessageText() {
        return formattedMessageText;
    }

    /**
     * The public ID is the delivery ID, not messageID.
     */
    @Override
    public long getId() {
        return getMessageDeliveryId();
    }

    private long getMessageDeliveryId() {
        return messageDeliveryID;
    }

    @Override
    public MessagePriorityModel getPriority() {
        return priority;
    }

    @Override
    public String getRecipients() {
        // NOTE Not needed for received messages
        return null;
    }

    @Override
    public String getSenderContact() {
        return senderContact;
    }

    @Override
    public String getSenderName() {
        return senderName;
    }

    @Override
    public MessageStatusModel getStatus() {
        return status;
    }

    @Override
    public void setStatus(MessageStatusModel status) {
        this.status = status;
    }

    @Override
    public LocalDateTime getTimeReceived_LCL() {
        return timeReceived_LCL;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(messageDeliveryID).hashCode();
    }

    @Override
    public boolean isSentMessage() {
        return false; // NOTE This class is only for received, not sent messages
    }

    @Override
    public void testParcelable() {
    }

    /**
     * The account is nested as its own Parcelable; priority and status must be non-null here since
     * toString is called on them.
     */
    @Override
    public void writeToParcel(Parcel destination, int flags) {
        destination.writeParcelable(account, flags);
        destination.writeString(formattedMessageText);
        destination.writeLong(messageDeliveryID);
        destination.writeLong(messageID);
        destination.writeString(patientName);
        destination.writeString(priority.toString());
        destination.writeString(senderContact);
        destination.writeLong(senderID);
        destination.writeString(senderName);
        destination.writeString(status.toString());
        // Null timestamps are written as null strings, which the Parcel constructor turns back
        // into null fields.
        destination.writeString(timeReceived_LCL != null ? timeReceived_LCL.toString() : null);
        destination.writeString(timeReceived_UTC != null ? timeReceived_UTC.toString() : null);
    }
}
