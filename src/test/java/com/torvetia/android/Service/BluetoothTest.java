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

import com.torvetia.android.Host;
import com.torvetia.android.Model.MyDevice;
import com.torvetia.android.OtherPhone;
import com.torvetia.android.Util.Installation;
import com.torvetia.db.ChatSession;
import com.torvetia.db.Message;
import com.torvetia.device.ShadowBluetoothRadio;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.functions.Action1;
import rx.subjects.PublishSubject;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private final Host host = new Host();
    private final List<Object> posted = new CopyOnWriteArrayList<>();
    private final List<Integer> connectSteps = new CopyOnWriteArrayList<>();
    private final PublishSubject<Integer> connectionSubject = PublishSubject.create();
    private BluetoothConnectionService bluetooth;
    private BluetoothDevice bobDevice;
    private BluetoothSocket socket;

    @Before
    public void start() throws IOException {
        host.pref().setString("USER_NAME_KEY", "Alice");
        host.pref().setString("USER_ABOUT_ME_KEY", "Likes hiking");
        host.deliverServiceStarts();
        bluetooth = BluetoothConnectionService.getInstance(host.app);
        bluetooth.bus.register(this);
        bobDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01");
        socket = bobDevice.createRfcommSocketToServiceRecord(BluetoothConnectionService.MY_UUID);
        connectionSubject.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer step) {
                connectSteps.add(step);
            }
        });
    }

    @After
    public void stop() throws IOException {
        bluetooth.start();
        bluetooth.bus.unregister(this);
        host.stop();
    }

    @Subscribe
    public void onMessage(Message message) {
        posted.add(message);
    }

    @Subscribe
    public void onDevice(MyDevice device) {
        posted.add(device);
    }

    @Subscribe
    public void onConnection(ConnectionService.OnConnectionInfoAvailable connection) {
        posted.add(connection);
    }

    private Callable<Boolean> posted(final Class<?> type) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Object event : posted) {
                    if (type.isInstance(event)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    private <T> T first(Class<T> type) {
        for (Object event : posted) {
            if (type.isInstance(event)) {
                return type.cast(event);
            }
        }
        throw new AssertionError("nothing posted of " + type);
    }

    private OtherPhone connectToBob() throws Exception {
        bluetooth.connect(bobDevice, false, connectionSubject);
        OtherPhone bob = OtherPhone.overBluetooth(socket);
        bob.exchangeProfiles();
        Host.until(posted(ConnectionService.OnConnectionInfoAvailable.class));
        return bob;
    }

    @Test
    public void connectingOutExchangesProfilesAndOpensTheChat() throws Exception {
        bluetooth.connect(bobDevice, false, connectionSubject);
        OtherPhone bob = OtherPhone.overBluetooth(socket);

        String appProfile = bob.exchangeProfiles();
        Host.until(posted(ConnectionService.OnConnectionInfoAvailable.class));

        assertTrue(appProfile.contains(Installation.id(host.app)));
        assertTrue(appProfile.contains("\"username\":\"Alice\""));
        assertEquals(3, bluetooth.getState());
        assertEquals(OtherPhone.ID, bluetooth.getConnectedUser().getUserId());
        assertEquals(OtherPhone.ID, first(ConnectionService.OnConnectionInfoAvailable.class).user.getUserId());
        assertEquals(bobDevice.getAddress(), bluetooth.databaseManager.getUserById(OtherPhone.ID).getAddress());
        assertEquals(Arrays.asList(1), connectSteps);
    }

    @Test
    public void incomingConnectionIsAcceptedWhileListening() throws Exception {
        assertEquals(1, bluetooth.getState());

        BluetoothSocket incoming = shadowOf(ShadowBluetoothRadio.getListeningSocket()).deviceConnected(bobDevice);
        OtherPhone.overBluetooth(incoming).exchangeProfiles();
        Host.until(posted(ConnectionService.OnConnectionInfoAvailable.class));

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
        assertTrue(bob.readLine().contains("\"message\":\"Hi Bob\""));
        assertEquals("SENT", message.getMessageStatus());
    }

    @Test
    public void receivedMessageIsStoredInTheSenderSessionAndPosted() throws Exception {
        OtherPhone bob = connectToBob();

        bob.send("SEND_MESSAGE", OtherPhone.message("Hello Alice", null));
        Host.until(posted(Message.class));

        assertEquals("Hello Alice", first(Message.class).getMessageText());
        ChatSession session = bluetooth.databaseManager.getChatSessionByFromAndToId(OtherPhone.ID, Installation.id(host.app));
        assertEquals("Hello Alice", session.getSessionMessages().get(0).getMessageText());
    }

    @Test
    public void failedConnectEmitsZeroAndListensAgain() throws Exception {
        socket.close();

        bluetooth.connect(bobDevice, false, connectionSubject);
        Host.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return connectSteps.size() == 2;
            }
        });

        assertEquals(Arrays.asList(1, 0), connectSteps);
        assertEquals(1, bluetooth.getState());
    }

    @Test
    public void startWhileConnectedDropsTheConnection() throws Exception {
        final OtherPhone bob = connectToBob();

        bluetooth.start();

        assertEquals(1, bluetooth.getState());
        assertNull(bluetooth.getConnectedUser());
        assertThrows(IOException.class, new ThrowingRunnable() {
            @Override
            public void run() throws IOException {
                bob.readLine();
            }
        });
    }

    @Test
    public void closedStreamPostsNoDeviceAndListensAgain() throws Exception {
        connectToBob().close();

        Host.until(posted(MyDevice.class));

        assertNull(first(MyDevice.class).getDevice());
        assertEquals(1, bluetooth.getState());
    }
}
