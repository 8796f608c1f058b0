/*
 * Subscribes to the app's Otto bus and keeps every Message, MyDevice and OnConnectionInfoAvailable
 * it receives in one list, in arrival order. Tests either poll with await or read latest, and both
 * search from the newest entry.
 */
package com.torvetia.android;

import com.torvetia.android.Model.MyDevice;
import com.torvetia.android.Service.ConnectionService;
import com.torvetia.db.Message;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records what the app posts on its bus, from whatever thread. */
public class BusEvents {
    /**
     * Copy-on-write, so bus threads can add entries while the test thread reads. Entries are never
     * removed, so indices stay valid.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onMessage(Message message) {
        events.add(message);
    }

    @Subscribe
    public void onDevice(MyDevice device) {
        events.add(device);
    }

    @Subscribe
    public void onConnection(ConnectionService.OnConnectionInfoAvailable connection) {
        events.add(connection);
    }

    /** The latest event of that type, once one is posted. */
    public <T> T await(Class<T> type) throws Exception {
        Host.until(() -> latest(type) != null);
        T event = latest(type);
        // Host.until can return without the condition holding, hence this check.
        if (event == null) {
            throw new AssertionError("nothing posted of " + type);
        }
        return event;
    }

    /**
     * Returns null when no event of that type has arrived.
     */
    public <T> T latest(Class<T> type) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (type.isInstance(events.get(i))) {
                return type.cast(events.get(i));
            }
        }
        return null;
    }
}
