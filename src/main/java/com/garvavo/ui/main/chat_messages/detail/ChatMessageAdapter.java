/*
 * Binds a list of chat messages to rows of a list view, keeping each row's child views in a holder
 * stored in the row's tag so that lookups happen only when a row is first inflated. For each
 * non-null message it compares the sender id with the signed-in profile's id from MyProfileModel.
 * Own messages sit at the end edge with sent styling and no sender name. Other messages sit at the
 * start edge with received styling and a name looked up among the message's participants. Because
 * rows are recycled, both branches overwrite every view property they style, so nothing carries
 * over from the row's previous message.
 */
package com.garvavo.ui.main.chat_messages.detail;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mytelemed.android.R;
import com.garvavo.data.model.ChatMessageModel;
import com.garvavo.data.model.ChatParticipantModel;
import com.garvavo.data.model.MyProfileModel;

import java.util.List;

import org.threeten.bp.format.DateTimeFormatter;

/**
 * <p>An adapter class for the chat message.</p>
 */
public class ChatMessageAdapter extends BaseAdapter {

    /**
     * Stored as given rather than copied, so getCount and getItem always read the caller's current
     * list.
     */
    private final List<ChatMessageModel> chatMessages;
    /**
     * An Activity is needed because getView inflates rows with its layout inflater; it also
     * supplies resources and colours.
     */
    private final Activity context;

    /**
     * <p>Instantiates a new chat message instance.</p>
     *
     * @param context The associated app activity
     * @param chatMessages The chat messages to display
     */
    public ChatMessageAdapter(Activity context, List<ChatMessageModel> chatMessages) {

        this.chatMessages = chatMessages;
        this.context = context;
    }

    @Override
    public int getCount() {

        return chatMessages.size();
    }

    @Override
    public ChatMessageModel getItem(int position) {

        return chatMessages.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Row ids come straight from the message model, so two messages with the same id also
        // share a row id.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ChatMessageModel chatMessage = getItem(position);
        ViewHolder viewHolder;

        // A null convertView means there is no row to recycle; attachToRoot is false because the
        // list view adds the row itself.
        if (convertView == null) {

            convertView = context.getLayoutInflater().inflate(R.layout.adapter_chat_message, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.layoutChatMessage = convertView.findViewById(R.id.layoutChatMessage);
            viewHolder.textViewSender = convertView.findViewById(R.id.textViewSender);
            viewHolder.textViewTimeReceived = convertView.findViewById(R.id.textViewTimeReceived);
            viewHolder.textViewText = convertView.findViewById(R.id.textViewText);

            // The else branch below reads this holder back whenever a row is recycled.
            convertView.setTag(viewHolder);
        }
        else {

            viewHolder = (ViewHolder)convertView.getTag();
        }

        // A null entry is returned without rebinding, so the row's views keep whatever they last
        // showed.
        if (chatMessage != null) {

            List<ChatParticipantModel> chatParticipants = chatMessage.getChatParticipants();

            // These params are edited in place and only take effect when they are set again at the
            // end of the method.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)viewHolder.textViewText.getLayoutParams();

            long id = MyProfileModel.getInstance().getId();
            long senderId = chatMessage.getSenderId();
            // getDimension returns pixels as a float and the cast truncates it, so 40.7 px becomes
            // 40.
            int textViewSpacerPadding = (int)context.getResources().getDimension(R.dimen.chat_message_comment_spacer_padding);

            viewHolder.textViewText.setText(chatMessage.getText());

            // With no send time, the time view is cleared so a recycled row shows no earlier time.
            if (chatMessage.getTimeSent_LCL() != null) {

                // The pattern gives the month without padding, a two-digit day, a four-digit year,
                // a bar, and then 12-hour time with AM or PM.
                viewHolder.textViewTimeReceived.setText(chatMessage.getTimeSent_LCL().format(DateTimeFormatter.ofPattern("M/dd/yyyy | h:mm a")));
            }
            else {

                viewHolder.textViewTimeReceived.setText(null);
            }

            // Own message: the bubble goes to the end edge, spacer padding on the left keeps it
            // off the far side, and the sender name is blanked.
            if (chatMessage.getSenderId() == id) {

                layoutParams.gravity = Gravity.END;

                // Only the left and right padding change; top and bottom are read back so the
                // layout's values survive recycling.
                viewHolder.layoutChatMessage.setPadding(textViewSpacerPadding,
                                                        viewHolder.layoutChatMessage.getPaddingTop(),
                                                        0,
                                                        viewHolder.layoutChatMessage.getPaddingBottom());

                viewHolder.textViewText.setBackgroundResource(R.drawable.background_chat_message_comment_sent);
                viewHolder.textViewText.setTextColor(ContextCompat.getColor(context, R.color.chat_message_comment_sent_text));

                viewHolder.textViewSender.setText(null);
            }
            else {

                // Mirror of the sent case: the bubble goes to the start edge and the spacer
                // padding moves to the right.
                layoutParams.gravity = Gravity.START;

                viewHolder.layoutChatMessage.setPadding(0,
                                                        viewHolder.layoutChatMessage.getPaddingTop(),
                                                        textViewSpacerPadding,
                                                        viewHolder.layoutChatMessage.getPaddingBottom());

                viewHolder.textViewText.setBackgroundResource(R.drawable.background_chat_message_comment_received);
                viewHolder.textViewText.setTextColor(ContextCompat.getColor(context, R.color.chat_message_comment_received_text));


                // When several participants share the sender id, the last match in the list wins.
                // When none match, the name stays empty rather than a recycled row's.
                viewHolder.textViewSender.setText(null);
                if (senderId != id) {

                    if (chatParticipants != null && !chatParticipants.isEmpty()) {

                        for (ChatParticipantModel chatParticipant : chatParticipants) {

                            if (chatParticipant.getId() == senderId) {

                                viewHolder.textViewSender.setText(chatParticipant.getFormattedName());
                            }
                        }
                    }
                }

            }

            // Reapplying the params is what makes the new gravity visible; editing the object
            // alone does not trigger a layout.
            viewHolder.textViewText.setLayoutParams(layoutParams);
        }

        return convertView;
    }

    /**
     * <p>A helper object that holds the views of adapter_chat_message.</p>
     */
    private static class ViewHolder {

        /**
         * Filled once per inflated row and then reused for every message that row shows.
         */
        LinearLayout layoutChatMessage;
        TextView textViewSender;
        TextView textViewTimeReceived;
        TextView textViewText;
    }
}
