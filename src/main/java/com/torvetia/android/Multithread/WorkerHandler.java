package com.torvetia.android.Multithread;

import android.os.HandlerThread;

/**
 * A background thread with its own looper, started as soon as it is made.
 */
public class WorkerHandler extends HandlerThread {
    public WorkerHandler(String name) {
        super(name);
        // Started here, so getLooper() works right after construction.
        start();
    }
}
