/*
 * Holds one chat message as plain mutable fields with getters and setters and no checks, so any
 * field may be null except messageTime, which starts at 0. The database manager hands back this
 * same object when it updates a stored message. toString shows only the id, session id, side and
 * text.
 */
package com.torvetia.db;

/**
 * One chat message. userType is "SELF" for this user's messages and "OTHER" for received ones;
 * the id is given by the database on the first insert.
 */
public class Message {
    private Long id;
    private Long sessionId;
    private String userId;
    private String userName;
    private String messageText;
    private String messageStatus;
    private String uri;
    private String userType;
    /**
     * Compared with a given time when counting a session's unread messages; the tests store epoch
     * milliseconds here.
     */
    private long messageTime;

    public Message() {
    }

    /**
     * Sets only the id; every other field stays null and messageTime stays 0.
     */
    public Message(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSessionId() {
        return sessionId;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(String messageStatus) {
        this.messageStatus = messageStatus;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public long getMessageTime() {
        return messageTime;
    }

    public void setMessageTime(long messageTime) {
        this.messageTime = messageTime;
    }

    @Override
    public String toString() {
        return "Message{" + id + ", session " + sessionId + ", " + userType + ", " + messageText + "}";
    }
}
