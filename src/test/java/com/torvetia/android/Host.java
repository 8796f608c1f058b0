package com.torvetia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvetia.android.NetworkV2.EchoServer;
import com.torvetia.android.Service.ConnectionService;
import com.torvetia.android.Store.OfflineSharedPref;
import com.torvetia.device.MediaStoreStandIn;
import com.torvetia.device.ShadowBluetoothRadio;
import com.torvetia.device.ShadowP2pRadio;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Android's part, done in Robolectric for the app that Robolectric made from the manifest: it
 * creates and starts the service the app asks for, launches the activities the app starts, and
 * tells what a screen shows.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ConnectionService> service;
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();

    public Host() {
        // Registered in the constructor so that any media-store query or insert from the app
        // reaches MediaStoreStandIn, even the first one made while the service or an activity is
        // being created.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /** Creates ConnectionService on its first start, then hands it each start the app asked for. */
    public void deliverServiceStarts() {
        Intent intent;
        // Each call takes the next queued start. The loop checks the queue again after every
        // start, so starts queued during onStartCommand are delivered too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                // Only the first start creates the service. Later starts reuse the same instance,
                // as they would for a service that is already running.
                service = Robolectric.buildService(ConnectionService.class, intent).create();
            }
            // Every start is delivered with flags 0 and start id 1.
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Launches the activity on top of the current one, which stops, unless it is finishing. */
    public Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // A finishing top activity is not paused or stopped here. It stays out of `stopped`, so
        // stop() pauses and stops it later.
        if (!activities.isEmpty() && !top().get().isFinishing()) {
            // Recorded so that stop() and back() know this controller is already stopped and don't
            // stop it twice.
            stopped.add(top().pause().stop());
        }
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        activities.add(controller);
        idle();
        return controller.get();
    }

    /** The back key: the top activity ends and the one under it comes back. */
    public Activity back() {
        // Needs at least two activities: with only one left, top() on the next line throws
        // IndexOutOfBoundsException.
        activities.remove(activities.size() - 1).pause().stop().destroy();
        // After restart and resume it is running again, so it leaves `stopped` and stop() pauses
        // it before destroying it.
        stopped.remove(top().restart().resume());
        idle();
        return top().get();
    }

    private ActivityController<? extends Activity> top() {
        return activities.get(activities.size() - 1);
    }

    public Activity launchLauncher() throws ClassNotFoundException {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Launches in turn the app's own activities that were started; returns the last one. */
    public Activity follow(Activity current) throws ClassNotFoundException {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // Intents with no component (implicit ones) are dropped, because launch needs a class
            // name. If nothing was started, `current` comes back unchanged.
            if (next.getComponent() != null) {
                current = launch(next);
            }
        }
        return current;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the UI thread, with the clock, until the app's other threads have made the condition
     * true (5 s at most).
     */
    public static void until(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each wait, so a condition that is already true costs
        // nothing. 500 turns of 10 ms give the 5 s limit. On timeout this returns without failing,
        // so the caller must assert.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Runs whatever was posted during the last turn.
        idle();
    }

    /** The app's preferences, as OfflineApplication's component hands them out. */
    public OfflineSharedPref pref() {
        // Each call wraps the same stored file in a new wrapper, so values set through one wrapper
        // are seen through the next.
        return new OfflineSharedPref(app.getSharedPreferences("offline_pref", Context.MODE_PRIVATE));
    }

    /** The texts of the views that are shown, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown() is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) {
            return texts;
        }
        // Empty texts are left out. Buttons and edit fields count, since they are TextViews.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Draws the view to target/NAME.png; this needs Robolectric's native graphics. */
    public static File screenshot(View view, String name) throws IOException {
        // createBitmap throws if either size is 0, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Relative to the working directory. If "target" does not exist, FileOutputStream throws;
        // an existing file is overwritten.
        File file = new File("target", name + ".png");
        OutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /**
     * Ends what the app left running, so that the next run in this process starts clean: as in a
     * new process, no listening socket is left in EchoServer's static field.
     */
    public void stop() throws Exception {
        // Controllers are destroyed in launch order. Any that are still resumed are paused and
        // stopped first, so each one goes through the full lifecycle.
        for (ActivityController<? extends Activity> controller : activities) {
            if (!stopped.contains(controller)) {
                controller.pause().stop();
            }
            controller.destroy();
        }
        if (service != null) {
            service.destroy();
        }
        // These radios keep static state that would otherwise carry over into the next test in
        // this process.
        ShadowP2pRadio.reset();
        ShadowBluetoothRadio.reset();
        // Read by name through reflection, so renaming the field makes this throw
        // NoSuchFieldException.
        Field listening = EchoServer.class.getDeclaredField("serverSocket");
        listening.setAccessible(true);
        if (listening.get(null) != null) {
            ((ServerSocket) listening.get(null)).close();
            listening.set(null, null);
        }
    }
}
