/*
 * Declares the storage operations for users, chat sessions and messages, which the connection
 * services reach through their injected databaseManager field. Users can be looked up by id or by
 * address, and sessions by id or by a from/to id pair. insertOrUpdateMessage returns a Message,
 * while the other writes return nothing or a boolean.
 */
package com.torvetia.android.Store;

import com.torvetia.db.ChatSession;
import com.torvetia.db.Message;
import com.torvetia.db.User;

import java.util.List;

public interface IDatabaseManager {

    User getUserById(String userId);

    List<User> getAllUsersExceptWithUserId(String userId);

    User getUserByAddress(String address);

    List<User> getAllUsers();

    void insertOrReplace(User user);

    void updateUser(User chatUser);

    boolean deleteUserById(String userId);

    void deleteUserByAddress(String address);

    List<ChatSession> getChatSessions();

    ChatSession getChatSessionByFromAndToId(String fromId, String toId);

    ChatSession getChatSessionById(Long sessionId);

    Long getNumberOfUnreadMessagesFromSession(Long sessionId, Long lastReadTime);

    Message getLastMessageFromSession(Long sessionId);

    void insertOrUpdateChatSession(ChatSession cs);

    Message insertOrUpdateMessage(Message message);

    void deleteUsers();

    void closeDbConnections();

    void dropDatabase();

}
