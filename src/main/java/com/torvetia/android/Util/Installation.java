package com.torvetia.android.Util;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * This installation's id: made at random on first use and kept in a private file, so it stays
 * the same on every later start until the app is removed.
 */
public final class Installation {
    private static final String INSTALLATION = "INSTALLATION";
    private static String sID = null;

    private Installation() {
    }

    public static synchronized String id(Context context) {
        File installation = new File(context.getFilesDir(), INSTALLATION);
        // The file is checked on every call. If it was deleted, a new id is made and replaces the
        // cached one.
        if (sID == null || !installation.exists()) {
            try {
                if (!installation.exists()) {
                    OutputStream out = new FileOutputStream(installation);
                    out.write(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
                    out.close();
                }
                InputStream in = new FileInputStream(installation);
                // The whole file is read in one call. read returns how many bytes it got, and only
                // those become the id.
                byte[] bytes = new byte[(int) installation.length()];
                int read = in.read(bytes);
                in.close();
                sID = new String(bytes, 0, read, StandardCharsets.UTF_8);
            } catch (IOException e) {
                // I/O errors become unchecked, so callers never get a null id.
                throw new RuntimeException(e);
            }
        }
        return sID;
    }

    /** The phone's maker and model, such as "Google Pixel 8". */
    public static String getDeviceName() {
        String model = Build.MODEL;
        // Avoids naming the maker twice. "Google" with "Pixel 8" gives "Google Pixel 8"; the model
        // "Google Pixel 8" is returned as it is. The check is case-sensitive.
        return model.startsWith(Build.MANUFACTURER) ? model : Build.MANUFACTURER + " " + model;
    }
}
