package com.torvetia.android;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does, in Robolectric: the real OfflineApplication is made, the
 * ConnectionService it asks for is created and started, then the manifest's launcher activity is
 * launched and followed. Prints the activity reached and its visible texts, and draws the screen
 * to target/start.png. Not a test (no assertions); run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        // Without this, the ConnectionService the application asks for would only be requested,
        // never created or started.
        host.deliverServiceStarts();
        // follow moves through every activity the launcher starts and stops at the last one.
        Activity activity = host.follow(host.launchLauncher());
        View screen = activity.getWindow().getDecorView();
        System.out.println("Activity reached: " + activity.getClass().getName());
        for (String text : Host.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        System.out.println("Screen drawn to " + Host.screenshot(screen, "start"));
    }
}
