package com.torvetia.android.NetworkV2;

import com.torvetia.android.Constant.Constants;
import com.torvetia.android.Network.ConnectionManager;
import com.torvetia.android.Util.Log;
import com.torvetia.db.User;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class EchoServer extends EchoBase {

    private static final String TAG = "EchoServer";
    /**
     * Static, so every EchoServer shares one listening socket, and it stays bound after an
     * instance is dropped.
     */
    private static ServerSocket serverSocket;
    int serverPort;
    private final User user;

    private static ServerSocket getInstance() throws IOException {
        if (serverSocket == null)
            serverSocket = new ServerSocket();

        return serverSocket;
    }


    public EchoServer(int port, ConnectionManager connectionManager, User user) {
        this.connectionManager = connectionManager;

        // assign port
        serverPort = port;
        this.user = user;

        // A second instance reuses the already bound socket and skips binding.
        if (serverSocket != null) {
            Log.e(TAG, "Server is already created");
            return;
        }

        try {
            serverSocket = getInstance();

            // Reuse must be set before bind to work, so the port can be bound again soon after a
            // close.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(serverPort));

        } catch (IOException e) {
            Log.e(TAG,"EchoServer failed",e);
            e.printStackTrace();
            // An unbound socket is not kept, so the next instance binds again.
            serverSocket = null;
        }
    }

    public String getHostAddress() {
        return (serverSocket != null) ? ((serverSocket.getInetAddress() != null) ? serverSocket.getInetAddress().getHostAddress() : null) : null;
    }


    @Override
    public void run() {
        try {
            serverSocket.setReuseAddress(true);

            // Serves one peer at a time; when that peer hangs up, its socket is closed and the next
            // peer is accepted, until the server is closed.
            while (!isInterrupted()) {
                Log.d(TAG, "Waiting for a connection.");
                Socket socket = serverSocket.accept();

                myStreamSocket = new MyStreamSocket(socket);

                Log.i(TAG, "connection accepted");

                sendProfilePhoto();

                // MSG_FINISH_CONNECT reports the connection along with the local user, unlike the
                // client, which passes null.
                connectionManager.notifyConnectionService(Constants.MSG_FINISH_CONNECT, user, null);

                boolean done = false;
                while (!done) {
                    try {
                        receiveMessage();
                    } catch (IOException e) {
                        done = true;
                    }
                }
                close();

            }
        } catch (Exception ex) {
            Log.e(TAG, "EchoServer cannot start: " + ex.getMessage(),ex);
            // MSG_BROKEN_CONN reports that the server stopped; the listening socket is left open.
            connectionManager.notifyConnectionService(Constants.MSG_BROKEN_CONN, this, null);
        }
    }
}
