package com.torvetia.db;

import java.util.ArrayList;
import java.util.List;

/**
 * A conversation from one user to this installation (or a group). The id is given by the
 * database on the first insert.
 */
public class ChatSession {
    /**
     * Null until the session is first stored. DatabaseManager inserts when it is null and updates
     * otherwise.
     */
    private Long id;
    private String fromUserId;
    private String toEntityId;
    private int groupType;
    private Long lastOpenTime;
    /**
     * Starts empty rather than null, so a new session can be read without a check.
     */
    private List<Message> sessionMessages = new ArrayList<>();

    public ChatSession() {
    }

    public ChatSession(Long id, String fromUserId, String toEntityId, int groupType, Long lastOpenTime) {
        this.id = id;
        this.fromUserId = fromUserId;
        this.toEntityId = toEntityId;
        this.groupType = groupType;
        this.lastOpenTime = lastOpenTime;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getToEntityId() {
        return toEntityId;
    }

    public void setToEntityId(String toEntityId) {
        this.toEntityId = toEntityId;
    }

    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public Long getLastOpenTime() {
        return lastOpenTime;
    }

    public void setLastOpenTime(Long lastOpenTime) {
        this.lastOpenTime = lastOpenTime;
    }

    /**
     * The session's messages, oldest first, as they were when the session was read.
     */
    public List<Message> getSessionMessages() {
        // The list itself, not a copy. Messages stored after the session was read are not added to
        // it.
        return sessionMessages;
    }

    public void setSessionMessages(List<Message> sessionMessages) {
        this.sessionMessages = sessionMessages;
    }
}
