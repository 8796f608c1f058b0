/*
 * Checks the app's injection component, and its storage through the same database manager the app
 * uses, obtained before each test by injecting an unattached ChatSessionFragment. The wiring test
 * asserts that fragments share one bus, one database manager and one preferences object, and that
 * posting off the main thread does not throw. The storage tests cover users, chat sessions,
 * messages and the installation id, reading each result back through the manager.
 */
package com.torvetia.android.Frament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torvetia.android.Application.AppComponent;
import com.torvetia.android.Application.OfflineApplication;
import com.torvetia.android.Host;
import com.torvetia.android.Store.DatabaseManager;
import com.torvetia.android.Store.IDatabaseManager;
import com.torvetia.android.Util.Installation;
import com.torvetia.db.ChatSession;
import com.torvetia.db.Message;
import com.torvetia.db.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WiringAndStorageTest {
    private final Host host = new Host();
    /**
     * Taken from the real application of this test's Host; JUnit builds a fresh instance, and so a
     * fresh Host, for each test.
     */
    private final AppComponent component = ((OfflineApplication) host.app).getAppComponent();
    private IDatabaseManager db;

    @Before
    public void injectDatabase() {
        // Used only as an injection target; it is never shown.
        ChatSessionFragment chats = new ChatSessionFragment();
        component.inject(chats);
        db = chats.databaseManager;
    }

    @Test
    public void componentHandsEveryInjectedClassTheSameBusPreferencesAndDatabase() throws Exception {
        final ChatFragment chat = new ChatFragment();
        SearchNearbyFragment nearby = new SearchNearbyFragment();
        SearchFragment people = new SearchFragment();
        component.inject(chat);
        component.inject(nearby);
        component.inject(people);

        assertSame(chat.bus, nearby.bus);
        assertSame(chat.bus, people.bus);
        assertSame(chat.databaseManager, nearby.databaseManager);
        assertSame(chat.databaseManager, people.databaseManager);
        assertSame(db, chat.databaseManager);
        // The same preferences object appears under two field names.
        assertSame(chat.offlineSharedPref, nearby.pref);
        // Unset means Bluetooth mode and no user yet.
        assertFalse(nearby.pref.getBoolean("WIFI_DIRECT_MODE_KEY"));
        assertNull(nearby.pref.getString("USER_NAME_KEY"));

        // Socket and handler threads post on the bus.
        final Throwable[] thrown = new Throwable[1];
        // An exception on another thread would not fail the test by itself, so it is caught into
        // thrown and checked after join.
        Thread socketThread = new Thread(() -> {
            try {
                chat.bus.post(new Message());
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        socketThread.start();
        socketThread.join();
        assertNull(thrown[0]);
    }

    @Test
    public void usersAreReplacedByIdFoundByAddressAndKeptInTheFile() {
        // The second insert with id bob replaces the first, so two users remain and bob's address
        // becomes AA:02.
        db.insertOrReplace(new User("bob", "Bob", "old", "AA:01", 3, null));
        db.insertOrReplace(new User("bob", "Bobby", "new", "AA:02", 0, null));
        db.insertOrReplace(new User("carol", "Carol", "", "AA:03", 3, null));

        assertEquals(2, db.getAllUsers().size());
        assertEquals("Bobby", db.getUserById("bob").getName());
        assertEquals("bob", db.getUserByAddress("AA:02").getUserId());
        // The replaced record's address, AA:01, no longer finds anyone.
        assertNull(db.getUserByAddress("AA:01"));
        List<User> others = db.getAllUsersExceptWithUserId("bob");
        assertEquals(1, others.size());
        assertEquals("carol", others.get(0).getUserId());
        // Delete reports whether a user was removed: true the first time, false once carol is
        // gone.
        assertTrue(db.deleteUserById("carol"));
        assertFalse(db.deleteUserById("carol"));

        // Closes the connections and opens a new manager, so Bobby must be read back from the
        // stored file.
        db.closeDbConnections();
        assertEquals("Bobby", new DatabaseManager(host.app).getUserById("bob").getName());
    }

    @Test
    public void sessionsGetTheirIdOnInsertAndAreFoundByBothIds() {
        // The same from id with different to ids gives two sessions with distinct ids.
        ChatSession session = new ChatSession(null, "bob", "me", 0, 0L);
        db.insertOrUpdateChatSession(session);
        ChatSession other = new ChatSession(null, "bob", "someone else", 0, 0L);
        db.insertOrUpdateChatSession(other);

        assertNotEquals(session.getId(), other.getId());
        assertEquals(session.getId(), db.getChatSessionByFromAndToId("bob", "me").getId());
        // Lookup depends on argument order: from "me" to "bob" finds nothing.
        assertNull(db.getChatSessionByFromAndToId("me", "bob"));

        session.setLastOpenTime(500L);
        // A session that already has an id is updated rather than added, so the count stays 2.
        db.insertOrUpdateChatSession(session);
        assertEquals(Long.valueOf(500L), db.getChatSessionById(session.getId()).getLastOpenTime());
        assertEquals(2, db.getChatSessions().size());
    }

    @Test
    public void messagesAreReadOldestFirstAndCountedSinceTheLastOpen() {
        ChatSession session = new ChatSession(null, "bob", "me", 0, 0L);
        db.insertOrUpdateChatSession(session);
        ChatSession other = new ChatSession(null, "carol", "me", 0, 0L);
        db.insertOrUpdateChatSession(other);
        // Inserted out of time order; reads sort by messageTime.
        Message late = store(session, "late", 300);
        store(session, "early", 100);
        store(session, "middle", 200);
        // Belongs to the other session, so it is left out of every result below.
        store(other, "elsewhere", 400);

        List<String> texts = new ArrayList<>();
        for (Message message : db.getChatSessionById(session.getId()).getSessionMessages()) {
            texts.add(message.getMessageText());
        }
        assertEquals(Arrays.asList("early", "middle", "late"), texts);
        assertEquals("late", db.getLastMessageFromSession(session.getId()).getMessageText());
        // Counts messages strictly later than the given time: after 150 that is 200 and 300, so 2;
        // after 300 there are none.
        assertEquals(Long.valueOf(2), db.getNumberOfUnreadMessagesFromSession(session.getId(), 150L));
        assertEquals(Long.valueOf(0), db.getNumberOfUnreadMessagesFromSession(session.getId(), 300L));

        // A stored message is updated in place.
        late.setMessageStatus("FAILED");
        // Updating returns the same object and adds no row.
        assertSame(late, db.insertOrUpdateMessage(late));
        List<Message> messages = db.getChatSessionById(session.getId()).getSessionMessages();
        assertEquals(3, messages.size());
        assertEquals("FAILED", messages.get(2).getMessageStatus());
    }

    @Test
    public void installationIdIsKeptInAFileAndStaysTheSame() throws Exception {
        String id = Installation.id(host.app);
        assertEquals(id, Installation.id(host.app));
        // The id is stored as the UTF-8 text of the INSTALLATION file in the files directory, and
        // a second call returns it unchanged.
        assertEquals(id, new String(Files.readAllBytes(new File(host.app.getFilesDir(), "INSTALLATION").toPath()), "UTF-8"));
    }

    /**
     * Every message stored here is SENT, with no side set.
     */
    private Message store(ChatSession session, String text, long time) {
        Message message = new Message();
        message.setSessionId(session.getId());
        message.setMessageText(text);
        message.setMessageTime(time);
        message.setMessageStatus("SENT");
        return db.insertOrUpdateMessage(message);
    }
}
