package com.torvetia.android;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The other phone ("Bob"), played by a test over the app's wire: lines of text, and files as their
 * length then their bytes. Over Bluetooth it holds Robolectric's socket; over Wi-Fi Direct a plain
 * socket on loopback to the app's server port.
 */
public class OtherPhone {
    public static final String ID = "bob-id";
    public static final String PROFILE = "{\"id\":\"" + ID + "\",\"username\":\"Bob\",\"aboutme\":\"Pixel fan\"}";

    private final DataInputStream fromApp;
    private final DataOutputStream toApp;

    private OtherPhone(InputStream fromApp, OutputStream toApp) {
        this.fromApp = new DataInputStream(fromApp);
        this.toApp = new DataOutputStream(toApp);
    }

    public static OtherPhone overBluetooth(BluetoothSocket socket) {
        // The streams are crossed: the sink holds what the app wrote (Bob reads it), and the
        // feeder supplies what the app reads (Bob writes it).
        return new OtherPhone(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
    }

    public static OtherPhone overWifi() throws IOException {
        // 4547 must be the app's server port. If nothing is listening there yet, this throws
        // ConnectException.
        Socket socket = new Socket("127.0.0.1", 4547);
        return new OtherPhone(socket.getInputStream(), socket.getOutputStream());
    }

    public String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads one byte at a time up to '\n' and decodes at the end, so multibyte characters
        // survive. A '\r' would be kept in the line.
        for (int b = fromApp.read(); b != '\n'; b = fromApp.read()) {
            if (b < 0) {
                throw new IOException("the app closed the stream");
            }
            line.write(b);
        }
        return line.toString("UTF-8");
    }

    public byte[] readFile() throws IOException {
        // The length is an 8-byte big-endian long, as writeLong sends it; for example, 20000
        // arrives as 00 00 00 00 00 00 4E 20.
        byte[] bytes = new byte[(int) fromApp.readLong()];
        fromApp.readFully(bytes);
        return bytes;
    }

    public void send(String... lines) throws IOException {
        for (String line : lines) {
            // Every line gets its own '\n', so a line must not contain one.
            toApp.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
        toApp.flush();
    }

    public void sendFile(byte[] bytes) throws IOException {
        toApp.writeLong(bytes.length);
        toApp.write(bytes);
        toApp.flush();
    }

    /** A chat message from Bob as the app's JSON line. */
    public static String message(String text, String uri) {
        // Text and uri are inserted without escaping, so neither may hold a quote or backslash if
        // the JSON is to stay valid.
        return "{\"senderId\":\"" + ID + "\",\"sender\":\"Bob\",\"message\":\"" + text + "\",\"timestamp\":"
                + System.currentTimeMillis() + (uri != null ? ",\"uri\":\"" + uri + "\"" : "") + "}";
    }

    /** Bluetooth's first exchange: reads the app's profile line and answers with Bob's. */
    public String exchangeProfiles() throws IOException {
        // The app speaks first, so Bob reads its profile before sending his own.
        String appProfile = readLine();
        send(PROFILE);
        return appProfile;
    }

    public void close() throws IOException {
        toApp.close();
        fromApp.close();
    }
}
