package com.torvetia.android.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the Wi-Fi Direct broadcasts that the manifest declares (state, peers, connection, this
 * device) on to ConnectionService, with their action and extras, for its onStartCommand.
 */
public class WifiDirectBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Copying the intent keeps its action and extras; setClass only changes where it goes, to
        // ConnectionService.
        context.startService(new Intent(intent).setClass(context, ConnectionService.class));
    }
}
