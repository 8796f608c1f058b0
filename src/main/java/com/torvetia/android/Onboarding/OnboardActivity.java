/*
 * Acts as the launcher. After injection it checks for a stored user name: with one, it goes
 * straight to the main screen; without one, it shows a welcome screen whose button leads to
 * sign-up.
 */
package com.torvetia.android.Onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.torvetia.android.Activity.MainActivity;
import com.torvetia.android.Activity.SignUpActivity;
import com.torvetia.android.Application.OfflineApplication;
import com.torvetia.android.R;
import com.torvetia.android.Store.OfflineSharedPref;

import javax.inject.Inject;

/**
 * The launcher: a welcome screen that leads to sign-up on the first start, and straight to the
 * main screen once a name is stored.
 */
public class OnboardActivity extends AppCompatActivity {
    @Inject
    OfflineSharedPref pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((OfflineApplication) getApplication()).getAppComponent().inject(this);

        // Sign-up never stores a blank name, so any stored name means sign-up is done, and null
        // means the first start.
        if (pref.getString("USER_NAME_KEY") != null) {
            startActivity(new Intent(this, MainActivity.class));
            // Finishing and returning before setContentView skips the welcome layout, and Back
            // from the main screen then does not come back here.
            finish();
            return;
        }

        setContentView(R.layout.activity_onboard);
        findViewById(R.id.onboard_start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(OnboardActivity.this, SignUpActivity.class));
                finish();
            }
        });
    }
}
