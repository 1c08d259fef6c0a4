/*
 * Binds a list of sent messages to list rows, each showing the formatted text, the local receive
 * time, a short recipient summary and a background chosen by priority. The adapter keeps the list
 * reference it was given and reads it on every call.
 */
package com.garvavo.ui.main.sent_messages;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mytelemed.android.R;
import com.garvavo.data.model.MessagePriorityModel;
import com.garvavo.data.model.SentMessageModel;

import java.util.List;

import org.threeten.bp.format.DateTimeFormatter;

public class SentMessageAdapter extends BaseAdapter {
    private final Activity context;
    private final List<SentMessageModel> sentMessages;

    /**
     * Caches a row's child views in the row's tag so findViewById runs only when a row is
     * inflated, not each time it is recycled.
     */
    private static class ViewHolder {
        LinearLayout layoutSentMessage;
        TextView textViewFormattedMessageText;
        TextView textViewName;
        TextView textViewTimeReceived;
    }

    public SentMessageAdapter(Activity context, List<SentMessageModel> sentMessages) {
        this.context = context;
        this.sentMessages = sentMessages;
    }

    @Override
    public int getCount() {
        return sentMessages.size();
    }

    @Override
    public SentMessageModel getItem(int position) {
        return sentMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the model's own id, so a click listener's id argument is the message
        // id.
        return getItem(position).getId();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder;
        SentMessageModel sentMessage = getItem(position);

        if (convertView == null) {
            // Inflating against parent with attachToRoot false gives the row the parent's layout
            // params without adding it to the list.
            convertView = context.getLayoutInflater().inflate(R.layout.adapter_sent_message, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.layoutSentMessage = convertView.findViewById(R.id.layoutSentMessage);
            viewHolder.textViewFormattedMessageText = convertView.findViewById(R.id.textViewFormattedMessageText);
            viewHolder.textViewName = convertView.findViewById(R.id.textViewName);
            viewHolder.textViewTimeReceived = convertView.findViewById(R.id.textViewTimeReceived);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (sentMessage != null) {
            String recipients;
            MessagePriorityModel messagePriority = sentMessage.getPriority();

            viewHolder.textViewFormattedMessageText.setText(sentMessage.getFormattedMessageText());

            // With no local receive time the time text is cleared, so a recycled row does not
            // keep the time it showed before.
            if (sentMessage.getTimeReceived_LCL() != null) {
                // The pattern gives an unpadded month, a two-digit day, a four-digit year and a
                // 12-hour time with an AM/PM marker.
                viewHolder.textViewTimeReceived.setText(sentMessage.getTimeReceived_LCL().format(DateTimeFormatter.ofPattern("M/dd/yyyy h:mm a")));
            } else {
                viewHolder.textViewTimeReceived.setText(null);
            }

            // Recipients arrive as one ';'-separated string; for example "A;B;C" splits into three
            // parts and shows as "A & 2 more...", while "A" alone shows just "A".
            String[] recipientArray = sentMessage.getRecipients().split(";");
            if (recipientArray.length > 0) {
                recipients = recipientArray[0];

                if (recipientArray.length > 1) {
                    recipients += " & " + (recipientArray.length - 1) + " more...";
                }
            } else {
                // Reached when split yields no parts, such as for ";" since Java drops trailing
                // empty strings; an empty string still splits into one empty part and shows
                // nothing.
                recipients = "";
            }

            viewHolder.textViewName.setText(recipients);

            // Priorities outside these three, including null, set no background, so the row keeps
            // whatever background it already had.
            if (messagePriority == MessagePriorityModel.NORMAL) {
                viewHolder.layoutSentMessage.setBackgroundResource(R.drawable.background_message_normal);
            } else if (messagePriority == MessagePriorityModel.PRIORITY) {
                viewHolder.layoutSentMessage.setBackgroundResource(R.drawable.background_message_priority);
            } else if (messagePriority == MessagePriorityModel.STAT) {
                viewHolder.layoutSentMessage.setBackgroundResource(R.drawable.background_message_stat);
            }
        }

        return convertView;
    }
}
