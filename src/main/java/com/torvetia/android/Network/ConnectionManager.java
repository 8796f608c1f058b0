/*
 * Keeps the socket endpoint for ConnectionService, running either an EchoServer or an EchoClient
 * on one port; starting either role first closes the other. The chosen role and local address are
 * recorded in OfflineApplication. pushOutData reads that role to route an outgoing Message to the
 * client's server or to the server's connected peer. The Echo threads report back through
 * notifyConnectionService, which posts an android.os.Message onto the service's Handler.
 */
package com.torvetia.android.Network;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.torvetia.android.Application.OfflineApplication;
import com.torvetia.android.NetworkV2.EchoClient;
import com.torvetia.android.NetworkV2.EchoServer;
import com.torvetia.android.Service.ConnectionService;
import com.torvetia.android.Util.Log;
import com.torvetia.db.Message;
import com.torvetia.db.User;

public class ConnectionManager {
    /**
     * Shared by both roles: the server binds this port and the client connects to it.
     */
    private static final int SOCKET_PORT = 4547;
    String clientAddr = null;
    String serverAddr = null;
    private EchoServer server;
    private EchoClient client;
    private static final String TAG = "ConnectionManager";
    OfflineApplication application;

    ConnectionService service;

    public ConnectionManager(ConnectionService connectionService) {
        this.service = connectionService;
        application = (OfflineApplication) service.getApplication();
    }

    public Context getContext() {
        // Null when application is null; EchoBase checks for null before saving a received
        // attachment.
        return (application != null) ?application.getApplicationContext(): null;
    }

    /**
     * Returns 0 when a client starts or one is already connected, and -1 when the socket cannot be
     * created. The server is closed first so the device holds only one role.
     */
    public int startClientSelector(String addr) {
        int ret = 0;
        closeServer();

        // if client is already connected return
        if (client != null && client.getHostAddress() != null) {
            Log.d(TAG, "startClientSelector : client already connected to server: " + client.getHostAddress());
            return ret;
        }

        // otherwise start client
        try {
            // EchoClient connects in its constructor, so a failed connect throws here and lands in
            // the catch; the local address is read from the connected socket before the thread
            // starts.
            client = new EchoClient(addr, SOCKET_PORT, this);
            clientAddr = client.getHostAddress();
            application.setMyAddr(clientAddr);
            Log.d(TAG, "startClientSelector : started: clientAddr=" + clientAddr);
            client.start();
            // Set only after start, so a failed connect leaves the previous role flag as it was.
            application.setIsServer(false);

        } catch (Exception e) {
            Log.e(TAG, "startClientSelector : exception: " + e.toString());
            // Clearing client sends the next call down the start path again rather than the
            // already-connected return.
            client = null;
            application.setMyAddr(null);

            ret = -1;
        }
        return ret;
    }

    /**
     * Returns 0 both when a server starts and when an open server with an address already exists,
     * and -1 if anything in the start sequence throws.
     */
    public int startServerSelector(User user) {
        closeClient();
        int ret = 0;

        // server already running, hence return
        if (server != null && server.getHostAddress() != null && server.isClosed() == false) {
            Log.d(TAG, "startServerSelector : server already started: " + server.getHostAddress());

            return ret;
        }

        // otherwise start server
        try {
            // EchoServer keeps one static listening socket, so a later instance reuses the bound
            // socket rather than binding the port again.
            server = new EchoServer(SOCKET_PORT, this, user);
            // Set before the thread starts, so pushOutData already routes to pubDataToAllClients
            // once the server accepts a peer.
            application.setIsServer(true);

            serverAddr = server.getHostAddress();

            application.setMyAddr(serverAddr);
            server.start();
            Log.d(TAG, "startServerSelector : started: " + server.getHostAddress());
        } catch (Exception e) {
            Log.e(TAG, "startServerSelector : exception: " + e.toString());
            ret = -1;
        }

        return ret;
    }

    /**
     * server.close() closes only the peer stream held in EchoBase; the static listening socket
     * stays bound for the next EchoServer.
     */
    public void closeServer() {
        Log.d(TAG, "closeServer socket called");
        if (server != null) {
            try {
                server.interrupt();
                server.close();
            } catch (Exception e) {
                return;
            } finally {
                // The finally block also runs on the early return in the catch, so server and
                // serverAddr are cleared whether or not close threw.
                server = null;
                serverAddr = null;
            }
        }
    }


    public void closeClient() {
        Log.d(TAG, "closeClient socket called");
        if (client != null) {
            try {
                client.interrupt();
                client.close();
            } catch (Exception e) {
                return;
            } finally {
                // Cleared even when close throws, which lets startClientSelector build a new
                // client next time.
                client = null;
                clientAddr = null;
            }
        }
    }

    public int pushOutData(Message msg) {
        // Routes by the role stored in OfflineApplication, not by which field is set. Both paths
        // return -1 when their endpoint is null, otherwise the result of EchoBase.sendMessage.
        return (application.isServer() == false) ? sendDataToServer(msg) : pubDataToAllClients(msg);
    }

    private int sendDataToServer(Message msg) {
        int ret = -1;
        if (client == null) {
            Log.e(TAG, "sendDataToServer: channel not connected ! waiting...");
            // The peer address is only logged; the call still returns -1.
            if(application.getConnectedPeer()!=null && application.getConnectedPeer().deviceAddress!=null) {
                Log.e(TAG, "sendDataToServer: retrying to address " + application.getConnectedPeer().deviceAddress);
            }
        } else {
            ret = client.sendMessage(msg);
        }
        return ret;
    }

    /* sends the message from the server side to the connected client */
    private int pubDataToAllClients(Message msg) {
        int ret = -1;
        Log.d(TAG, "pubDataToAllClients : isServer ? " + application.isServer() + " msg: " + msg);
        if (server != null)
            ret = server.sendMessage(msg);
        else
            Log.d(TAG, "server is null in pubDataToAllClients");

        return ret;
    }

    public void notifyConnectionService(int what, Object obj, Bundle bundleData) {
        // Called from the Echo threads, while the Handler processes the message on its own Looper
        // thread. obj and data are filled only when given; the client's MSG_FINISH_CONNECT, for
        // example, passes neither.
        Handler hdl = service.getHandler();
        android.os.Message msg = hdl.obtainMessage();
        msg.what = what;

        if (obj != null)
            msg.obj = obj;

        if (bundleData != null)
            msg.setData(bundleData);

        hdl.sendMessage(msg);
    }
}
