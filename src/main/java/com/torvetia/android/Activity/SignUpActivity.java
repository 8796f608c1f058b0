/*
 * Runs the sign-up screen: on a tap it trims the name and the about-me, refuses a blank name with
 * an error on the field, stores both in the preferences, and moves on to the main screen.
 */
package com.torvetia.android.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.torvetia.android.Application.OfflineApplication;
import com.torvetia.android.R;
import com.torvetia.android.Store.OfflineSharedPref;

import javax.inject.Inject;

/**
 * Takes the name and about-me that other phones see. A blank name is refused, since the name's
 * first letter stands for the user.
 */
public class SignUpActivity extends AppCompatActivity {
    @Inject
    OfflineSharedPref pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((OfflineApplication) getApplication()).getAppComponent().inject(this);
        setContentView(R.layout.activity_sign_up);

        final EditText nameEditText = (EditText) findViewById(R.id.sign_up_name);
        final EditText aboutMeEditText = (EditText) findViewById(R.id.sign_up_about_me);
        findViewById(R.id.sign_up_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because the text is trimmed first, a name made only of spaces counts as empty
                // and is refused.
                String name = nameEditText.getText().toString().trim();
                if (name.isEmpty()) {
                    nameEditText.setError(getString(R.string.sign_up_name_error));
                    return;
                }
                // OnboardActivity checks this same key to skip sign-up, and the Bluetooth service
                // reads it and the about-me key for the profile it sends.
                pref.setString("USER_NAME_KEY", name);
                pref.setString("USER_ABOUT_ME_KEY", aboutMeEditText.getText().toString().trim());
                startActivity(new Intent(SignUpActivity.this, MainActivity.class));
                // Finishing takes sign-up off the back stack, so Back from the main screen does
                // not return here.
                finish();
            }
        });
    }
}
