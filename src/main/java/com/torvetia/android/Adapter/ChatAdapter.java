/*
 * Binds a list of chat messages to rows. Each row is placed right or left and coloured by whether
 * the message type is "SELF", shows its text and its picture only when they are present, and shows
 * its time in the device's time format. The list is the caller's own, held by reference; add
 * appends to it without notifying, so the caller must call a notify method afterward.
 */
package com.torvetia.android.Adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvetia.android.R;
import com.torvetia.db.Message;
import com.torvetia.db.User;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.List;

/**
 * One row a message: this user's ("SELF") on the right in the primary colour, the other's on the
 * left in grey, each with its text, its picture when it has one, and its time.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {

    /**
     * Finds the row's views once, when the row is created, so that binding does no lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout bubble;
        final TextView textView;
        final ImageView imageView;
        final TextView timeTextView;

        ViewHolder(View itemView) {
            super(itemView);
            bubble = (LinearLayout) itemView.findViewById(R.id.message_bubble);
            textView = (TextView) itemView.findViewById(R.id.message_text);
            imageView = (ImageView) itemView.findViewById(R.id.message_image);
            timeTextView = (TextView) itemView.findViewById(R.id.message_time);
        }
    }

    private final List<Message> messages;
    private final Context context;

    /** The other user is the session's; the rows tell the two sides apart by each message's type. */
    public ChatAdapter(List<Message> messages, User otherUser, Context context) {
        this.messages = messages;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_message, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Message message = messages.get(position);
        boolean self = "SELF".equals(message.getUserType());
        ((LinearLayout) holder.itemView).setGravity(self ? Gravity.END : Gravity.START);
        holder.bubble.setBackgroundColor(ContextCompat.getColor(context, self ? R.color.colorPrimary : R.color.iron));
        holder.textView.setTextColor(ContextCompat.getColor(context, self ? R.color.white : R.color.black));

        String text = message.getMessageText();
        holder.textView.setText(text);
        // A message with only a picture has no text, and hiding the view keeps an empty line out
        // of the bubble.
        holder.textView.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);

        if (message.getUri() != null && !message.getUri().isEmpty()) {
            holder.imageView.setVisibility(View.VISIBLE);
            // centerInside within a 320 by 320 box keeps the aspect ratio, so a 1280 by 640
            // picture comes out 320 by 160.
            Picasso.with(context).load(message.getUri()).resize(320, 320).centerInside().into(holder.imageView);
        } else {
            // A recycled row keeps the visibility set for its previous message, so a row without a
            // picture must hide the view explicitly.
            holder.imageView.setVisibility(View.GONE);
        }
        // getMessageTime is read as milliseconds since the epoch, which is what Date takes.
        holder.timeTextView.setText(DateFormat.getTimeFormat(context).format(new Date(message.getMessageTime())));
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public void add(Message message) {
        messages.add(message);
    }
}
