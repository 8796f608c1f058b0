/*
 * Tests the Wi-Fi Direct path of ConnectionService and OfflineApplication, with Bob as a plain
 * loopback socket to the app's server port 4547. Before each test, preferences turn on Wi-Fi
 * Direct mode and name Alice, the started service is fetched, and its bus posts are collected.
 * serveBob starts the server and retries Bob's connect until it listens. settle waits on both the
 * service handler and the socket threads for work that posts no event. The tests cover reconnects
 * and the port being busy, a client with no server, messages and files both ways, broadcasts,
 * service discovery, and a push with no peer.
 */
package com.torvetia.android.Service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import com.torvetia.android.Application.OfflineApplication;
import com.torvetia.android.Constant.Constants;
import com.torvetia.android.BusEvents;
import com.torvetia.android.Host;
import com.torvetia.android.Model.MyDevice;
import com.torvetia.android.NetworkV2.EchoClient;
import com.torvetia.android.NetworkV2.EchoServer;
import com.torvetia.android.OtherPhone;
import com.torvetia.android.Util.Installation;
import com.torvetia.android.Util.MediaUtil;
import com.torvetia.db.ChatSession;
import com.torvetia.db.Message;
import com.torvetia.db.User;
import com.torvetia.device.ShadowP2pRadio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WifiDirectTest {
    private final Host host = new Host();
    private final OfflineApplication app = (OfflineApplication) host.app;
    private final BusEvents posted = new BusEvents();
    private ConnectionService service;
    private OtherPhone bob;
    /**
     * Bob's Wi-Fi Direct address here matches the device address in the discovery test and the
     * peer in the client test.
     */
    private final User bobUser = new User(OtherPhone.ID, "Bob", "", "02:00:00:00:00:02", WifiP2pDevice.CONNECTED, null);

    @Before
    public void start() {
        host.pref().setString("USER_NAME_KEY", "Alice");
        host.pref().setString("USER_ABOUT_ME_KEY", "Likes hiking");
        // With this flag set, deliverServiceStarts starts ConnectionService in Wi-Fi Direct mode,
        // and getInstance below returns it.
        host.pref().setBoolean("WIFI_DIRECT_MODE_KEY", true);
        host.deliverServiceStarts();
        service = ConnectionService.getInstance();
        service.bus.register(posted);
    }

    @After
    public void stop() throws Exception {
        // Bob's socket is closed before host.stop() closes the server socket left in EchoServer.
        if (bob != null) {
            bob.close();
        }
        service.bus.unregister(posted);
        host.stop();
    }

    /** MSG_STARTSERVER, then Bob connects to the server once it listens. */
    private void serveBob() throws Exception {
        // The server listens on its own thread, so the connect below can fail at first.
        app.startSocketServer(bobUser);
        // This tries up to 101 times, 50 ms apart, which is about 5 s. On the last failure it
        // rethrows that attempt's IOException. The loop ends as soon as bob is set.
        for (int i = 0; bob == null; i++) {
            try {
                bob = OtherPhone.overWifi();
            } catch (IOException notYet) {
                if (i == 100) {
                    throw notYet;
                }
                Thread.sleep(50);
            }
        }
        // Returns only after the service has posted that the connection is open.
        posted.await(ConnectionService.OnConnectionInfoAvailable.class);
    }

    /** Waits until the service's handler has run what it was sent, and the sockets' threads have ended. */
    private void settle(Class<? extends Thread> socketThread) throws Exception {
        final CountDownLatch handled = new CountDownLatch(1);
        // The runnable joins the end of the handler's queue, so the latch drops only after
        // everything sent to the handler before it has run.
        service.getHandler().post(handled::countDown);
        // The await's result is ignored, so a timeout does not fail the test here.
        handled.await(5, TimeUnit.SECONDS);
        // Every live thread of the given class is joined, each for up to 5 s.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (socketThread.isInstance(thread)) {
                thread.join(5000);
            }
        }
    }

    @Test
    public void serverTakesThePeerThatComesBackAfterHangingUp() throws Exception {
        // After Bob hangs up, he reconnects on the same port without a new MSG_STARTSERVER. The
        // message arriving shows that the server accepted a second connection.
        serveBob();
        bob.close();

        bob = OtherPhone.overWifi();
        bob.send("SEND_MESSAGE", OtherPhone.message("Back again", null));
        assertEquals("Back again", posted.await(Message.class).getMessageText());
    }

    @Test
    public void serverBindsOnceThePortItCouldNotTakeIsFree() throws Exception {
        // Holding port 4547 makes the app's first bind fail. settle then waits for that EchoServer
        // thread to end before the port is freed.
        ServerSocket taken = new ServerSocket(4547);
        app.startSocketServer(bobUser);
        settle(EchoServer.class);
        taken.close();

        // A second server start is expected to bind now that the port is free.
        serveBob();
    }

    @Test
    public void clientThatCannotReachTheGroupOwnerReportsNoConnection() throws Exception {
        WifiP2pDevice owner = new WifiP2pDevice();
        owner.deviceAddress = bobUser.getAddress();
        owner.status = WifiP2pDevice.CONNECTED;
        // Bob is entered both as a connected peer and as a stored user, so only the unreachable
        // socket is left to fail.
        app.getPeers().add(owner);
        service.databaseManager.insertOrReplace(bobUser);

        // Nothing listens on the port.
        app.startSocketClient("127.0.0.1");
        // A second round also waits for anything the first round left queued on the handler, or
        // for any EchoClient thread started meanwhile.
        settle(EchoClient.class);
        settle(EchoClient.class);

        // No connection event may have been posted at all.
        assertNull(posted.latest(ConnectionService.OnConnectionInfoAvailable.class));
    }

    @Test
    public void receivedMessageIsStoredInTheSenderSessionPostedAndNotifiedInTheBackground() throws Exception {
        // The app's only process is reported as cached, which puts the app in the background for
        // the notification check below.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        serveBob();

        bob.send("SEND_MESSAGE", OtherPhone.message("Hello Alice", null));
        assertEquals("Hello Alice", posted.await(Message.class).getMessageText());
        ChatSession session = service.databaseManager.getChatSessionByFromAndToId(OtherPhone.ID, Installation.id(app));
        assertEquals("Hello Alice", session.getSessionMessages().get(0).getMessageText());
        // A message received from the peer is stored with user type OTHER.
        assertEquals("OTHER", session.getSessionMessages().get(0).getUserType());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void pushedMessageReachesThePeer() throws Exception {
        serveBob();
        Message message = new Message();
        message.setUserId(Installation.id(app));
        message.setMessageText("Hi Bob");
        message.setUserType("SELF");

        // Sending goes through the service's handler with MSG_PUSHOUT_DATA. Bob reads the command
        // line and then the JSON, as in the Bluetooth test.
        service.getHandler().obtainMessage(Constants.MSG_PUSHOUT_DATA, message).sendToTarget();

        assertEquals("SEND_MESSAGE", bob.readLine());
        assertTrue(bob.readLine().contains("\"message\":\"Hi Bob\""));
    }

    @Test
    public void receivedImageArrivesWholeAndPointsAtTheLocalCopy() throws Exception {
        serveBob();
        byte[] image = new byte[20000];
        // A fixed seed makes the 20000 bytes the same on every run.
        new java.util.Random(7).nextBytes(image);

        // The file follows the message line, framed as an 8-byte length and then the bytes.
        bob.send("SEND_MESSAGE", OtherPhone.message("", "file:///sdcard/DCIM/beach.jpg"));
        bob.sendFile(image);

        // The app acknowledges the file with a line that carries the byte count it read.
        assertEquals("File received 20000 bytes", bob.readLine());
        String uri = posted.await(Message.class).getUri();
        // The stored URI is the local copy that MediaUtil derives from the sender path's file
        // name, beach.jpg, and not the sender's own path.
        assertEquals(MediaUtil.onActivityResultForCamera("beach.jpg", app).toString(), uri);
        assertArrayEquals(image, Files.readAllBytes(new File(Uri.parse(uri).getPath()).toPath()));
    }

    @Test
    public void broadcastReachesTheServiceThroughTheReceiver() throws Exception {
        WifiP2pDevice me = new WifiP2pDevice();
        me.deviceName = "Alice's phone";
        me.status = WifiP2pDevice.AVAILABLE;

        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, me));
        // Idling runs the app's receiver for the broadcast. Any service start it queues is then
        // handed to the service.
        Host.idle();
        host.deliverServiceStarts();

        assertEquals("Alice's phone", app.getDeviceName());
        assertEquals("Alice's phone", posted.await(MyDevice.class).getDevice().deviceName);
    }

    @Test
    public void ownProfileIsAdvertisedAndATxtRecordStoresThatUser() {
        // Alice's own user record, with the name from preferences, already exists once the service
        // has started.
        assertEquals("Alice", service.databaseManager.getUserById(Installation.id(app)).getName());
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = "02:00:00:00:00:02";
        device.status = WifiP2pDevice.AVAILABLE;
        Map<String, String> record = new HashMap<>();
        record.put("id", OtherPhone.ID);
        record.put("username", "Bob");
        record.put("aboutme", "Pixel fan");
        // The shadow radio serves this TXT record to the discovery call below under the presence
        // service type.
        ShadowP2pRadio.addTxtRecord("_offlinechat._presence._tcp.local.", record, device);

        app.getmP2pManager().discoverServices(app.getmP2pChannel(), new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason) {
            }
        });

        // No idling comes between the call and these checks, so the record must be stored before
        // discoverServices returns.
        User user = service.databaseManager.getUserByAddress("02:00:00:00:00:02");
        assertNotNull(user);
        assertEquals(OtherPhone.ID, user.getUserId());
        assertEquals("Bob", user.getName());
        assertEquals("Pixel fan", user.getAboutMe());
    }

    @Test
    public void pushWithNoConnectionMarksTheMessageFailed() throws Exception {
        // No serveBob here, so no peer is connected when the message is pushed.
        final ChatSession session = new ChatSession(null, OtherPhone.ID, Installation.id(app), 0, 0L);
        service.databaseManager.insertOrUpdateChatSession(session);
        Message message = new Message();
        message.setSessionId(session.getId());
        message.setMessageText("lost");
        message.setMessageStatus("SENT");
        service.databaseManager.insertOrUpdateMessage(message);

        service.getHandler().obtainMessage(Constants.MSG_PUSHOUT_DATA, message).sendToTarget();

        // until does not fail when it times out, so the assertion after it checks the final
        // status.
        Host.until(() -> "FAILED".equals(status(session)));
        assertEquals("FAILED", status(session));
    }

    private String status(ChatSession session) {
        // Reads the session again from the database and takes its first stored message, so the
        // check sees what the service saved and not the local object.
        return service.databaseManager.getChatSessionById(session.getId()).getSessionMessages().get(0).getMessageStatus();
    }
}
