/*
 * Fixed set of named message priorities, used like an enum: the constructor is private, so only
 * the four constants exist and comparison by identity works.
 */
package com.garvavo.data.model;

public class MessagePriorityModel {

    public static final MessagePriorityModel NORMAL = new MessagePriorityModel("Normal");
    public static final MessagePriorityModel PRIORITY = new MessagePriorityModel("Priority");
    public static final MessagePriorityModel STAT = new MessagePriorityModel("Stat");
    public static final MessagePriorityModel UNKNOWN = new MessagePriorityModel("Unknown");

    /**
     * UNKNOWN is left out, so valueOf(String) can return only NORMAL, PRIORITY or STAT, and null
     * for any other name, including Unknown.
     */
    private static final MessagePriorityModel[] values = {
            NORMAL,
            PRIORITY,
            STAT
    };

    private final String name;

    // Ctors
    private MessagePriorityModel(String name) {
        // NOTE Declared private to prevent instantiation from external code
        this.name = name;
    }

    // Methods
    @Override
    public String toString() {
        return this.name;
    }

    public static MessagePriorityModel valueOf(String name) {
        for (MessagePriorityModel messagePriority : values) {
            if (messagePriority.name.equals(name)) {
                return messagePriority;
            }
        }

        return null;
    }

    /**
     * Maps a numeric priority code: 2 gives NORMAL, 3 PRIORITY, 4 STAT, and any other value, such
     * as 0 or 5, gives UNKNOWN rather than null.
     */
    public static MessagePriorityModel valueOf(int receivedMessagePriority) {

        MessagePriorityModel msgPriority;

        switch (receivedMessagePriority) {

            case 2:

                msgPriority = NORMAL;

                break;

            case 3:

                msgPriority = PRIORITY;

                break;

            case 4:

                msgPriority = STAT;

                break;

            default:
                msgPriority = UNKNOWN;
        }

        return msgPriority;
    }
}
