/*
 * Holds the options a server offers for passing on a delivered message: an escalation slot,
 * recipients for a forward copy, and recipients or on-call slots for a redirect. The JSON
 * constructor fills these, and the Parcel constructor rebuilds them in the order writeToParcel
 * writes them. canEscalate, canForwardCopy and canRedirect derive the available actions from what
 * was filled. The lists are final and created empty, so they are never null even when the JSON
 * lacks them.
 */
package com.garvavo.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

// Model class for Message Re-direct Info object received from server
public class MessageRedirectInfoModel implements Parcelable {

    private final long deliveryID;
    private OnCallSlotModel escalationSlot;
    /**
     * Filled with MessageRecipientModel entries by the JSON constructor; the getters hand out
     * these same lists, so changes made by callers show here.
     */
    private final List<RecipientInterface> forwardRecipients = new ArrayList<>();
    private final List<RecipientInterface> redirectRecipients = new ArrayList<>();
    private final List<OnCallSlotModel> redirectSlots = new ArrayList<>();

    private MessageRedirectInfoModel(Parcel in) {

        deliveryID = in.readLong();

        escalationSlot = in.readParcelable(OnCallSlotModel.class.getClassLoader());

        // Recipients are written with writeList, so each element goes through the generic Parcel
        // value path and needs the class loader given here.
        in.readList(forwardRecipients, RecipientInterface.class.getClassLoader());
        in.readList(redirectRecipients, RecipientInterface.class.getClassLoader());
        // Slots use the typed-list form and must be read with OnCallSlotModel.CREATOR to match
        // writeTypedList.
        in.readTypedList(redirectSlots, OnCallSlotModel.CREATOR);
    }

    public static final Creator<MessageRedirectInfoModel> CREATOR = new Creator<MessageRedirectInfoModel>() {
        @Override
        public MessageRedirectInfoModel createFromParcel(Parcel in) {
            return new MessageRedirectInfoModel(in);
        }

        @Override
        public MessageRedirectInfoModel[] newArray(int size) {
            return new MessageRedirectInfoModel[size];
        }
    };

    public MessageRedirectInfoModel(final JSONObject messageRedirectInfoJSON) {

        // optLong yields 0 when DeliveryID is missing or not numeric.
        deliveryID = messageRedirectInfoJSON.optLong("DeliveryID");

        if (!messageRedirectInfoJSON.isNull("EscalationSlot")) {

            // optJSONObject returns null when the value is not an object, which leaves
            // escalationSlot null and canEscalate false.
            JSONObject onCallSlotJSON = messageRedirectInfoJSON.optJSONObject("EscalationSlot");

            if (onCallSlotJSON != null) {

                escalationSlot = new OnCallSlotModel(onCallSlotJSON);
            }
        }

        // One try covers all three lists: a bad entry, such as a non-object at index 2 of
        // ForwardRecipients, stops parsing there, keeping entries 0 and 1 unsorted and leaving
        // both redirect lists empty.
        try {
            if (messageRedirectInfoJSON.has("ForwardRecipients")) {

                JSONArray forwardRecipientsJSON = messageRedirectInfoJSON.getJSONArray("ForwardRecipients");

                for (int i = 0; i < forwardRecipientsJSON.length(); i++) {

                    forwardRecipients.add(
                            new MessageRecipientModel(
                                    forwardRecipientsJSON.getJSONObject(i)
                            )
                    );
                }

                // Sort list by forward recipient name, a missing name first
                Collections.sort(
                        forwardRecipients,
                        (RecipientInterface messageRecipient1, RecipientInterface messageRecipient2) ->
                                Objects.toString(messageRecipient1.getName(), "").compareTo(Objects.toString(messageRecipient2.getName(), ""))
                );
            }

            if (messageRedirectInfoJSON.has("RedirectRecipients")) {

                JSONArray redirectRecipientsJSON = messageRedirectInfoJSON.getJSONArray("RedirectRecipients");

                for (int i = 0; i < redirectRecipientsJSON.length(); i++) {

                    redirectRecipients.add(
                            new MessageRecipientModel(
                                    redirectRecipientsJSON.getJSONObject(i)
                            )
                    );
                }

                // Sort list by redirect recipient name, a missing name first
                Collections.sort(
                        redirectRecipients,
                        (RecipientInterface messageRecipient1, RecipientInterface messageRecipient2) ->
                                Objects.toString(messageRecipient1.getName(), "").compareTo(Objects.toString(messageRecipient2.getName(), ""))
                );
            }

            // Slots keep the order the server sent; unlike the recipient lists they are not
            // sorted.
            if (messageRedirectInfoJSON.has("RedirectionSlots")) {

                JSONArray onCallSlotsJSON = messageRedirectInfoJSON.getJSONArray("RedirectionSlots");

                for (int i = 0; i < onCallSlotsJSON.length(); i++) {

                    redirectSlots.add(
                            new OnCallSlotModel(
                                    onCallSlotsJSON.getJSONObject(i)
                            )
                    );
                }
            }

        } catch(Exception e) {

            e.printStackTrace();
        }
    }

    public boolean canEscalate() {

        return escalationSlot != null;
    }

    public boolean canForwardCopy() {

        return !forwardRecipients.isEmpty();
    }

    /**
     * Either a recipient or a slot is enough to allow a redirect.
     */
    public boolean canRedirect() {

        return !redirectRecipients.isEmpty() || !redirectSlots.isEmpty();
    }

    public OnCallSlotModel getEscalationSlot() {
        return escalationSlot;
    }

    public List<RecipientInterface> getForwardRecipients() {
        return forwardRecipients;
    }

    public List<RecipientInterface> getRedirectRecipients() {
        return redirectRecipients;
    }

    public List<OnCallSlotModel> getRedirectSlots() {
        return redirectSlots;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {

        // Write order must match the Parcel constructor's read order.
        destination.writeLong(deliveryID);

        destination.writeParcelable(escalationSlot, flags);

        destination.writeList(forwardRecipients);
        destination.writeList(redirectRecipients);
        destination.writeTypedList(redirectSlots);
    }
}
