/*
 * Holds a person's profile and connection state as mutable fields, with identity defined by userId
 * alone. equals and hashCode ignore name, address, status and uri, so two records with one id and
 * different addresses compare equal. toString leaves out aboutMe and uri.
 */
package com.torvetia.db;

/**
 * A person: this installation's own user or one seen nearby. Two users are the same when their
 * ids are equal.
 */
public class User {
    private String userId;
    private String name;
    private String aboutMe;
    private String address;
    /** A WifiP2pDevice status code. */
    private int status;
    private String uri;

    public User() {
    }

    /**
     * Arguments go in field order: id, name, about-me, address, status, uri.
     */
    public User(String userId, String name, String aboutMe, String address, int status, String uri) {
        this.userId = userId;
        this.name = name;
        this.aboutMe = aboutMe;
        this.address = address;
        this.status = status;
        this.uri = uri;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public boolean equals(Object o) {
        // Returns false whenever this user's userId is null, whatever o is, so such a user matches
        // nothing in an equals-based lookup.
        return o instanceof User && userId != null && userId.equals(((User) o).userId);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which stays consistent with equals because a null-id user equals
        // nothing.
        return userId != null ? userId.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "User{" + userId + ", " + name + ", " + address + ", status " + status + "}";
    }
}
