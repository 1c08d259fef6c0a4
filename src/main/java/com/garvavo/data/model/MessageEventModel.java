/*
 * Message event with an ID, detail, author name and ID, local time and a numeric type; equality
 * and hash code use only the ID.
 */
package com.garvavo.data.model;

import org.threeten.bp.LocalDateTime;

public class MessageEventModel {
   private String detail;
   private String enteredBy;
   private long enteredByID;
   private long ID;
   private LocalDateTime time_LCL;
   private int type;

   public boolean equals(Object messageEvent) {
      if (this == messageEvent) {
         return true;
      } else {
         return messageEvent instanceof MessageEventModel ? this.ID == ((MessageEventModel)messageEvent).ID : false;
      }
   }

   public long getId() {
      return this.ID;
   }

   public String getDetail() {
      return this.detail;
   }

   public String getEnteredBy() {
      return this.enteredBy;
   }

   public long getEnteredById() {
      return this.enteredByID;
   }

   public LocalDateTime getTime_LCL() {
      return this.time_LCL;
   }

   public int getType() {
      return this.type;
   }

   /**
    * Maps type 0, 1 and 2 to fixed labels; any other value, such as 5 or -1, gives "Event".
    */
   public String getTypeString() {
      switch(this.type) {
      case 0:
         return "GarvaVo Event";
      case 1:
         return "Office Event";
      case 2:
         return "Comment";
      default:
         return "Event";
      }
   }

   public int hashCode() {
      return Long.valueOf(this.ID).hashCode();
   }
}
