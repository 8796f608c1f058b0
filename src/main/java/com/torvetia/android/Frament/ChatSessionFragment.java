/*
 * Shows the Chats page. It keeps a list of chat sessions read from the database and shows one row
 * per session through an inner adapter, which does its own database reads for each row's name,
 * last message and unread count. The list is refilled on resume and whenever the bus delivers a
 * Message, and the fragment is registered on the bus only while its view exists. Tapping a row
 * opens ChatActivity for that session.
 */
package com.torvetia.android.Frament;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvetia.android.Activity.ChatActivity;
import com.torvetia.android.Application.OfflineApplication;
import com.torvetia.android.R;
import com.torvetia.android.Store.IDatabaseManager;
import com.torvetia.android.Util.IntentUtil;
import com.torvetia.db.ChatSession;
import com.torvetia.db.Message;
import com.torvetia.db.User;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The Chats page: one row a conversation, with the other person's name, the last message and the
 * count of messages since the chat was last open. Read again on resume and on each new message.
 */
public class ChatSessionFragment extends Fragment {
    @Inject
    Bus bus;
    @Inject
    IDatabaseManager databaseManager;
    /**
     * The adapter reads this list by position, so readSessions changes its contents in place
     * instead of replacing it.
     */
    private final List<ChatSession> sessions = new ArrayList<>();
    private final SessionAdapter adapter = new SessionAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((OfflineApplication) getActivity().getApplication()).getAppComponent().inject(this);
        // Registered here and unregistered in onDestroyView, so no event reaches the fragment
        // while it has no view.
        bus.register(this);
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_recycler, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        bus.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        readSessions();
    }

    private void readSessions() {
        sessions.clear();
        // Clear followed by addAll replaces the whole list; notifyDataSetChanged must follow, or
        // the RecyclerView keeps showing the old rows.
        sessions.addAll(databaseManager.getChatSessions());
        adapter.notifyDataSetChanged();
    }

    @Subscribe
    public void getNewMessage(Message message) {
        // The bus may post on any thread, so the list and the adapter are touched only on the UI
        // thread; a detached fragment, whose activity is null, skips the refresh.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    readSessions();
                }
            });
        }
    }

    private static class SessionViewHolder extends RecyclerView.ViewHolder {
        final TextView nameTextView;
        final TextView lastMessageTextView;
        final TextView unreadCountTextView;

        SessionViewHolder(View itemView) {
            super(itemView);
            nameTextView = (TextView) itemView.findViewById(R.id.session_name);
            lastMessageTextView = (TextView) itemView.findViewById(R.id.session_last_message);
            unreadCountTextView = (TextView) itemView.findViewById(R.id.session_unread_count);
        }
    }

    private class SessionAdapter extends RecyclerView.Adapter<SessionViewHolder> {
        @Override
        public SessionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SessionViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chat_session, parent, false));
        }

        @Override
        public void onBindViewHolder(SessionViewHolder holder, int position) {
            final ChatSession session = sessions.get(position);
            // For an unknown sender the name stays null, so the row shows no name and ChatActivity
            // also gets a null title.
            User user = databaseManager.getUserById(session.getFromUserId());
            final String name = user != null ? user.getName() : null;
            holder.nameTextView.setText(name);

            Message lastMessage = databaseManager.getLastMessageFromSession(session.getId());
            holder.lastMessageTextView.setText(lastMessage != null ? lastMessage.getMessageText() : null);

            // Counts against the session's last open time, so it reflects what arrived since the
            // chat was last opened; a count of 3 shows "3", and 0 hides the badge.
            long unread = databaseManager.getNumberOfUnreadMessagesFromSession(session.getId(),
                    session.getLastOpenTime());
            holder.unreadCountTextView.setText(String.valueOf(unread));
            holder.unreadCountTextView.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // name and session are final locals captured when the row was bound, so a tap
                    // opens the session the row showed at that moment.
                    startActivity(IntentUtil.getLaunchActivityIntent(getContext(), ChatActivity.class,
                            name, session.getId()));
                }
            });
        }

        @Override
        public int getItemCount() {
            return sessions.size();
        }
    }
}
