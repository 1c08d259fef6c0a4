/*
 * Feeds a ListView with the events of one message, using one of two row layouts and reusing rows
 * through a ViewHolder kept in each view's tag. submitList replaces the whole list and redraws it.
 * Entries of type 2 are comments and appear as chat bubbles. A comment is aligned and coloured by
 * whether its author id equals the id of the current MyProfileModel. Every other type uses the
 * plain event row.
 */
package com.garvavo.ui.main.messages.detail;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mytelemed.android.R;
import com.garvavo.data.model.MessageEventModel;
import com.garvavo.data.model.MyProfileModel;

import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.format.DateTimeFormatter;

public class MessageEventAdapter extends BaseAdapter {

    /**
     * An Activity, not a plain Context, because getView takes its layout inflater from it; it also
     * supplies resources and colours.
     */
    private final Activity context;
    /**
     * Owned by the adapter; submitList copies entries into it, so later changes to the caller's
     * list are not shown.
     */
    private final List<MessageEventModel> messageEvents = new ArrayList<>();

    public MessageEventAdapter(Activity context) {
        super();
        this.context = context;
    }

    @Override
    public int getCount() {
        return messageEvents.size();
    }

    @Override
    public MessageEventModel getItem(int position) {
        return messageEvents.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public int getViewTypeCount() {
        // Two view types make the ListView hand back only a convertView that was inflated from the
        // same layout as the row it will show.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Assign 0 for event.  Assign 1 for comment.
        return getItem(position).getType() != 2 ? 0 : 1;
    }

    /**
     * Caches the findViewById results for one row; a field whose id the inflated layout lacks is
     * left null.
     */
    private static class ViewHolder {
        LinearLayout layoutMessageComment;
        TextView textViewDetail;
        TextView textViewEnteredBy;
        TextView textViewTimeReceived;
        TextView textViewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final MessageEventModel messageEvent = getItem(position);
        // A recycled view already has its holder in the tag and the right layout for its type, so
        // inflating happens only for new rows.
        if (convertView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            holder = new ViewHolder();
            convertView = getItemViewType(position) == 0 ?
                    inflater.inflate(R.layout.adapter_message_event, parent, false) :
                    inflater.inflate(R.layout.adapter_message_comment, parent, false);
            holder.layoutMessageComment = convertView.findViewById(R.id.layoutMessageComment);
            holder.textViewDetail = convertView.findViewById(R.id.textViewDetail);
            holder.textViewEnteredBy = convertView.findViewById(R.id.textViewEnteredBy);
            holder.textViewTimeReceived = convertView.findViewById(R.id.textViewTimeReceived);
            holder.textViewType = convertView.findViewById(R.id.textViewType);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (messageEvent != null) {
            holder.textViewDetail.setText(messageEvent.getDetail());
            holder.textViewType.setText(messageEvent.getTypeString());
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("M/dd/yyyy h:mm a");
            // The event time is formatted without a null check, so every event must carry one.
            holder.textViewTimeReceived.setText(messageEvent.getTime_LCL().format(dateTimeFormatter));

            // Each comment branch sets padding, background, text colour and the author text, so a
            // reused row never keeps the look of the comment it showed before.
            if (messageEvent.getType() == 2) {
                LinearLayout.LayoutParams textViewDetailParams =
                        (LinearLayout.LayoutParams) holder.textViewDetail.getLayoutParams();
                // getDimension returns pixels as a float; the cast drops the fraction.
                int sideMargin =
                        (int) context.getResources().getDimension(R.dimen.chat_message_comment_spacer_padding);
                if (messageEvent.getEnteredById() == MyProfileModel.getInstance().getId()) {
                    // Sent comment
                    textViewDetailParams.gravity = Gravity.END;
                    // The same params object goes to both the time view and the detail view, so
                    // both share the END gravity; own comments get left padding only, which pushes
                    // the bubble to the right.
                    holder.textViewTimeReceived.setLayoutParams(textViewDetailParams);
                    holder.layoutMessageComment.setPadding(sideMargin,
                            holder.layoutMessageComment.getPaddingTop(),
                            0,
                            holder.layoutMessageComment.getPaddingBottom());
                    holder.textViewDetail.setBackgroundResource(
                            R.drawable.background_chat_message_comment_sent);
                    holder.textViewDetail.setTextColor(ContextCompat.getColor(context,
                            R.color.chat_message_comment_sent_text));
                    holder.textViewEnteredBy.setText(null);
                }
                else {
                    // Received comment
                    textViewDetailParams.gravity = Gravity.START;
                    holder.textViewTimeReceived.setLayoutParams(textViewDetailParams);
                    // Comments from others mirror this: START gravity, right padding only, and the
                    // author's name shown above.
                    holder.layoutMessageComment.setPadding(0,
                            holder.layoutMessageComment.getPaddingTop(),
                            sideMargin,
                            holder.layoutMessageComment.getPaddingBottom());
                    holder.textViewDetail.setBackgroundResource(
                            R.drawable.background_chat_message_comment_received);
                    holder.textViewDetail.setTextColor(ContextCompat.getColor(context,
                            R.color.chat_message_comment_received_text));
                    holder.textViewEnteredBy.setText(messageEvent.getEnteredBy());
                }
                // Reset the layout params
                holder.textViewDetail.setLayoutParams(textViewDetailParams);
            }
        }

        return convertView;
    }

    /**
     * Replaces the whole list and does not merge with it; passing null makes addAll throw after
     * the old entries have already been cleared.
     */
    public void submitList(List<MessageEventModel> messageEvents) {
        this.messageEvents.clear();
        this.messageEvents.addAll(messageEvents);
        notifyDataSetChanged();
    }

}
