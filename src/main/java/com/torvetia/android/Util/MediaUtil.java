package com.torvetia.android.Util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Photos: taking and picking them, the app's picture folder they are kept in, and the smaller copy
 * that is sent.
 */
public final class MediaUtil {
    private static final String TAG = "MediaUtil";
    /**
     * Longest side, in pixels, of an image that is sent.
     */
    private static final int MAX_SENT_SIDE = 1280;

    private MediaUtil() {
    }

    public static int dpToPx(int dp) {
        // Uses the system display density. For example, 16 dp at density 2.75 gives 44 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    private static Intent cameraIntent(String fileName, Context context) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT, the camera writes the full-size photo to this file instead of
        // returning a small thumbnail.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, onActivityResultForCamera(fileName, context));
        return intent;
    }

    /** The camera writes the photo to the file that onActivityResultForCamera names. */
    public static void onLaunchCamera(Fragment fragment, String fileName, int requestCode) {
        fragment.startActivityForResult(cameraIntent(fileName, fragment.getContext()), requestCode);
    }

    public static void onLaunchCamera(AppCompatActivity activity, String fileName, int requestCode) {
        activity.startActivityForResult(cameraIntent(fileName, activity), requestCode);
    }

    public static void onPickPhoto(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestCode);
    }

    /** The Uri of that file name in the app's picture folder, whether the file exists or not. */
    public static Uri onActivityResultForCamera(String fileName, Context context) {
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The result is ignored. It is false when the folder already exists.
        folder.mkdirs();
        return Uri.fromFile(new File(folder, fileName));
    }

    /** Copies the picked image to that file name; null when nothing was picked or read. */
    public static Uri onActivityResultForPickPhoto(Intent data, Fragment fragment, String fileName) {
        if (data == null || data.getData() == null) {
            return null;
        }
        // The copy goes into the same folder as camera photos, and replaces any file already there
        // with this name.
        Uri uri = onActivityResultForCamera(fileName, fragment.getContext());
        try {
            InputStream in = fragment.getContext().getContentResolver().openInputStream(data.getData());
            OutputStream out = new FileOutputStream(uri.getPath());
            return FileUtil.copyFile(in, out) ? uri : null;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "onActivityResultForPickPhoto: " + e);
            return null;
        }
    }

    /**
     * A JPEG copy of the image, at most MAX_SENT_SIDE pixels on its longer side, in the cache
     * folder; the file itself when it is not an image that can be read.
     */
    public static File compressFile(File file, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass reads only the width and height, without decoding any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        // Halves the size until the longer side fits. For a 4000x3000 image: 4000 and 2000 exceed
        // 1280, so the sample size stops at 4 and gives 1000x750. An unreadable file reports -1,
        // so the sample size stays at 1.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SENT_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            return file;
        }
        // Keeps the source file name, so a later image with the same name overwrites this copy.
        File compressed = new File(context.getCacheDir(), file.getName());
        try {
            OutputStream out = new FileOutputStream(compressed);
            // JPEG at quality 80, whatever format the source was in.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            return compressed;
        } catch (IOException e) {
            Log.e(TAG, "compressFile: " + e);
            return file;
        }
    }
}
