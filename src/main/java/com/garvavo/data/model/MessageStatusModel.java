/*
 * Fixed set of message states, used like an enum through private construction, with lookups by
 * name and by numeric code.
 */
package com.garvavo.data.model;

public class MessageStatusModel {

    public static final MessageStatusModel CHASED = new MessageStatusModel("Chased");
    public static final MessageStatusModel COMPLETED = new MessageStatusModel("Completed");
    public static final MessageStatusModel LISTED = new MessageStatusModel("Listed");

    private static final MessageStatusModel[] values = {
            CHASED,
            COMPLETED,
            LISTED
    };

    /**
     * The display and lookup name, which is also what toString returns.
     */
    private final String name;

    // Ctors
    private MessageStatusModel(String name) {
        // NOTE Declared private to prevent instantiation from external code
        this.name = name;
    }

    // Methods
    @Override
    public boolean equals (Object messageStatus) {
        return
                this == messageStatus ||
                messageStatus instanceof MessageStatusModel &&
                        name.equals(((MessageStatusModel) messageStatus).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Returns null for any name other than Chased, Completed or Listed; the match is
     * case-sensitive.
     */
    public static MessageStatusModel valueOf(String name) {
        for (MessageStatusModel messageStatus : values) {
            if (messageStatus.name.equals(name)) {
                return messageStatus;
            }
        }

        return null;
    }

    /**
     * Maps a numeric state code: 0 gives CHASED, 1 LISTED, and every other value, such as 2 or -1,
     * gives COMPLETED, so this never returns null.
     */
    public static MessageStatusModel valueOf(int receivedMessageStatus) {

        MessageStatusModel receivedStatus;

        switch (receivedMessageStatus) {

            case 0:
                receivedStatus = CHASED;
                break;

            case 1:
                receivedStatus = LISTED;
                break;

            default:
                receivedStatus = COMPLETED;
        }

        return receivedStatus;
    }
}
