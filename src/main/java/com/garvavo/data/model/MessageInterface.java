/*
 * Contract for a parcelable message giving its account, sender, recipients as one string,
 * priority, local receive time and a status that can be set.
 */
package com.garvavo.data.model;

import android.os.Parcelable;

import org.threeten.bp.LocalDateTime;

public interface MessageInterface extends Parcelable {
   AccountModel getAccount();

   String getFormattedMessageText();

   long getId();

   MessagePriorityModel getPriority();

   String getRecipients();

   String getSenderContact();

   String getSenderName();

   MessageStatusModel getStatus();

   LocalDateTime getTimeReceived_LCL();

   boolean isSentMessage();

   void setStatus(MessageStatusModel status);

   void testParcelable();
}
