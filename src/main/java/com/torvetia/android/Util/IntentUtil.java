/*
 * Starts intents that open Wi-Fi settings, share the store link, write an email or open the store
 * page, and builds the intent that opens a chat. startActivity throws ActivityNotFoundException
 * when no app handles an intent, and these methods pass it on to the caller.
 */
package com.torvetia.android.Util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

import com.torvetia.android.Frament.ChatFragment;
import com.torvetia.android.R;

/**
 * Intents that leave the app (settings, sharing, mail, the store page) and the one that opens a
 * chat.
 */
public final class IntentUtil {
    /**
     * The app's package name is appended to this, for both sharing and rating.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=";

    private IntentUtil() {
    }

    public static void openWifiSettings(AppCompatActivity activity) {
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    public static void sharePlaystoreUrl(AppCompatActivity activity) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name) + ": "
                + STORE_PAGE + activity.getPackageName());
        // The chooser asks the user to pick an app each time, under the nav_share title.
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.nav_share)));
    }

    public static void contactUs(AppCompatActivity activity) {
        // A mailto with no address leaves the recipient empty, and ACTION_SENDTO offers only apps
        // that handle mailto.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        mail.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        activity.startActivity(mail);
    }

    public static void rateApp(AppCompatActivity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(STORE_PAGE + activity.getPackageName())));
    }

    /**
     * The caller picks the screen class. The name and session id go in as extras under
     * ChatFragment's keys.
     */
    public static Intent getLaunchActivityIntent(Context context, Class<?> activityClass,
            String otherName, long sessionId) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(ChatFragment.ARG_OTHER_NAME, otherName);
        intent.putExtra(ChatFragment.ARG_SESSION_ID, sessionId);
        return intent;
    }
}
