/*
 * Stand-in for the Fabric crash-reporting service, which no registry serves: with() takes the kits
 * that the app starts and reports nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private Fabric() {
    }

    /**
     * Returns nothing, unlike Fabric's with(), which returns the Fabric instance.
     */
    public static void with(Context context, Kit... kits) {
    }
}
