/*
 * Runs the client side of the socket protocol. The constructor connects to the given host and port
 * and rethrows on failure, so a constructed client holds a connected stream. Once started, the
 * thread sends the profile photo, reports MSG_FINISH_CONNECT with no payload and then reads
 * messages until an exception ends the loop.
 */
package com.torvetia.android.NetworkV2;

import com.torvetia.android.Constant.Constants;
import com.torvetia.android.Network.ConnectionManager;
import com.torvetia.android.Util.Log;

import java.io.IOException;
import java.net.InetAddress;

public class EchoClient extends EchoBase {

    private static final String TAG = "EchoClient";
    String hostName;
    int port;

    public EchoClient(String hostName, int port, ConnectionManager connectionManager) throws IOException {
        this.connectionManager = connectionManager;
        this.hostName = hostName;
        this.port = port;

        try {

            // getByName accepts a host name or a literal address, and the connection is opened
            // here, before start().
            myStreamSocket = new MyStreamSocket(InetAddress.getByName(hostName), port);
            Log.i(TAG,"EchoClient created a new socket");
        } catch (IOException e) {
            Log.e(TAG,"EchoClient cannot create socket",e);
            e.printStackTrace();
            throw e;
        }
    }

    public String getHostAddress() {
        // Null only while no socket is set; a failed connect throws from the constructor instead.
        return (myStreamSocket != null) ? ((myStreamSocket.getSocket().getLocalAddress() != null) ? myStreamSocket.getSocket().getLocalAddress().getHostAddress() : null) : null;
    }

    @Override
    public void run() {
        try {
            // sending profile photo upon connection
            sendProfilePhoto();

            // Sent after the photo, so the service hears of the connection only once the photo has
            // been sent or found missing.
            connectionManager.notifyConnectionService(Constants.MSG_FINISH_CONNECT, null, null);

            boolean done = false;
            while (!done) {
                receiveMessage();
            }

        } catch (Exception ex) {
            Log.e(TAG,"start failed", ex);
            ex.printStackTrace();
            // Any read or send error ends the thread and reports MSG_BROKEN_CONN with this client.
            connectionManager.notifyConnectionService(Constants.MSG_BROKEN_CONN, this, null);
        }
    }
}
