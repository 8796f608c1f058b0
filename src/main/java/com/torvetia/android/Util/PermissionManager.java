/*
 * Wraps Android runtime permission requests for the camera, reading external storage and fine
 * location, from either an activity or a support Fragment. Each request carries one of the integer
 * codes below. The result arrives later in the caller's onRequestPermissionsResult, where the code
 * shows which request it answers. In the camera and album methods, both outcomes of the rationale
 * check make the same request.
 */
package com.torvetia.android.Util;

import android.Manifest;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;

public class PermissionManager {

    /**
     * These codes are compared with the requestCode passed to onRequestPermissionsResult, so each
     * must stay distinct.
     */
    public static final int PERMISSIONS_REQUEST_CAMERA = 1;
    public static final int PERMISSIONS_REQUEST_ALBUM = 2;
    public static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 3;
    public static final int PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 4;

    public static void requestCameraPermission(AppCompatActivity activity) {
        // shouldShowRequestPermissionRationale is true when the user has denied the permission
        // before without choosing not to be asked again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA},
                    PERMISSIONS_REQUEST_CAMERA);

        } else {

            // No explanation needed, we can request the permission.

            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA},
                    PERMISSIONS_REQUEST_CAMERA);

        }
    }

    public static void requestCameraPermission(Fragment fragment) {
        // fragment.getActivity() is null while the fragment is detached, so call this only when it
        // is attached; fragment.requestPermissions sends the result to the fragment's own
        // onRequestPermissionsResult.
        if (ActivityCompat.shouldShowRequestPermissionRationale(fragment.getActivity(),
                Manifest.permission.CAMERA)) {

            fragment.requestPermissions(
                    new String[]{Manifest.permission.CAMERA},
                    PERMISSIONS_REQUEST_CAMERA);

        } else {

            // No explanation needed, we can request the permission.

            fragment.requestPermissions(
                    new String[]{Manifest.permission.CAMERA},
                    PERMISSIONS_REQUEST_CAMERA);

        }
    }

    public static void requestAlbumPermission(AppCompatActivity activity) {
        // Follows the same flow as the camera request, but asks for READ_EXTERNAL_STORAGE under
        // code 2.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {

            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_ALBUM);

        } else {

            // No explanation needed, we can request the permission.

            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_ALBUM);

        }
    }

    public static void requestAlbumPermission(Fragment fragment) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(fragment.getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE)) {

            fragment.requestPermissions(
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_ALBUM);

        } else {

            // No explanation needed, we can request the permission.

            fragment.requestPermissions(
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_ALBUM);

        }
    }

    public static void requestBTPermissions(FragmentActivity activity) {
        // Asks only for ACCESS_FINE_LOCATION, with no rationale check, and reports under code 3;
        // Android requires location permission for Bluetooth device scanning.
        ActivityCompat.requestPermissions(activity,
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION
                },
                PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
    }

}
