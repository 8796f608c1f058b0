/*
 * Tests BluetoothConnectionService under Robolectric, with the test playing Bob through OtherPhone
 * on Robolectric's Bluetooth sockets. Before each test, preferences name Alice, ConnectionService
 * is started from the app's queued starts, and a subscriber on the service's bus collects what it
 * posts. connectToBob opens an outgoing link and finishes the profile exchange, and most tests
 * build on that. The tests cover outgoing and incoming connects, messages both ways, a failed
 * connect, start() dropping a live link, and Bob hanging up during a chat.
 */
package com.torvetia.android.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.torvetia.android.Activity.ChatActivity;
import com.torvetia.android.BusEvents;
import com.torvetia.android.Host;
import com.torvetia.android.OtherPhone;
import com.torvetia.android.Util.Installation;
import com.torvetia.android.Util.IntentUtil;
import com.torvetia.db.ChatSession;
import com.torvetia.db.Message;
import com.torvetia.device.ShadowBluetoothRadio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.subjects.PublishSubject;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private final Host host = new Host();
    private final BusEvents posted = new BusEvents();
    /**
     * A concurrent list, so values the service emits on connectionSubject from any thread are
     * visible to the test thread's reads.
     */
    private final List<Integer> connectSteps = new CopyOnWriteArrayList<>();
    private final PublishSubject<Integer> connectionSubject = PublishSubject.create();
    private BluetoothConnectionService bluetooth;
    private BluetoothDevice bobDevice;
    private BluetoothSocket socket;

    @Before
    public void start() throws IOException {
        // The profile line the app sends is built from these two preferences. They must be set
        // before the service starts.
        host.pref().setString("USER_NAME_KEY", "Alice");
        host.pref().setString("USER_ABOUT_ME_KEY", "Likes hiking");
        host.deliverServiceStarts();
        bluetooth = BluetoothConnectionService.getInstance(host.app);
        bluetooth.bus.register(posted);
        bobDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01");
        // Bob's end is read through this same socket object once the app connects.
        // failedConnectEmitsZeroAndListensAgain closes it beforehand so that the app's connect
        // fails.
        socket = bobDevice.createRfcommSocketToServiceRecord(BluetoothConnectionService.MY_UUID);
        connectionSubject.subscribe(connectSteps::add);
    }

    @After
    public void stop() throws Exception {
        // start() drops any open connection, as startWhileConnectedDropsTheConnection shows.
        // Calling it here leaves no link from the test open when host.stop() runs.
        bluetooth.start();
        bluetooth.bus.unregister(posted);
        host.stop();
    }

    private OtherPhone connectToBob() throws Exception {
        bluetooth.connect(bobDevice, false, connectionSubject);
        OtherPhone bob = OtherPhone.overBluetooth(socket);
        // The app writes its profile first and waits for Bob's. If this exchange is skipped, the
        // connection event below is never posted.
        bob.exchangeProfiles();
        // The link counts as open only once the service posts this event. Tests that send or read
        // before it would race the connect.
        posted.await(ConnectionService.OnConnectionInfoAvailable.class);
        return bob;
    }

    @Test
    public void connectingOutExchangesProfilesAndOpensTheChat() throws Exception {
        bluetooth.connect(bobDevice, false, connectionSubject);
        OtherPhone bob = OtherPhone.overBluetooth(socket);

        String appProfile = bob.exchangeProfiles();
        ConnectionService.OnConnectionInfoAvailable opened = posted.await(ConnectionService.OnConnectionInfoAvailable.class);

        assertTrue(appProfile.contains(Installation.id(host.app)));
        assertTrue(appProfile.contains("\"username\":\"Alice\""));
        // State 3 is expected after a completed exchange. The incoming test checks the same value.
        assertEquals(3, bluetooth.getState());
        assertEquals(OtherPhone.ID, bluetooth.getConnectedUser().getUserId());
        assertEquals(OtherPhone.ID, opened.user.getUserId());
        // Bob's Bluetooth address is stored under the id taken from his profile line.
        assertEquals(bobDevice.getAddress(), bluetooth.databaseManager.getUserById(OtherPhone.ID).getAddress());
        // A successful connect is expected to emit only 1.
        assertEquals(Arrays.asList(1), connectSteps);
    }

    @Test
    public void incomingConnectionIsAcceptedWhileListening() throws Exception {
        // Before any connect, the service is expected to be in state 1, which is when incoming
        // sockets are accepted here.
        assertEquals(1, bluetooth.getState());

        // Simulates Bob dialling the socket the app listens on. The returned socket is the app's
        // end of that link.
        BluetoothSocket incoming = shadowOf(ShadowBluetoothRadio.getListeningSocket()).deviceConnected(bobDevice);
        OtherPhone.overBluetooth(incoming).exchangeProfiles();
        posted.await(ConnectionService.OnConnectionInfoAvailable.class);

        assertEquals(3, bluetooth.getState());
        assertSame(bobDevice, bluetooth.getConnectedDevice());
        assertEquals(OtherPhone.ID, bluetooth.getConnectedUser().getUserId());
    }

    @Test
    public void sentMessageReachesTheOtherSideAsCommandAndJson() throws Exception {
        OtherPhone bob = connectToBob();
        Message message = new Message();
        message.setMessageText("Hi Bob");
        message.setMessageStatus("SENT");

        bluetooth.sendMessage(message);

        assertEquals("SEND_MESSAGE", bob.readLine());
        // The command line comes first and the message's JSON follows on the next line.
        assertTrue(bob.readLine().contains("\"message\":\"Hi Bob\""));
        assertEquals("SENT", message.getMessageStatus());
    }

    @Test
    public void receivedMessageIsStoredInTheSenderSessionAndPosted() throws Exception {
        OtherPhone bob = connectToBob();

        bob.send("SEND_MESSAGE", OtherPhone.message("Hello Alice", null));
        assertEquals("Hello Alice", posted.await(Message.class).getMessageText());
        // The message is filed in the session from Bob's id to this installation's id.
        ChatSession session = bluetooth.databaseManager.getChatSessionByFromAndToId(OtherPhone.ID, Installation.id(host.app));
        assertEquals("Hello Alice", session.getSessionMessages().get(0).getMessageText());
    }

    @Test
    public void failedConnectEmitsZeroAndListensAgain() throws Exception {
        socket.close();

        bluetooth.connect(bobDevice, false, connectionSubject);
        // This loops the main looper until the state returns to 1, for up to 5 s.
        Host.until(() -> bluetooth.getState() == 1);

        // The emitted steps are expected to be 1 and then 0, for a connect that started and
        // failed.
        assertEquals(Arrays.asList(1, 0), connectSteps);
        assertEquals(1, bluetooth.getState());
    }

    @Test
    public void startWhileConnectedDropsTheConnection() throws Exception {
        final OtherPhone bob = connectToBob();

        bluetooth.start();

        assertEquals(1, bluetooth.getState());
        assertNull(bluetooth.getConnectedUser());
        // Bob's readLine throws once the stream ends, so this shows that start() closed the
        // socket.
        assertThrows(IOException.class, bob::readLine);
    }

    @Test
    public void otherSideHangingUpDuringTheChatShowsDisconnectedAndListensAgain() throws Exception {
        OtherPhone bob = connectToBob();
        ChatSession session = new ChatSession(null, OtherPhone.ID, Installation.id(host.app), 0, 0L);
        bluetooth.databaseManager.insertOrUpdateChatSession(session);
        // A chat screen is opened on Bob's session, so the disconnect can show its toast there.
        host.launch(IntentUtil.getLaunchActivityIntent(host.app, ChatActivity.class, "Bob", session.getId()));

        bob.close();
        // This waits for any toast at all. The next line checks its text.
        Host.until(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        assertEquals(1, bluetooth.getState());
    }
}
