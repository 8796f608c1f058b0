/*
 * Implements the text-and-file protocol that EchoClient and EchoServer share over a
 * MyStreamSocket. Each transfer is a command line, then one JSON Message line, then, for
 * attachments and profile photos, the file bytes. The receiver answers with a text line that the
 * peer's receiveMessage only logs. receiveMessage saves any file under a name resolved by
 * MediaUtil, points the message URI at the local copy and reports it through
 * ConnectionManager.notifyConnectionService. Sends and acknowledgments lock the instance so their
 * lines do not interleave; subclasses must set myStreamSocket and connectionManager first.
 */
package com.torvetia.android.NetworkV2;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.torvetia.android.Constant.Constants;
import com.torvetia.android.Network.ConnectionManager;
import com.torvetia.android.Util.Installation;
import com.torvetia.android.Util.Log;
import com.torvetia.android.Util.MediaUtil;
import com.torvetia.android.Util.MessageJSONHelper;
import com.torvetia.db.Message;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/* common socket messaging logic shared by client and server */
public abstract class EchoBase extends Thread {

    private static final String TAG = "EchoBase";

    /**
     * Bundle key under which the JSON text of a received Message goes to the service.
     */
    private static final String DATA = "DATA";
    /**
     * Separates URI segments; the last segment of the sender's URI names the local file, e.g.
     * ".../images/a.jpg" gives "a.jpg".
     */
    private static final String DELIMS = "/";

    /**
     * Command lines, matched against the received line after trimming.
     */
    private static final String SEND_MESSAGE = "SEND_MESSAGE";
    private static final String SEND_PROFILE_PHOTO = "SEND_PROFILE_PHOTO";

    protected MyStreamSocket myStreamSocket;
    protected ConnectionManager connectionManager;

    /**
     * Blocks on one line; an IOException propagates to the run loops, which treat it as a lost
     * connection.
     */
    protected void receiveMessage() throws IOException {
        String message = myStreamSocket.receiveMessage();

        Log.d(TAG, "message received: " + message);

        if (message.trim().equals(SEND_MESSAGE)) {
            String jsonMessage = myStreamSocket.receiveMessage();

            Bundle bundle = new Bundle();

            // The raw JSON is stored first, so a message without attachment, or one whose file
            // could not be saved, is still reported.
            bundle.putString(DATA, jsonMessage);

            Message myMessage = MessageJSONHelper.parseMessage(jsonMessage);

            if (myMessage.getUri() != null && !myMessage.getUri().isEmpty()) {
                String[] tokens = myMessage.getUri().split(DELIMS);
                String fileName = tokens[tokens.length - 1];

                Context context = connectionManager.getContext();
                if(context !=null) {
                    Uri uri = MediaUtil.onActivityResultForCamera(fileName, context);

                    File file = new File(uri.getPath());
                    // Must be the next read, since the file bytes follow the JSON line directly on
                    // the stream.
                    myStreamSocket.receiveFile(file);

                    // Under the lock that sendMessage holds, so this line never lands inside a
                    // message that another thread is writing.
                    synchronized (this) {
                        myStreamSocket.sendMessage("File received " + file.length() + " bytes");
                    }

                    // Replacing the URI makes the reported JSON point at this device's copy rather
                    // than the sender's path.
                    myMessage.setUri(Uri.fromFile(file).toString());

                    bundle.putString(DATA, MessageJSONHelper.getAsJSONObject(myMessage).toString());
                }else{
                    Log.e(TAG,"context is null, so cannot create a output file");
                }
            }

            // MSG_PULLIN_DATA reports a chat message; the bundle carries the JSON, with the local
            // file URI when a file was saved.
            connectionManager.notifyConnectionService(Constants.MSG_PULLIN_DATA, this, bundle);


        } else if (message.trim().equals(SEND_PROFILE_PHOTO)) {
            Log.d(TAG, "receiveMessage: SEND_PROFILE_PHOTO");

            String jsonMessage = myStreamSocket.receiveMessage();

            Message myMessage = MessageJSONHelper.parseMessage(jsonMessage);
            // getName keeps only the last path component, e.g. a user id "ab/cd" gives
            // "cd_profile.jpg".
            String imageName = new File(myMessage.getUserId() + "_profile.jpg").getName();

            Uri uri = MediaUtil.onActivityResultForCamera(imageName, connectionManager.getContext());
            File file = new File(uri.getPath());

            myStreamSocket.receiveFile(file);

            synchronized (this) {
                myStreamSocket.sendMessage("Profile file received " + file.length() + " bytes");
            }

            myMessage.setUri(Uri.fromFile(file).toString());

            Bundle bundle = new Bundle();
            bundle.putString(DATA, MessageJSONHelper.getAsJSONObject(myMessage).toString());

            // MSG_PULLIN_PROFILE_DATA reports a received profile photo for that user id.
            connectionManager.notifyConnectionService(Constants.MSG_PULLIN_PROFILE_DATA, this, bundle);

        } else {
            Log.d(TAG, "msg received = " + message.trim());
        }
    }

    /**
     * Returns -1 with no socket or on IOException, 0 for a text-only message, and otherwise the
     * result of MyStreamSocket.sendFile. Synchronized so the command, JSON and file of one message
     * stay together while the reader thread writes acknowledgments.
     */
    public synchronized int sendMessage(Message msg) {

        int result = -1;
        if (myStreamSocket == null) {
            Log.e(TAG, "sendMessage: MyStreamSocket is null, so can't send any message");
            return result;
        }

        try {
            // Goes first because receiveMessage reads it to decide how to parse what follows.
            myStreamSocket.sendMessage(SEND_MESSAGE);

            // message
            JSONObject chatMessageInJson = MessageJSONHelper.getAsJSONObject(msg);
            myStreamSocket.sendMessage(chatMessageInJson.toString());

            // send file
            if (msg.getUri() != null && !msg.getUri().isEmpty()) {
                Uri messageUri = Uri.parse(msg.getUri());
                File file = new File(messageUri.getPath());
                // The compressed copy is what travels, while the JSON keeps the original URI; the
                // receiver uses only its last segment as the file name.
                file = MediaUtil.compressFile(file, connectionManager.getContext());

                result = myStreamSocket.sendFile(file);
            } else {
                // just sending message without attachment
                result = 0;
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Called by both endpoints right after connecting. Returns 0 without sending when
     * profile_photo.jpg does not exist, and -1 with no socket or on IOException. Otherwise it
     * sends the command, a Message carrying this installation's id as user id and the compressed
     * file; the receiver names the saved photo after that id.
     */
    public synchronized int sendProfilePhoto() {

        int result = -1;
        if (myStreamSocket == null) {
            Log.e(TAG, "sendProfilePhoto: MyStreamSocket is null, so can't send any message");
            return result;
        }

        try {
            Uri uri = MediaUtil.onActivityResultForCamera("profile_photo.jpg",
                    connectionManager.getContext());

            File file = new File(uri.getPath());
            if (file.exists()) {
                Log.d(TAG, "sendProfilePhoto: sending profile photo now...");
                myStreamSocket.sendMessage(SEND_PROFILE_PHOTO);

                // send message outline
                String userId = Installation.id(connectionManager.getContext().getApplicationContext());

                Message msg = new Message(0L);
                msg.setUserId(userId);

                JSONObject userInfoInJson = MessageJSONHelper.getAsJSONObject(msg);

                myStreamSocket.sendMessage(userInfoInJson.toString());

                file = MediaUtil.compressFile(file, connectionManager.getContext());
                result = myStreamSocket.sendFile(file);
            } else {
                // no profile photo to send
                result = 0;
            }
        } catch (IOException ex) {
            Log.e(TAG,"sendProfilePhoto failed", ex);
            ex.printStackTrace();
            Log.e(TAG, "sendProfilePhoto: returning -1");
        }

        return result;
    }

    public void close() {
        if (myStreamSocket != null) {
            try {
                myStreamSocket.close();
                Log.d(TAG,"closing socket");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only before a socket is assigned, since close does not clear myStreamSocket.
     */
    public boolean isClosed() {
        return myStreamSocket == null;
    }
}
