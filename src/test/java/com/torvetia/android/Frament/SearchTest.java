/*
 * Tests the nearby search on the main screen. People found by a Bluetooth discovery broadcast or
 * by the shadowed Wi-Fi P2P radio fill the numbered nearby slots and the people list. The two mode
 * icons store WIFI_DIRECT_MODE_KEY and clear the people found, tapping a slot connects, and a
 * disabled P2P radio shows a failure. Each test stores a user name first; openMain then writes the
 * tutorial flag and launches. Every radio event goes through broadcast, so the receivers and the
 * work they start finish before anything is checked.
 */
package com.torvetia.android.Frament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.torvetia.android.Host;
import com.torvetia.android.OtherPhone;
import com.torvetia.android.R;
import com.torvetia.android.Service.BluetoothConnectionService;
import com.torvetia.device.ShadowP2pRadio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private final Host host = new Host();
    private Activity main;

    @Before
    public void start() {
        host.pref().setString("USER_NAME_KEY", "Alice");
        host.deliverServiceStarts();
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /**
     * Written before the launch because the screen decides about the tutorial when it opens; false
     * makes the tutorial show.
     */
    private void openMain(boolean tutorialViewed) throws Exception {
        host.pref().setBoolean("TUTORIAL_DIALOG_VIEWED_KEY", tutorialViewed);
        main = host.follow(host.launchLauncher());
    }

    private void broadcast(Intent intent) {
        // Idles, delivers service starts, then idles again, so the receivers and any services
        // started in response all run before the test looks at the screen.
        host.app.sendBroadcast(intent);
        Host.idle();
        host.deliverServiceStarts();
        Host.idle();
    }

    private void foundOverBluetooth(String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01");
        // The person's name travels inside the device name between [_ and _]; "Pixel 7 [_Bob_]"
        // shows as Bob in the slot.
        shadowOf(device).setName("Pixel 7 [_" + name + "_]");
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** The radio finds Carol's service and then her phone, as the system tells the app. */
    private void foundOverWifi() {
        WifiP2pDevice carol = new WifiP2pDevice();
        carol.deviceAddress = "02:00:00:00:00:03";
        carol.status = WifiP2pDevice.AVAILABLE;
        Map<String, String> record = new HashMap<>();
        // The record's id, username and aboutme entries become the person's id, name and about-me;
        // Carol's "Runs" shows as her about-me.
        record.put("id", "carol-id");
        record.put("username", "Carol");
        record.put("aboutme", "Runs");
        ShadowP2pRadio.addTxtRecord("_offlinechat._presence._tcp.local.", record, carol);
        ShadowP2pRadio.setPeers(carol);
        // Each broadcast is fully handled before the next is sent.
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, new WifiP2pDevice()));
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
    }

    private String slotName(int nameId) {
        return ((TextView) main.findViewById(nameId)).getText().toString();
    }

    private boolean shown(int id) {
        // Only VISIBLE counts as shown; GONE and INVISIBLE both read as hidden.
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private RecyclerView.Adapter<?> people() {
        // Counts through the adapter, so rows need not be laid out.
        return ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter();
    }

    @Test
    public void foundPeopleFillTheNearbySlotsAndThePeopleRowsAtOnce() throws Exception {
        openMain(true);

        foundOverBluetooth("Bob");
        assertTrue(shown(R.id.foundDevice1));
        // One person fills only the first slot.
        assertFalse(shown(R.id.foundDevice2));
        assertEquals("Bob", slotName(R.id.foundDevice1Name));
        assertEquals(1, people().getItemCount());
        assertEquals("Bob", ((TextView) main.findViewById(R.id.contact_name)).getText().toString());

        // Set directly rather than through the Wi-Fi icon, which would clear Bob, so Carol takes
        // the second slot beside him.
        host.pref().setBoolean("WIFI_DIRECT_MODE_KEY", true);
        foundOverWifi();
        assertTrue(shown(R.id.foundDevice2));
        assertEquals("Carol", slotName(R.id.foundDevice2Name));
        assertEquals("Runs", slotName(R.id.foundDevice2AboutMe));
        assertEquals(2, people().getItemCount());
    }

    @Test
    public void peopleFoundAfterTheUserLeftTheScreenLeaveItAlone() throws Exception {
        openMain(true);
        TextView slot = (TextView) main.findViewById(R.id.foundDevice1Name);

        // Leaves the screen before the discovery; the slot view kept from before must stay empty.
        host.back();
        foundOverBluetooth("Bob");
        assertEquals("", slot.getText().toString());
    }

    @Test
    public void modeSwitchStoresTheModeAndClearsThePeers() throws Exception {
        openMain(true);
        foundOverBluetooth("Bob");

        main.findViewById(R.id.wifiImageView).performClick();
        assertTrue(host.pref().getBoolean("WIFI_DIRECT_MODE_KEY"));
        // Switching modes clears the people found, so the first slot hides.
        assertFalse(shown(R.id.foundDevice1));

        main.findViewById(R.id.bluetoothImageView).performClick();
        assertFalse(host.pref().getBoolean("WIFI_DIRECT_MODE_KEY"));
    }

    @Test
    public void tapOnAnAvailablePersonConnectsInEitherMode() throws Exception {
        openMain(true);
        foundOverBluetooth("Bob");
        final BluetoothConnectionService bluetooth = BluetoothConnectionService.getInstance(host.app);

        main.findViewById(R.id.foundDevice1Image).performClick();
        Host.until(() -> bluetooth.getConnectedDevice() != null);
        // Tapping connects to the address of the person in the tapped slot and shows a progress
        // dialog meanwhile.
        assertEquals("AA:BB:CC:DD:EE:01", bluetooth.getConnectedDevice().getAddress());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        bluetooth.start();

        main.findViewById(R.id.wifiImageView).performClick();
        // The mode switch cleared Bob, so Carol takes the first slot.
        foundOverWifi();
        main.findViewById(R.id.foundDevice1Image).performClick();
        OtherPhone carol = null;
        // Tries up to 100 times, idling each time and sleeping 50 ms after an IOException, until
        // OtherPhone.overWifi connects.
        for (int i = 0; carol == null && i < 100; i++) {
            Host.idle();
            try {
                carol = OtherPhone.overWifi();
            } catch (java.io.IOException serverNotYetUp) {
                Thread.sleep(50);
            }
        }
        assertTrue(carol != null);
        carol.close();
    }

    @Test
    public void tutorialShowsOnceOnTheFirstVisitAndFromTheHelpIcon() throws Exception {
        // The tutorial has not been seen, so the dialog shows on this first visit.
        openMain(false);
        DialogFragment tutorial = (DialogFragment) ((AppCompatActivity) main).getSupportFragmentManager()
                .findFragmentByTag("TutorialDialogFragment");
        assertTrue(tutorial.getDialog().isShowing());
        ((AlertDialog) tutorial.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // After dismissal the dialog may be null or merely hidden; both cases pass.
        assertFalse(tutorial.getDialog() != null && tutorial.getDialog().isShowing());

        // A new instance of the same screen finds no tutorial fragment, so the first visit was
        // remembered; the help icon still opens the tutorial.
        main = host.launch(new Intent(host.app, main.getClass()));
        assertNull(((AppCompatActivity) main).getSupportFragmentManager().findFragmentByTag("TutorialDialogFragment"));
        main.findViewById(R.id.helpImageView).performClick();
        Host.idle();
        assertTrue(((DialogFragment) ((AppCompatActivity) main).getSupportFragmentManager()
                .findFragmentByTag("TutorialDialogFragment")).getDialog().isShowing());
    }

    @Test
    public void failedDiscoveryShowsSearchFailedAndHidesTheSlotsAndThePeople() throws Exception {
        openMain(true);
        main.findViewById(R.id.wifiImageView).performClick();
        foundOverWifi();
        assertTrue(shown(R.id.foundDevice1));

        // A disabled P2P state counts as failed discovery: the status text is set, the slots hide
        // and the list empties.
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED));

        assertEquals(main.getString(R.string.search_failed), slotName(R.id.statusText));
        assertFalse(shown(R.id.foundDevice1));
        assertEquals(0, people().getItemCount());
    }
}
