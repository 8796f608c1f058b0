/*
 * Keeps users, chat sessions and messages in three tables of one SQLite database, which the nested
 * helper creates on first open. Reads go through queryUsers, querySessions and queryMessages,
 * which turn cursor rows into objects. Reading a session also runs a message query for it, so
 * every session returned carries its messages. Session and message writes share insertOrUpdate: it
 * inserts an object that has no id and stores the database's new id back on the object. Once
 * closeDbConnections or dropDatabase has closed the helper, the next read or write opens the
 * database again.
 */
package com.torvetia.android.Store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torvetia.db.ChatSession;
import com.torvetia.db.Message;
import com.torvetia.db.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Users, chat sessions and messages in one SQLite file. Sessions and messages get their ids from
 * the database when first inserted.
 */
public class DatabaseManager implements IDatabaseManager {
    /**
     * dropDatabase deletes the file under this name, so it must be the same name that Helper
     * opens.
     */
    private static final String DATABASE_NAME = "offline_chat.db";
    private static final String USERS = "users";
    private static final String SESSIONS = "chat_sessions";
    private static final String MESSAGES = "messages";

    /**
     * Kept only so that dropDatabase can delete the database file.
     */
    private final Context context;
    private final Helper helper;

    public DatabaseManager(Context context) {
        this.context = context;
        this.helper = new Helper(context);
    }

    /**
     * The version is fixed at 1 and onUpgrade is empty, so a change to the CREATE statements
     * reaches only a database that does not exist yet.
     */
    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // userId is the primary key, so insertOrReplace with an existing userId replaces that
            // row instead of adding a second one.
            db.execSQL("CREATE TABLE " + USERS + " (userId TEXT PRIMARY KEY, name TEXT, aboutMe TEXT,"
                    + " address TEXT, status INTEGER, uri TEXT)");
            // Nothing makes the fromUserId and toEntityId pair unique, so one pair can have
            // several sessions.
            db.execSQL("CREATE TABLE " + SESSIONS + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " fromUserId TEXT, toEntityId TEXT, groupType INTEGER, lastOpenTime INTEGER)");
            db.execSQL("CREATE TABLE " + MESSAGES + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " sessionId INTEGER, userId TEXT, userName TEXT, messageText TEXT,"
                    + " messageStatus TEXT, uri TEXT, userType TEXT, messageTime INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * A null selection with no args reads every row. Returns an empty list, never null, when
     * nothing matches. The cursor is closed in finally, so it is also closed when
     * getColumnIndexOrThrow throws on a missing column.
     */
    private List<User> queryUsers(String selection, String... args) {
        List<User> users = new ArrayList<>();
        Cursor c = helper.getReadableDatabase().query(USERS, null, selection, args, null, null, null);
        try {
            while (c.moveToNext()) {
                users.add(new User(c.getString(c.getColumnIndexOrThrow("userId")),
                        c.getString(c.getColumnIndexOrThrow("name")),
                        c.getString(c.getColumnIndexOrThrow("aboutMe")),
                        c.getString(c.getColumnIndexOrThrow("address")),
                        c.getInt(c.getColumnIndexOrThrow("status")),
                        c.getString(c.getColumnIndexOrThrow("uri"))));
            }
        } finally {
            c.close();
        }
        return users;
    }

    /**
     * Null for an empty list. When several rows match, this is the first in cursor order.
     */
    private static <T> T first(List<T> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Puts every column, including userId, so updateUser rewrites the whole row.
     */
    private static ContentValues values(User user) {
        ContentValues values = new ContentValues();
        values.put("userId", user.getUserId());
        values.put("name", user.getName());
        values.put("aboutMe", user.getAboutMe());
        values.put("address", user.getAddress());
        values.put("status", user.getStatus());
        values.put("uri", user.getUri());
        return values;
    }

    @Override
    public User getUserById(String userId) {
        return first(queryUsers("userId = ?", userId));
    }

    @Override
    public List<User> getAllUsersExceptWithUserId(String userId) {
        return queryUsers("userId != ?", userId);
    }

    @Override
    public User getUserByAddress(String address) {
        // Addresses are not unique, so this returns the first matching row.
        return first(queryUsers("address = ?", address));
    }

    @Override
    public List<User> getAllUsers() {
        // The single null binds to selection and leaves args empty, so the whole table is read.
        return queryUsers(null);
    }

    @Override
    public void insertOrReplace(User user) {
        // With CONFLICT_REPLACE, a row with the same userId is removed and this one is stored in
        // its place. The row id that the call returns is not used.
        helper.getWritableDatabase().insertWithOnConflict(USERS, null, values(user),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void updateUser(User chatUser) {
        // Changes nothing when no row has this userId. Unlike insertOrReplace, it never adds a
        // row.
        helper.getWritableDatabase().update(USERS, values(chatUser), "userId = ?",
                new String[]{chatUser.getUserId()});
    }

    @Override
    public boolean deleteUserById(String userId) {
        // True only when a row was removed. There is at most one, because userId is the primary
        // key.
        return helper.getWritableDatabase().delete(USERS, "userId = ?", new String[]{userId}) > 0;
    }

    @Override
    public void deleteUserByAddress(String address) {
        // Removes every user with this address, which may be none or several.
        helper.getWritableDatabase().delete(USERS, "address = ?", new String[]{address});
    }

    private List<ChatSession> querySessions(String selection, String... args) {
        List<ChatSession> sessions = new ArrayList<>();
        // Ordering by id returns sessions in the order the AUTOINCREMENT ids were given.
        Cursor c = helper.getReadableDatabase().query(SESSIONS, null, selection, args, null, null, "id");
        try {
            while (c.moveToNext()) {
                ChatSession session = new ChatSession(c.getLong(c.getColumnIndexOrThrow("id")),
                        c.getString(c.getColumnIndexOrThrow("fromUserId")),
                        c.getString(c.getColumnIndexOrThrow("toEntityId")),
                        c.getInt(c.getColumnIndexOrThrow("groupType")),
                        c.getLong(c.getColumnIndexOrThrow("lastOpenTime")));
                // Runs one extra message query for each session row. Ordering by messageTime and
                // then id puts the oldest first and keeps messages with equal times in insert
                // order.
                session.setSessionMessages(queryMessages("sessionId = ?", "messageTime, id",
                        String.valueOf(session.getId())));
                sessions.add(session);
            }
        } finally {
            c.close();
        }
        return sessions;
    }

    /**
     * The caller supplies orderBy, so one reader serves both the oldest-first list and the latest
     * message.
     */
    private List<Message> queryMessages(String selection, String orderBy, String... args) {
        List<Message> messages = new ArrayList<>();
        Cursor c = helper.getReadableDatabase().query(MESSAGES, null, selection, args, null, null, orderBy);
        try {
            while (c.moveToNext()) {
                Message message = new Message(c.getLong(c.getColumnIndexOrThrow("id")));
                message.setSessionId(c.getLong(c.getColumnIndexOrThrow("sessionId")));
                message.setUserId(c.getString(c.getColumnIndexOrThrow("userId")));
                message.setUserName(c.getString(c.getColumnIndexOrThrow("userName")));
                message.setMessageText(c.getString(c.getColumnIndexOrThrow("messageText")));
                message.setMessageStatus(c.getString(c.getColumnIndexOrThrow("messageStatus")));
                message.setUri(c.getString(c.getColumnIndexOrThrow("uri")));
                message.setUserType(c.getString(c.getColumnIndexOrThrow("userType")));
                message.setMessageTime(c.getLong(c.getColumnIndexOrThrow("messageTime")));
                messages.add(message);
            }
        } finally {
            c.close();
        }
        return messages;
    }

    @Override
    public List<ChatSession> getChatSessions() {
        return querySessions(null);
    }

    @Override
    public ChatSession getChatSessionByFromAndToId(String fromId, String toId) {
        // When the pair has several sessions, the one with the lowest id comes back, because
        // querySessions orders by id.
        return first(querySessions("fromUserId = ? AND toEntityId = ?", fromId, toId));
    }

    @Override
    public ChatSession getChatSessionById(Long sessionId) {
        // A null sessionId becomes the text "null" through String.valueOf(Object), matches no row,
        // and gives null.
        return first(querySessions("id = ?", String.valueOf(sessionId)));
    }

    @Override
    public Long getNumberOfUnreadMessagesFromSession(Long sessionId, Long lastReadTime) {
        // Counts only messages strictly newer than lastReadTime. With lastReadTime 1000, a message
        // at 1000 is not counted and one at 1001 is.
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), MESSAGES,
                "sessionId = ? AND messageTime > ?",
                new String[]{String.valueOf(sessionId), String.valueOf(lastReadTime)});
    }

    @Override
    public Message getLastMessageFromSession(Long sessionId) {
        // Both keys are descending, so the newest time wins and a tie goes to the highest id. The
        // result is null for a session with no messages.
        return first(queryMessages("sessionId = ?", "messageTime DESC, id DESC",
                String.valueOf(sessionId)));
    }

    @Override
    public void insertOrUpdateChatSession(ChatSession cs) {
        // The id is left out so that an insert lets AUTOINCREMENT choose it.
        ContentValues values = new ContentValues();
        values.put("fromUserId", cs.getFromUserId());
        values.put("toEntityId", cs.getToEntityId());
        values.put("groupType", cs.getGroupType());
        values.put("lastOpenTime", cs.getLastOpenTime());
        // Writing the id back makes a second call on the same object update the row instead of
        // inserting another.
        cs.setId(insertOrUpdate(SESSIONS, cs.getId(), values));
    }

    @Override
    public Message insertOrUpdateMessage(Message message) {
        ContentValues values = new ContentValues();
        values.put("sessionId", message.getSessionId());
        values.put("userId", message.getUserId());
        values.put("userName", message.getUserName());
        values.put("messageText", message.getMessageText());
        values.put("messageStatus", message.getMessageStatus());
        values.put("uri", message.getUri());
        values.put("userType", message.getUserType());
        values.put("messageTime", message.getMessageTime());
        // The same object comes back, now carrying its id.
        message.setId(insertOrUpdate(MESSAGES, message.getId(), values));
        return message;
    }

    /** Inserts the row when it has no id yet and returns the new id; else updates it. */
    private Long insertOrUpdate(String table, Long id, ContentValues values) {
        if (id == null) {
            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and that
            // value is returned as it is.
            return helper.getWritableDatabase().insert(table, null, values);
        }
        // An id that has no row makes update change nothing. The id is still returned and no
        // insert follows.
        helper.getWritableDatabase().update(table, values, "id = ?", new String[]{String.valueOf(id)});
        return id;
    }

    @Override
    public void deleteUsers() {
        // Removes only users. Sessions and messages stay.
        helper.getWritableDatabase().delete(USERS, null, null);
    }

    @Override
    public void closeDbConnections() {
        helper.close();
    }

    @Override
    public void dropDatabase() {
        // The helper is closed before the file is deleted. The next access runs onCreate again and
        // makes empty tables.
        helper.close();
        context.deleteDatabase(DATABASE_NAME);
    }
}
