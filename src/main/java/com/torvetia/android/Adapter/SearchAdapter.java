/*
 * Shows a RecyclerView list of User contacts and lets each row start a chat or a connection,
 * depending on the contact's Wi-Fi P2P status code. onBindViewHolder fills a ViewHolder from the
 * User at that position, loads a round profile image found through the database manager, and maps
 * the status to the button's label, enabled state and click action. A click on a connected contact
 * opens ChatActivity for the stored chat session. Available, failed or invited contacts go to the
 * SearchEventHandler, which must be set through setEventHandler before such a click. clear and
 * both add methods edit the held list in place and do not notify the RecyclerView.
 */
package com.torvetia.android.Adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvetia.android.Activity.ChatActivity;
import com.torvetia.android.Frament.SearchEventHandler;
import com.torvetia.android.R;
import com.torvetia.android.Service.ConnectionService;
import com.torvetia.android.Store.IDatabaseManager;
import com.torvetia.android.Util.CircularImageView;
import com.torvetia.android.Util.Installation;
import com.torvetia.android.Util.Log;
import com.torvetia.android.View.CircleTransformation;
import com.torvetia.db.ChatSession;
import com.torvetia.db.User;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {

    /**
     * Looks up the row's child views once per inflated item_contact layout, so binding does no
     * findViewById lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView userImageView;
        public TextView nameTextView;
        public TextView aboutMeTextView;
        public ImageView statusImageView;
        public TextView statusTextView;
        public Button messageButton;

        public ViewHolder(View itemView) {
            super(itemView);

            userImageView = (ImageView) itemView.findViewById(R.id.user_image_view);
            nameTextView = (TextView) itemView.findViewById(R.id.contact_name);
            aboutMeTextView = (TextView) itemView.findViewById(R.id.about_me);
            statusImageView = (ImageView)itemView.findViewById(R.id.status_image);
            statusTextView = (TextView)itemView.findViewById(R.id.status);
            messageButton = (Button) itemView.findViewById(R.id.message_button);
        }
    }

    // Store a member variable for the contacts
    private List<User> contacts;
    /**
     * Stays null until setEventHandler is called; only the message button's click listener reads
     * it.
     */
    private SearchEventHandler eventHandler;

    private IDatabaseManager databaseManager;
    private Context context;

    // Pass in the contact list into the constructor
    public SearchAdapter(List<User> contacts, Context context, IDatabaseManager databaseManager) {
        // The list is kept by reference, not copied, so clear and add also change the caller's
        // list, and getContacts hands back this same object.
        this.contacts = contacts;
        this.databaseManager = databaseManager;
        this.context = context;
    }

    // Usually involves inflating a layout from XML and returning the holder
    @Override
    public SearchAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View contactView = inflater.inflate(R.layout.item_contact, parent, false);

        // Return a new holder instance
        SearchAdapter.ViewHolder viewHolder = new SearchAdapter.ViewHolder(contactView);
        return viewHolder;
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(final SearchAdapter.ViewHolder holder, int position) {
        // The position indexes the held list directly, so the list must still have the size the
        // RecyclerView was last told about.
        final User contact = contacts.get(position);

        TextView nameTextView = holder.nameTextView;
        nameTextView.setText(contact.getName());

        TextView aboutMeTextView = holder.aboutMeTextView;
        aboutMeTextView.setText(contact.getAboutMe());

        TextView statusTextView = holder.statusTextView;
        statusTextView.setText(ConnectionService.getDeviceStatus(contact.getStatus()));

        ImageView statusImageView = holder.statusImageView;
        statusImageView.setBackgroundResource(ConnectionService.getDeviceStatusResourceId(contact.getStatus()));


        ImageView userImageView = holder.userImageView;
        // The initial-letter drawable goes in first as a placeholder. It stays when there is no
        // stored user, no URI, or no file at the URI's path.
        if (contact.getName() != null) {
            userImageView.setImageDrawable(CircularImageView.getDrawable(contact.getName().substring(0, 1)));
        }
        // The image URI comes from the database record found by the contact's user id, not from
        // the contact object bound to this row.
        User user = databaseManager.getUserById(contact.getUserId());
        if (user != null && user.getUri() != null) {
            File file = new File(Uri.parse(user.getUri()).getPath());
            // Picasso loads only when a local file exists at the URI path. It scales the image
            // into 120 by 120, centred inside, and crops it to a circle. NO_CACHE keeps it out of
            // the memory cache, so a file replaced at the same URI is read again.
            if(file.exists()) {
                Picasso.with(context)
                        .load(user.getUri())
                        .resize(120, 120)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .centerInside()
                        .transform(new CircleTransformation())
                        .into(userImageView);
            }
        }
        Button messageButton = holder.messageButton;
        // The listener captures this contact object and reads its status at click time. A User
        // swapped in by add(User) takes effect only once the row is bound again.
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // UNAVAILABLE and unknown codes fall through with no action; the button is
                // also disabled for UNAVAILABLE.
                switch(contact.getStatus()) {
                    case WifiP2pDevice.CONNECTED: {
                        Log.d("SearchAdapter", "already connected, so just open chat activity");
                        openChatActivity(contact);
                        break;
                    }
                    case WifiP2pDevice.AVAILABLE: {
                        Log.d("SearchAdapter", "available, so trigger connecting");
                        eventHandler.connect(contact);
                        break;
                    }
                    case WifiP2pDevice.FAILED: {
                        eventHandler.connect(contact);
                        break;
                    }
                    case WifiP2pDevice.INVITED: {
                        eventHandler.connect(contact);
                        break;
                    }
                }
            }
        });
        // The label and enabled state are set after the listener is attached, so an UNAVAILABLE
        // contact's button still ends up disabled.
        updateButtonStatus(contact, messageButton);
    }

    /**
     * Looks up the chat session whose from id is the contact's user id and whose to id is this
     * installation's id. If there is none, the click does nothing.
     */
    private void openChatActivity(User contact) {
        ChatSession session = databaseManager.getChatSessionByFromAndToId(contact.getUserId(), Installation.id(context));
        if (session != null) {
            openChatActivity(contact.getName(), session.getId());
        }
    }

    /**
     * ChatActivity gets the other party's name and the session id through these two extras.
     */
    private void openChatActivity(String senderName, Long chatSessionId) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("ARG_OTHER_NAME", senderName);
        intent.putExtra("ARG_SESSION_ID", chatSessionId);
        context.startActivity(intent);
    }

    /**
     * CONNECTED shows the message label. AVAILABLE and INVITED both show connect, FAILED shows
     * retry, and UNAVAILABLE shows unavailable and disables the button. Any other code leaves the
     * button as it was.
     */
    private void updateButtonStatus(User contact, Button messageButton) {
        switch(contact.getStatus()) {
            case WifiP2pDevice.CONNECTED: {
                messageButton.setText(R.string.message_button);
                messageButton.setEnabled(true);
                break;
            }
            case WifiP2pDevice.INVITED: {
                messageButton.setText(R.string.connect_button);
                messageButton.setEnabled(true);
                break;
            }
            case WifiP2pDevice.FAILED: {
                messageButton.setText(R.string.retry_button);
                messageButton.setEnabled(true);
                break;
            }
            case WifiP2pDevice.AVAILABLE: {
                messageButton.setText(R.string.connect_button);
                messageButton.setEnabled(true);
                break;
            }
            case WifiP2pDevice.UNAVAILABLE: {
                messageButton.setText(R.string.unavailable_button);
                messageButton.setEnabled(false);
                break;
            }
        }
    }

    // Returns the total count of items in the list
    @Override
    public int getItemCount() {
        return contacts.size();
    }

    // Clean all elements of the recycler
    public void clear() {
        // Empties the held list without notifying the RecyclerView; the caller must call a notify
        // method afterwards.
        contacts.clear();
    }

    // Replace all items with the given list
    public void add(List<User> list) {
        // Passing the adapter's own list, as returned by getContacts, leaves it empty, because
        // clear empties that same object before addAll copies from it.
        contacts.clear();
        contacts.addAll(list);
    }

    // Replace an entry with the same user id or address, otherwise append
    public void add(User user) {
        // Only the first entry whose user id or address matches is replaced, and the search stops
        // there. Example: with [A(id 1, address x), B(id 2, address y)], adding C(id 3, address y)
        // replaces B at index 1, while adding D(id 4, address z) appends at index 2.
        for(int i=0; i<contacts.size(); i++) {
            User contact = contacts.get(i);
            if (contact.getUserId().equals(user.getUserId()) || contact.getAddress().equals(user.getAddress())) {
                contacts.set(i, user);
                return;
            }
        }
        contacts.add(user);
    }

    /**
     * Returns the live list, so changes made through it change the rows the adapter shows.
     */
    public List<User> getContacts() {
        return contacts;
    }

    public void setEventHandler(SearchEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }
}
