/*
 * Keeps at most one Bluetooth chat connection for the application, using three threads.
 * AcceptThread waits for an incoming RFCOMM socket and ConnectThread opens one to a chosen device;
 * whichever gets a socket first hands it to connected, which starts a ConnectedThread on it. The
 * state, the threads, and the connected device and user are changed only under the service's lock.
 * When an attempt fails or a live connection ends, the service goes back to listening through
 * start, and a lost connection is announced on the bus as a MyDevice with no device.
 */
package com.torvetia.android.Service;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Handler;
import android.os.Looper;

import com.torvetia.android.Application.OfflineApplication;
import com.torvetia.android.Model.MyDevice;
import com.torvetia.android.Network.ConnectionManager;
import com.torvetia.android.NetworkV2.EchoBase;
import com.torvetia.android.NetworkV2.MyStreamSocket;
import com.torvetia.android.Store.IDatabaseManager;
import com.torvetia.android.Store.OfflineSharedPref;
import com.torvetia.android.Util.Installation;
import com.torvetia.android.Util.Log;
import com.torvetia.db.Message;
import com.torvetia.db.User;
import com.squareup.otto.Bus;

import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

import rx.subjects.PublishSubject;

/**
 * Chat over Bluetooth, one phone at a time: listens for the other phone, or connects to it, over
 * an RFCOMM socket to the app's service UUID. Once connected each side sends its profile (a JSON
 * line with the DNS-SD record's keys), then both speak NetworkV2's wire format through
 * MyStreamSocket, and received messages take ConnectionService's path, as over Wi-Fi Direct.
 */
public class BluetoothConnectionService {
    private static final String TAG = "BluetoothConnection";
    private static final String NAME = "OfflineChat";
    /**
     * Both phones must use this same UUID: the listening side publishes it in its service record,
     * and the connecting side looks it up.
     */
    static final UUID MY_UUID = UUID.fromString("b6a3f0c2-5d1e-4f7a-9c38-2e41d7a5c0f9");

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    /**
     * Replaced whenever getInstance is called with a different Application.
     */
    private static BluetoothConnectionService instance;

    @Inject
    OfflineSharedPref pref;
    @Inject
    Bus bus;
    @Inject
    IDatabaseManager databaseManager;

    private final Application application;
    private final BluetoothAdapter adapter;
    private AcceptThread acceptThread;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    /**
     * Read and written only under the service's lock; getState lists its values.
     */
    private int state = STATE_NONE;
    private BluetoothDevice connectedDevice;
    private User connectedUser;

    private BluetoothConnectionService(Application application) {
        this.application = application;
        ((OfflineApplication) application).getAppComponent().inject(this);
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /** The application's one instance, made and set listening on the first call. */
    public static synchronized BluetoothConnectionService getInstance(Application application) {
        // A call with a different Application builds and starts a fresh service for it.
        if (instance == null || instance.application != application) {
            instance = new BluetoothConnectionService(application);
            instance.start();
        }
        return instance;
    }

    /** 0 none, 1 listening, 2 connecting, 3 connected. */
    public synchronized int getState() {
        return state;
    }

    public synchronized BluetoothDevice getConnectedDevice() {
        return connectedDevice;
    }

    public synchronized User getConnectedUser() {
        return connectedUser;
    }

    /** Drops any connection or attempt and listens for the other phone. */
    public synchronized void start() {
        // Any connection ends first. The state stays NONE until listening is confirmed, and
        // remains NONE on a phone without Bluetooth or when listening fails.
        dropConnection();
        state = STATE_NONE;
        if (adapter == null) {
            return;
        }
        // A running AcceptThread is kept, for instance after a failed connect attempt, so the
        // service record is not opened twice.
        if (acceptThread == null) {
            try {
                acceptThread = new AcceptThread(adapter.listenUsingInsecureRfcommWithServiceRecord(NAME, MY_UUID));
                acceptThread.start();
            } catch (IOException e) {
                Log.e(TAG, "start: cannot listen", e);
                return;
            }
        }
        state = STATE_LISTEN;
    }

    /** Emits 1 on the subject as the attempt begins and 0 if it fails. */
    public synchronized void connect(BluetoothDevice device, boolean secure, PublishSubject<Integer> connectionSubject) {
        // dropConnection leaves the AcceptThread running, so an incoming connection can still win
        // while this attempt is under way.
        dropConnection();
        connectionSubject.onNext(1);
        connectThread = new ConnectThread(device, secure, connectionSubject);
        connectThread.start();
        // The thread's calls to connected and start need this same lock, so they wait until the
        // state is set here.
        state = STATE_CONNECTING;
    }

    /** Marks the message FAILED when there is no connection or it cannot be sent. */
    public void sendMessage(Message message) {
        ConnectedThread thread;
        // Only the reference is read under the lock; the send itself runs outside it, so a slow
        // write does not hold up the synchronized methods.
        synchronized (this) {
            thread = connectedThread;
        }
        // A negative result from the thread's send counts as a failure, the same as having no
        // connection.
        if (thread == null || thread.sendMessage(message) < 0) {
            message.setMessageStatus("FAILED");
            databaseManager.insertOrUpdateMessage(message);
        }
    }

    /** Ends the connection and any attempt at one. */
    private void dropConnection() {
        // Cancelling closes the attempt's socket, which makes a blocked connect throw; the thread
        // then finds it is no longer current and does not restart listening.
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.close();
            connectedThread = null;
        }
        connectedDevice = null;
        connectedUser = null;
    }

    /** Takes the socket that the current accept or connect thread got; others are closed. */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device, Thread from) {
        // A socket from a superseded thread, such as an older ConnectThread after an incoming
        // connection won, is closed so that only one connection exists.
        if (from != connectThread && from != acceptThread) {
            close(socket);
            return;
        }
        connectThread = null;
        // Stopping the AcceptThread closes its server socket, so no second phone can connect while
        // this connection lasts; start opens a new one later.
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
        try {
            connectedThread = new ConnectedThread(socket, device);
        } catch (IOException e) {
            Log.e(TAG, "connected: no streams", e);
            close(socket);
            // Without streams there is no connection, so the service falls back to listening.
            start();
            return;
        }
        connectedDevice = device;
        state = STATE_CONNECTED;
        // Started only after the state and the device are set, so run begins with the connection
        // fully recorded.
        connectedThread.start();
    }

    /**
     * Errors on closing are only logged, and null is allowed for sockets that were never created.
     */
    private static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "close: " + e);
        }
    }

    private class AcceptThread extends Thread {
        private final BluetoothServerSocket serverSocket;

        AcceptThread(BluetoothServerSocket serverSocket) {
            this.serverSocket = serverSocket;
        }

        @Override
        public void run() {
            try {
                // accept blocks until a phone connects or cancel closes the server socket, in
                // which case it throws and the thread ends; each thread accepts at most one
                // socket.
                BluetoothSocket socket = serverSocket.accept();
                connected(socket, socket.getRemoteDevice(), this);
            } catch (IOException e) {
                Log.d(TAG, "AcceptThread ended: " + e);
            }
        }

        void cancel() {
            close(serverSocket);
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private final boolean secure;
        private final PublishSubject<Integer> connectionSubject;
        private volatile BluetoothSocket socket;

        ConnectThread(BluetoothDevice device, boolean secure, PublishSubject<Integer> connectionSubject) {
            this.device = device;
            this.secure = secure;
            this.connectionSubject = connectionSubject;
        }

        @Override
        public void run() {
            try {
                socket = secure ? device.createRfcommSocketToServiceRecord(MY_UUID)
                        : device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
                // Discovery is stopped before connecting because a running scan slows the
                // connection down.
                adapter.cancelDiscovery();
                socket.connect();
            } catch (IOException e) {
                Log.e(TAG, "connect failed: " + e);
                close(socket);
                // Tells the caller the attempt failed, matching the 1 emitted when it began.
                connectionSubject.onNext(0);
                synchronized (BluetoothConnectionService.this) {
                    // Only the current attempt restarts listening; an attempt already replaced by
                    // connect or dropped by start leaves the state to whatever replaced it.
                    if (connectThread == this) {
                        BluetoothConnectionService.this.start();
                    }
                }
                return;
            }
            // connected checks under the lock that this attempt is still the current one.
            connected(socket, device, this);
        }

        void cancel() {
            close(socket);
        }
    }

    private class ConnectedThread extends EchoBase {
        private final BluetoothSocket socket;
        private final BluetoothDevice device;

        ConnectedThread(BluetoothSocket socket, BluetoothDevice device) throws IOException {
            this.socket = socket;
            this.device = device;
            // The Bluetooth socket's streams go through MyStreamSocket's stream constructor, so
            // the line and file format matches that used over a java.net socket; an IOException
            // here is handled by connected.
            myStreamSocket = new MyStreamSocket(socket.getInputStream(), socket.getOutputStream());
            connectionManager = new ConnectionManager(ConnectionService.getInstance());
        }

        @Override
        public void run() {
            try {
                // Each side writes its own profile before reading the other's, so neither blocks
                // waiting for the other to go first.
                JSONObject profile = new JSONObject();
                profile.put("id", Installation.id(application));
                profile.put("username", pref.getString("USER_NAME_KEY"));
                profile.put("aboutme", pref.getString("USER_ABOUT_ME_KEY"));
                myStreamSocket.sendMessage(profile.toString());

                // A missing id makes getString throw and ends the connection; optString turns a
                // missing name or about-me into an empty string.
                JSONObject other = new JSONObject(myStreamSocket.receiveMessage());
                User user = new User(other.getString("id"), other.optString("username"),
                        other.optString("aboutme"), device.getAddress(), WifiP2pDevice.CONNECTED, null);
                synchronized (BluetoothConnectionService.this) {
                    connectedUser = user;
                }
                // Stored before the event is posted, so the user is already in the database by the
                // time the event goes out.
                databaseManager.insertOrReplace(user);
                bus.post(new ConnectionService.OnConnectionInfoAvailable(user));

                sendProfilePhoto();
                // Loops until a read fails, which is how a closed socket or a departed peer ends
                // the thread.
                while (true) {
                    receiveMessage();
                }
            } catch (Exception e) {
                Log.d(TAG, "connection ended: " + e);
            }
            boolean lost;
            synchronized (BluetoothConnectionService.this) {
                // Only a thread that is still current was lost; one closed by start or connect was
                // ended on purpose, so it posts nothing.
                lost = connectedThread == this;
                if (lost) {
                    // start drops this thread's own connection and listens again for the next
                    // phone.
                    BluetoothConnectionService.this.start();
                }
            }
            if (lost) {
                // the views that take it touch themselves, so it goes on the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        bus.post(new MyDevice(null));
                    }
                });
            }
        }

        @Override
        public void close() {
            super.close();
            // Closing the Bluetooth socket also makes a read blocked in run throw, which ends the
            // receive loop.
            BluetoothConnectionService.close(socket);
        }
    }
}
