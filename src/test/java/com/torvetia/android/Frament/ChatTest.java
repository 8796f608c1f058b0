/*
 * Tests the chat screen and the chats page against the real database and bus. Setup stores Alice
 * as this user and injects an unattached ChatFragment only to get the app's database and bus. It
 * then stores Bob and one chat session from Bob to this installation, and every test reuses that
 * session's database id. Tests seed messages with store, open ChatActivity through IntentUtil,
 * read the laid-out rows from the chat RecyclerView and check what was stored for the session.
 */
package com.torvetia.android.Frament;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torvetia.android.Activity.ChatActivity;
import com.torvetia.android.Application.OfflineApplication;
import com.torvetia.android.Host;
import com.torvetia.android.OtherPhone;
import com.torvetia.android.R;
import com.torvetia.android.Service.BluetoothConnectionService;
import com.torvetia.android.Store.IDatabaseManager;
import com.torvetia.android.Util.Installation;
import com.torvetia.android.Util.IntentUtil;
import com.torvetia.db.ChatSession;
import com.torvetia.db.Message;
import com.torvetia.db.User;
import com.torvetia.device.ShadowBluetoothRadio;
import com.squareup.otto.Bus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private final Host host = new Host();
    private IDatabaseManager db;
    private Bus bus;
    private long sessionId;

    @Before
    public void start() {
        host.pref().setString("USER_NAME_KEY", "Alice");
        host.pref().setBoolean("TUTORIAL_DIALOG_VIEWED_KEY", true);
        host.deliverServiceStarts();
        // Never attached to an activity; it serves only as an injection target, and
        // WiringAndStorageTest asserts that every target gets the same instances.
        ChatFragment injected = new ChatFragment();
        ((OfflineApplication) host.app).getAppComponent().inject(injected);
        db = injected.databaseManager;
        bus = injected.bus;
        // Uses the same address as the remote Bluetooth device in the send test.
        db.insertOrReplace(new User(OtherPhone.ID, "Bob", "Pixel fan", "AA:BB:CC:DD:EE:01", WifiP2pDevice.AVAILABLE, null));
        // A null id lets the database assign one. The argument order is from, then to, as
        // getChatSessionByFromAndToId uses it.
        ChatSession session = new ChatSession(null, OtherPhone.ID, Installation.id(host.app), 0, 0L);
        db.insertOrUpdateChatSession(session);
        // Read after the insert, which fills the id into the passed session.
        sessionId = session.getId();
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /**
     * Sets only session, text, side and time; no status or user id is set.
     */
    private Message store(String text, String userType, long time) {
        Message message = new Message();
        message.setSessionId(sessionId);
        message.setMessageText(text);
        message.setUserType(userType);
        message.setMessageTime(time);
        return db.insertOrUpdateMessage(message);
    }

    private Activity openChat() throws Exception {
        return host.launch(IntentUtil.getLaunchActivityIntent(host.app, ChatActivity.class, "Bob", sessionId));
    }

    /**
     * Reads only the child views laid out right now, so rows that are not bound are missed; the
     * photos test counts through the adapter instead.
     */
    private static List<String> rows(Activity chat) {
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.chatRecyclerView);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.message_text)).getText().toString());
        }
        return texts;
    }

    private static View sessionRow(Activity main) {
        // The row sits two levels above the name view. findViewById returns the first match, so
        // this assumes a single session row.
        return (View) main.findViewById(R.id.session_name).getParent().getParent();
    }

    private List<Message> stored() {
        // Session messages come back oldest first, as WiringAndStorageTest checks.
        return db.getChatSessionById(sessionId).getSessionMessages();
    }

    @Test
    public void storedSessionOpensWithItsMessagesInOrderAndTheSidesApart() throws Exception {
        // Times of 1000 and 2000 put the received message first.
        store("Hi Alice", "OTHER", 1000);
        store("Hi Bob", "SELF", 2000);

        Activity chat = openChat();

        assertEquals("Bob", chat.getTitle());
        assertEquals(Arrays.asList("Hi Alice", "Hi Bob"), rows(chat));
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.chatRecyclerView);
        // Received messages lean to the start and sent ones to the end; each mask keeps only the
        // gravity bits being checked.
        assertEquals(Gravity.START, ((LinearLayout) list.getChildAt(0)).getGravity() & Gravity.START);
        assertEquals(Gravity.END, ((LinearLayout) list.getChildAt(1)).getGravity() & Gravity.END);
    }

    @Test
    public void typedMessageIsShownStoredAsSentAndHandedToTheConnectedPhone() throws Exception {
        final BluetoothConnectionService bluetooth = BluetoothConnectionService.getInstance(host.app);
        BluetoothDevice bobDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01");
        // Simulates Bob's phone connecting to the socket the app listens on, and wraps the
        // resulting socket so the test can read and write.
        OtherPhone bob = OtherPhone.overBluetooth(shadowOf(ShadowBluetoothRadio.getListeningSocket()).deviceConnected(bobDevice));
        bob.exchangeProfiles();
        // The chat opens only after the profile exchange has set a connected user, so the typed
        // message has a peer to go to.
        Host.until(() -> bluetooth.getConnectedUser() != null);
        Activity chat = openChat();

        ((EditText) chat.findViewById(R.id.chat_edit_text)).setText("Hello");
        chat.findViewById(R.id.fab).performClick();
        // Runs the work queued by the click before anything is checked.
        Host.idle();

        assertEquals(Arrays.asList("Hello"), rows(chat));
        assertEquals("Hello", stored().get(0).getMessageText());
        assertEquals("SENT", stored().get(0).getMessageStatus());
        // The message reaches Bob as a command line followed by a JSON line that holds the text in
        // its message field.
        assertEquals("SEND_MESSAGE", bob.readLine());
        assertTrue(bob.readLine().contains("\"message\":\"Hello\""));
    }

    @Test
    public void enterSendsButABlankTextSendsNothing() throws Exception {
        Activity chat = openChat();
        EditText field = (EditText) chat.findViewById(R.id.chat_edit_text);

        // Whitespace only: the message is neither shown nor stored.
        field.setText("   ");
        // Only a key-down event is dispatched, and that alone sends.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Host.idle();
        assertEquals(0, rows(chat).size());
        assertEquals(0, stored().size());

        field.setText("Hey");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Host.idle();
        assertEquals(Arrays.asList("Hey"), rows(chat));
        assertEquals("Hey", stored().get(0).getMessageText());
    }

    @Test
    public void photosFromTheAlbumAndTheCameraAreSentAsImageMessages() throws Exception {
        // With both permissions granted, the clicks go straight to the album and camera intents.
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Activity chat = openChat();
        // Arbitrary bytes, compared byte for byte with the stored copy.
        byte[] image = {1, 2, 3, 4, 5};
        File picked = new File(host.app.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), image);

        chat.findViewById(R.id.album_image_view).performClick();
        ShadowActivity.IntentForResult album = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        shadowOf(chat).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Host.idle();
        // An album pick is stored as a copied file whose name ends in _photo.jpg, not as the
        // picked uri.
        String copy = stored().get(0).getUri();
        assertTrue(copy.endsWith("_photo.jpg"));
        assertArrayEquals(image, Files.readAllBytes(new File(Uri.parse(copy).getPath()).toPath()));

        chat.findViewById(R.id.camera_image_view).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        // The camera writes to the output uri the app chose, and that uri is stored unchanged.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), image);
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Host.idle();
        assertEquals(output.toString(), stored().get(1).getUri());
        // Counted through the adapter, since rows reads only laid-out children.
        assertEquals(2, ((RecyclerView) chat.findViewById(R.id.chatRecyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void messagePostedOnTheBusAppears() throws Exception {
        final Activity chat = openChat();
        final Message message = new Message();
        message.setMessageText("Are you there?");
        message.setUserType("OTHER");

        // Posts from another thread, as a socket thread would, with no session id on the message.
        // The row still appears, so delivery reaches the main thread, and Host.until waits for it.
        Thread socketThread = new Thread(() -> bus.post(message));
        socketThread.start();
        socketThread.join();
        Host.until(() -> !rows(chat).isEmpty());

        assertEquals(Arrays.asList("Are you there?"), rows(chat));
    }

    @Test
    public void emojiPopupTypesIntoTheFieldAndBackspaceDeletes() throws Exception {
        Activity chat = openChat();
        EditText field = (EditText) chat.findViewById(R.id.chat_edit_text);

        chat.findViewById(R.id.emoticon_image_view).performClick();
        PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        LinearLayout keys = (LinearLayout) popup.getContentView();
        keys.getChildAt(0).performClick();
        assertEquals("\uD83D\uDE00", field.getText().toString());
        // The last key deletes: the expected text is two chars long, and one press empties the
        // field.
        keys.getChildAt(keys.getChildCount() - 1).performClick();
        assertEquals("", field.getText().toString());
    }

    @Test
    public void chatsPageShowsNameLastMessageAndUnreadCountUntilTheChatIsOpened() throws Exception {
        // With times of now minus 2000 and now minus 1000, "See you" is the later message and so
        // the last one.
        long now = System.currentTimeMillis();
        store("Are you near?", "OTHER", now - 2000);
        store("See you", "OTHER", now - 1000);
        // The launch reaches the main screen because setup stored a name; page 2 of its pager
        // holds the chats.
        Activity main = host.follow(host.launchLauncher());
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2);
        Host.idle();

        // Shows the name, the last message and an unread count of 2, one for each stored message
        // from Bob.
        assertEquals(Arrays.asList("Bob", "See you", "2"), Host.visibleTexts(sessionRow(main)));

        sessionRow(main).performClick();
        assertTrue(host.follow(main) instanceof ChatActivity);
        host.back();
        // After the chat is opened and left, the count is no longer among the visible texts.
        assertEquals(Arrays.asList("Bob", "See you"), Host.visibleTexts(sessionRow(main)));
    }
}
