/*
 * Opens one conversation: it takes the other person's name and the session id from the launching
 * intent, titles the screen with the name, and hosts a ChatFragment built from both.
 */
package com.torvetia.android.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.torvetia.android.Frament.ChatFragment;
import com.torvetia.android.R;

/**
 * One conversation, titled with the other person's name.
 */
public class ChatActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        String otherName = getIntent().getStringExtra(ChatFragment.ARG_OTHER_NAME);
        // When the extra is missing, the session id falls back to 0.
        long sessionId = getIntent().getLongExtra(ChatFragment.ARG_SESSION_ID, 0);
        setTitle(otherName);
        // After a recreation the fragment manager restores the earlier fragment itself, so adding
        // one here as well would stack a second fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.chat_container, ChatFragment.newInstance(otherName, sessionId))
                    .commit();
        }
    }
}
