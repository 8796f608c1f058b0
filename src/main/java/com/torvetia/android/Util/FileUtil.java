/*
 * Moves image and file data around: a Bitmap is converted to Base64 text and back, and copyFile
 * streams bytes from one stream into another.
 */
package com.torvetia.android.Util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    private static final String TAG = "FileUtil";

    public String BitMapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 1 has no effect; Base64.DEFAULT also adds line
        // breaks to the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 1, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    public Bitmap StringToBitMap(String encodedString) {
        try {
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean copyFile(InputStream in, OutputStream out) {
        byte[] buf = new byte[1024];
        int len;

        try {

            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            // The streams are closed only after a full copy; on an IOException the error is
            // logged, false is returned, and neither stream is closed.
            out.close();
            in.close();
            return true;
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }

        return false;
    }

}
