package com.torvetia.android.NetworkV2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * One peer's stream: a message is one line of UTF-8 text, and a file is its length (8 bytes) then
 * its bytes. Lines and files share the input stream, so reads take exactly what they need and
 * nothing is read ahead.
 */
public class MyStreamSocket {
    private final Socket socket;
    private final DataInputStream input;
    private final DataOutputStream output;

    /**
     * Connects in the constructor, blocking until the connection is made or fails.
     */
    public MyStreamSocket(InetAddress host, int port) throws IOException {
        this(new Socket(host, port));
    }

    public MyStreamSocket(Socket socket) throws IOException {
        this(socket, socket.getInputStream(), socket.getOutputStream());
    }

    /** Over the streams of a connection that is not a java.net socket, such as Bluetooth's. */
    public MyStreamSocket(InputStream input, OutputStream output) {
        this(null, input, output);
    }

    private MyStreamSocket(Socket socket, InputStream input, OutputStream output) {
        this.socket = socket;
        this.input = new DataInputStream(input);
        this.output = new DataOutputStream(output);
    }

    public Socket getSocket() {
        return socket;
    }

    public void sendMessage(String message) throws IOException {
        // The message must not contain '\n', or the peer reads it as two messages.
        output.write((message + "\n").getBytes(StandardCharsets.UTF_8));
        output.flush();
    }

    /** The next line, without its end; IOException when the stream ends first. */
    public String receiveMessage() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Bytes are decoded only once the line is whole, so a multibyte character split across
        // reads stays intact.
        while ((b = input.read()) != '\n') {
            if (b == -1) {
                throw new EOFException("stream ended");
            }
            line.write(b);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Returns the number of file bytes sent. */
    public int sendFile(File file) throws IOException {
        // The length goes first as 8 big-endian bytes; the peer then reads exactly that many
        // bytes.
        output.writeLong(file.length());
        InputStream in = new FileInputStream(file);
        byte[] buffer = new byte[8192];
        int sent = 0;
        int n;
        try {
            while ((n = in.read(buffer)) != -1) {
                output.write(buffer, 0, n);
                sent += n;
            }
        } finally {
            in.close();
        }
        output.flush();
        return sent;
    }

    public void receiveFile(File file) throws IOException {
        // A length of 0 or less writes an empty file and reads nothing more.
        long remaining = input.readLong();
        OutputStream out = new FileOutputStream(file);
        byte[] buffer = new byte[8192];
        try {
            while (remaining > 0) {
                // Reads in chunks of at most 8192 bytes: 20000 bytes arrive as 8192, 8192 and
                // 3616. readFully throws EOFException if the stream ends early, leaving a partial
                // file.
                int n = (int) Math.min(buffer.length, remaining);
                input.readFully(buffer, 0, n);
                out.write(buffer, 0, n);
                remaining -= n;
            }
        } finally {
            out.close();
        }
    }

    public void close() throws IOException {
        // Closing a java.net socket closes both of its streams; without one, the streams are
        // closed directly.
        if (socket != null) {
            socket.close();
        } else {
            input.close();
            output.close();
        }
    }
}
